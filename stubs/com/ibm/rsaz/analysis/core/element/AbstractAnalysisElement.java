/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.rsaz.analysis.core.element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An element of the analyzer's catalog: the provider manager, a provider or a rule.
 */
public abstract class AbstractAnalysisElement {

    /** The element type of a rule. */
    public static final int RULE = 3;

    private final String id;
    private final String label;
    private final AbstractAnalysisElement owner;
    private final int elementType;
    private final List<AbstractAnalysisElement> ownedElements = new ArrayList<AbstractAnalysisElement>();

    protected AbstractAnalysisElement(String id, String label, AbstractAnalysisElement owner, int elementType) {
        this.id = id;
        this.label = label;
        this.owner = owner;
        this.elementType = elementType;
        if (owner != null) {
            owner.ownedElements.add(this);
        }
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public AbstractAnalysisElement getOwner() {
        return owner;
    }

    public Collection<AbstractAnalysisElement> getOwnedElements() {
        return ownedElements;
    }

    public int getElementType() {
        return elementType;
    }

    /**
     * @return the top element of the chain of owners below the provider manager
     */
    public AbstractAnalysisElement getProvider() {
        AbstractAnalysisElement provider = this;
        while (provider.owner != null && provider.owner.owner != null) {
            provider = provider.owner;
        }
        return provider;
    }
}
