/*
 * Stand-in for the build engine (com.ibm.team.*), which no registry serves: only the members that
 * the participant, the example and the tests call.
 */
package com.ibm.team.build.engine;

import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.repository.client.ITeamRepository;

/**
 * A participant that the build engine runs after the build.
 */
public abstract class AbstractPostBuildParticipant {

    private IBuildRequest buildRequest;
    private ITeamRepository teamRepository;
    private PrintStream buildLog;

    /**
     * Called by the engine before {@link #postBuild(IProgressMonitor)}.
     */
    public void initialize(IBuildRequest buildRequest, ITeamRepository teamRepository, PrintStream buildLog) {
        this.buildRequest = buildRequest;
        this.teamRepository = teamRepository;
        this.buildLog = buildLog;
    }

    public IBuildRequest getBuildRequest() {
        return buildRequest;
    }

    public ITeamRepository getTeamRepository() {
        return teamRepository;
    }

    public PrintStream getBuildLog() {
        return buildLog;
    }

    public abstract BuildStatus postBuild(IProgressMonitor monitor) throws Exception;

    /**
     * Called by the engine when the build is stopped.
     */
    public void interrupt() throws Exception {
    }
}
