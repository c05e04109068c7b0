/*
 * Stand-in for the team repository (com.ibm.team.repository.*), which no registry serves: only the
 * members that the participant, the example and the tests call.
 */
package com.ibm.team.repository.client;

public interface ITeamRepository {

    IContentManager contentManager();
}
