/*
 * Stand-in for the team repository (com.ibm.team.repository.*), which no registry serves: only the
 * members that the participant, the example and the tests call.
 */
package com.ibm.team.repository.client;

import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContentManager {

    /**
     * Reads the stream to its end and stores its bytes.
     * @return the stored content
     */
    IContent storeContent(String contentType, String encoding, LineDelimiter lineDelimiter,
            InputStream contents, Object predecessor, IProgressMonitor monitor) throws TeamRepositoryException;
}
