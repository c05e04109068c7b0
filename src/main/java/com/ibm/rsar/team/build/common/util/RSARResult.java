/*
 * One analysis result, serialized inside the lists of an RSARHistory, so it has to stay
 * Serializable with a serialVersionUID that matches the reader's. Its fields are final and set
 * only by the constructor; RunBuild.print and the tests read label, location, line, severity and
 * metric value through the getters.
 */
package com.ibm.rsar.team.build.common.util;

import java.io.Serializable;

/**
 * One analysis result as carried in the results summary of a build.
 */
public class RSARResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String label;
    private final String location;
    private final int lineNumber;
    private final int severity;
    private final boolean visible;
    /**
     * Held as text; for the Java line-count metric the tests read "4" here for the four-line
     * sample file.
     */
    private final String metricValue;

    public RSARResult(String label, String location, int lineNumber, int severity, boolean visible, String metricValue) {
        this.label = label;
        this.location = location;
        this.lineNumber = lineNumber;
        this.severity = severity;
        this.visible = visible;
        this.metricValue = metricValue;
    }

    public String getLabel() {
        return label;
    }

    public String getLocation() {
        return location;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getSeverity() {
        return severity;
    }

    public String getMetricValue() {
        return metricValue;
    }
}
