/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.rsaz.analysis.core.result;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

/**
 * A result of a rule.
 */
public abstract class AbstractAnalysisResult {

    private final AbstractAnalysisRule owner;
    private final String label;

    protected AbstractAnalysisResult(AbstractAnalysisRule owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    public AbstractAnalysisElement getOwner() {
        return owner;
    }

    public AbstractAnalysisElement getProvider() {
        return owner.getProvider();
    }

    public String getLabel() {
        return label;
    }

    /**
     * @return true: the rules of this analyzer hide none of their results
     */
    public boolean isVisible() {
        return true;
    }

    /**
     * @return the SEVERITY of the rule
     */
    public String getResultSeverity() {
        return owner.getParameter("SEVERITY").getValue(); //$NON-NLS-1$
    }
}
