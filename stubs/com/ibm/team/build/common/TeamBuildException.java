/*
 * Stand-in for the build engine (com.ibm.team.*), which no registry serves: only the members that
 * the participant, the example and the tests call.
 */
package com.ibm.team.build.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class TeamBuildException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public TeamBuildException(String message) {
        super(message);
    }
}
