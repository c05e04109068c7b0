/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.rsaz.analysis.core.history;

import java.util.UUID;

public class AnalysisHistoryFactory {

    private static final AnalysisHistoryFactory INSTANCE = new AnalysisHistoryFactory();

    public static AnalysisHistoryFactory instance() {
        return INSTANCE;
    }

    /**
     * @return a new history whose id is unique and can serve as a file name
     */
    public AnalysisHistory createAnalysisHistory(String name) {
        return new AnalysisHistory(String.valueOf(name).replaceAll("[^\\w.-]", "_") + '_' + UUID.randomUUID()); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
