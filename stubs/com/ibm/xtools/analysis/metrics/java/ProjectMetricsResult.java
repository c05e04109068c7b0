/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.xtools.analysis.metrics.java;

import org.eclipse.core.resources.IProject;

import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

/**
 * The value of a metric over a whole project.
 */
public class ProjectMetricsResult extends MetricsResult {

    public ProjectMetricsResult(AbstractAnalysisRule owner, IProject project, String metricValue) {
        super(owner, project, 0, metricValue, null, null);
    }
}
