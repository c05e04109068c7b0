/*
 * Stand-in for the build engine (com.ibm.team.*), which no registry serves: only the members that
 * the participant, the example and the tests call.
 */
package com.ibm.team.build.client;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.engine.BuildResult;
import com.ibm.team.repository.client.ITeamRepository;

public class ClientFactory {

    /**
     * @return a client that records on the in-memory build results that the engine handed in
     */
    public static ITeamBuildClient getTeamBuildClient(ITeamRepository repository) {
        // The real client sends these calls to that repository; this stub ignores it.
        return new ITeamBuildClient() {
            public String startBuildActivity(IBuildResultHandle buildResult, String label, String parentId,
                    boolean autoComplete, IProgressMonitor monitor) {
                return ((BuildResult) buildResult).startActivity(label, parentId);
            }

            public void completeBuildActivity(IBuildResultHandle buildResult, String activityId,
                    IProgressMonitor monitor) {
                ((BuildResult) buildResult).completeActivity(activityId);
            }

            public void addBuildResultContribution(IBuildResultHandle buildResult,
                    IBuildResultContribution contribution, IProgressMonitor monitor) {
                ((BuildResult) buildResult).getContributions().add(contribution);
            }
        };
    }
}
