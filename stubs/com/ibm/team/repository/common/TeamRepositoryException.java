/*
 * Stand-in for the team repository (com.ibm.team.repository.*), which no registry serves: only the
 * members that the participant, the example and the tests call.
 */
package com.ibm.team.repository.common;

public class TeamRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public TeamRepositoryException(String message) {
        super(message);
    }
}
