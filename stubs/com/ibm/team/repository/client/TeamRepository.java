/*
 * Stand-in for the team repository (com.ibm.team.repository.*), which no registry serves: only the
 * members that the participant, the example and the tests call.
 */
package com.ibm.team.repository.client;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A repository kept in memory.
 */
public class TeamRepository implements ITeamRepository, IContentManager {

    public IContentManager contentManager() {
        return this;
    }

    public IContent storeContent(String contentType, String encoding, LineDelimiter lineDelimiter,
            InputStream contents, Object predecessor, IProgressMonitor monitor) throws TeamRepositoryException {
        // Unlike the real manager, only the stream argument is used.
        try (InputStream in = contents) {
            final byte[] bytes = in.readAllBytes();
            return () -> bytes;
        } catch (IOException e) {
            throw new TeamRepositoryException(e.getMessage());
        }
    }
}
