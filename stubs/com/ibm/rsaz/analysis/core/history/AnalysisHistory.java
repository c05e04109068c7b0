/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.rsaz.analysis.core.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.resources.IResource;

import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;

/**
 * One run of the analyzer: the elements selected for it, the results and the files read.
 */
public class AnalysisHistory {

    /** The counts of a history. */
    public static class AnalysisHistoryResultTracker {
        private final long executionTime;
        private final int invisibleResultCount;
        private final int resultCount;

        AnalysisHistoryResultTracker(long executionTime, int invisibleResultCount, int resultCount) {
            this.executionTime = executionTime;
            this.invisibleResultCount = invisibleResultCount;
            this.resultCount = resultCount;
        }

        public long getExecutionTime() {
            return executionTime;
        }

        public int getInvisibleResultCount() {
            return invisibleResultCount;
        }

        public int getResultCount() {
            return resultCount;
        }
    }

    private final String historyId;
    private final long timestamp = System.currentTimeMillis();
    private final List<AnalysisHistoryElement> historyElements = new ArrayList<AnalysisHistoryElement>();
    private final List<AbstractAnalysisResult> results = new ArrayList<AbstractAnalysisResult>();
    private final Collection<IResource> analyzedResources = new LinkedHashSet<IResource>();
    private long executionTime;

    AnalysisHistory(String historyId) {
        this.historyId = historyId;
    }

    public String getHistoryId() {
        return historyId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<AnalysisHistoryElement> getHistoryElements() {
        return historyElements;
    }

    public List<AbstractAnalysisResult> getResults() {
        return results;
    }

    public Collection<IResource> getAnalyzedResources() {
        return analyzedResources;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    public AnalysisHistoryResultTracker countHistoryResults() {
        int invisible = 0;
        for (AbstractAnalysisResult result : results) {
            if (!result.isVisible()) {
                invisible++;
            }
        }
        return new AnalysisHistoryResultTracker(executionTime, invisible, results.size());
    }

    public void dispose() {
        historyElements.clear();
        results.clear();
        analyzedResources.clear();
    }
}
