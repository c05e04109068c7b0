/*
 * Carries the summary of one analysis build inside a results contribution: RunBuild.readHistory
 * restores it with ObjectInputStream from the contribution's data, and RunBuild.print and the
 * participant tests then read its counts and its six per-provider lists. Every field is final and
 * set once by the constructor, and each getter returns the stored value itself, the lists
 * included.
 */
package com.ibm.rsar.team.build.common.util;

import java.io.Serializable;
import java.util.List;

/**
 * The results summary of one analysis build: its counts, and up to 100 results of each provider.
 */
public class RSARHistory implements Serializable {

    /**
     * Writer and reader must agree on this value; data written under a different value fails to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private final String historyId;
    private final long executionTime;
    private final int invisibleResultCount;
    /**
     * Counts every result of the build, not only those kept in the lists: the tests read 102 here
     * while the Java code review list holds 100.
     */
    private final int resultCount;
    private final int analyzedResourceCount;
    private final int selectedRuleCount;
    /**
     * Each list must be of a serializable List class holding RSARResult objects, or writing the
     * summary fails; serialization keeps the list order.
     */
    private final List<RSARResult> ccppCodeReviewResults;
    private final List<RSARResult> ccppMetricsResults;
    private final List<RSARResult> ccppDataflowResults;
    private final List<RSARResult> javaCodeReviewResults;
    private final List<RSARResult> javaMetricsResults;
    private final List<RSARResult> javaDataflowResults;

    /**
     * Stores each argument as given, without checks; RunBuild.print passes all six lists to
     * List.of, which rejects null, so a summary meant for it needs empty lists rather than null
     * ones.
     */
    public RSARHistory(String historyId, long executionTime, int invisibleResultCount, int resultCount,
                       int analyzedResourceCount, int selectedRuleCount,
                       List<RSARResult> ccppCodeReviewResults, List<RSARResult> ccppMetricsResults,
                       List<RSARResult> ccppDataflowResults, List<RSARResult> javaCodeReviewResults,
                       List<RSARResult> javaMetricsResults, List<RSARResult> javaDataflowResults) {
        this.historyId = historyId;
        this.executionTime = executionTime;
        this.invisibleResultCount = invisibleResultCount;
        this.resultCount = resultCount;
        this.analyzedResourceCount = analyzedResourceCount;
        this.selectedRuleCount = selectedRuleCount;
        this.ccppCodeReviewResults = ccppCodeReviewResults;
        this.ccppMetricsResults = ccppMetricsResults;
        this.ccppDataflowResults = ccppDataflowResults;
        this.javaCodeReviewResults = javaCodeReviewResults;
        this.javaMetricsResults = javaMetricsResults;
        this.javaDataflowResults = javaDataflowResults;
    }

    public String getHistoryId() {
        return historyId;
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

    public int getAnalyzedResourceCount() {
        return analyzedResourceCount;
    }

    public int getSelectedRuleCount() {
        return selectedRuleCount;
    }

    public List<RSARResult> getCcppCodeReviewResults() {
        return ccppCodeReviewResults;
    }

    public List<RSARResult> getCcppMetricsResults() {
        return ccppMetricsResults;
    }

    public List<RSARResult> getCcppDataflowResults() {
        return ccppDataflowResults;
    }

    public List<RSARResult> getJavaCodeReviewResults() {
        return javaCodeReviewResults;
    }

    public List<RSARResult> getJavaMetricsResults() {
        return javaMetricsResults;
    }

    public List<RSARResult> getJavaDataflowResults() {
        return javaDataflowResults;
    }
}
