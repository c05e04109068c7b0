/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.rsaz.analysis.core.element;

/**
 * A parameter of a rule, such as its SEVERITY ("0" to "4").
 */
public class AnalysisParameter {

    private String value;

    public AnalysisParameter(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
