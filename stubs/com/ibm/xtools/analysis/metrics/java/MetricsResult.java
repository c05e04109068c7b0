/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.xtools.analysis.metrics.java;

import org.eclipse.core.resources.IResource;

import com.ibm.rsaz.analysis.core.reporting.tabulatedmodel.ITabulatableResult;
import com.ibm.rsaz.analysis.core.reporting.tabulatedmodel.MetricsTabulatedResult;
import com.ibm.rsaz.analysis.core.result.ResourceAnalysisResult;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

/**
 * The value of a metric measured on a resource.
 */
public class MetricsResult extends ResourceAnalysisResult implements ITabulatableResult {

    private final String metricValue;
    private final String packageName;
    private final String className;

    public MetricsResult(AbstractAnalysisRule owner, IResource resource, int lineNumber, String metricValue,
            String packageName, String className) {
        super(owner, resource.getName(), resource, lineNumber);
        this.metricValue = metricValue;
        this.packageName = packageName;
        this.className = className;
    }

    public String getMetricValue() {
        return metricValue;
    }

    public Object tabulate() {
        return new MetricsTabulatedResult(packageName, className, null);
    }
}
