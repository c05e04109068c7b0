/*
 * Stand-in for the build engine (com.ibm.team.*), which no registry serves: only the members that
 * the participant, the example and the tests call.
 */
package com.ibm.team.build.client;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ITeamBuildClient {

    /**
     * Records a new activity on the build result.
     * @return the id of the activity
     */
    String startBuildActivity(IBuildResultHandle buildResult, String label, String parentId,
            boolean autoComplete, IProgressMonitor monitor) throws TeamRepositoryException;

    void completeBuildActivity(IBuildResultHandle buildResult, String activityId, IProgressMonitor monitor)
            throws TeamRepositoryException;

    void addBuildResultContribution(IBuildResultHandle buildResult, IBuildResultContribution contribution,
            IProgressMonitor monitor) throws TeamRepositoryException;
}
