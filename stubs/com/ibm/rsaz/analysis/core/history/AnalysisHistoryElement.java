/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.rsaz.analysis.core.history;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;

/**
 * An element selected for one run; it registers itself in the history.
 */
public class AnalysisHistoryElement {

    private final AbstractAnalysisElement element;

    public AnalysisHistoryElement(AnalysisHistory history, AnalysisHistoryElement parent, AbstractAnalysisElement element) {
        this.element = element;
        history.getHistoryElements().add(this);
    }

    public AbstractAnalysisElement getElement() {
        return element;
    }
}
