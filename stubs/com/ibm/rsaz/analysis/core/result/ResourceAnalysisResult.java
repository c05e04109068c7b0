/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.rsaz.analysis.core.result;

import org.eclipse.core.resources.IResource;

import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

/**
 * A result at a line of a resource.
 */
public class ResourceAnalysisResult extends AbstractAnalysisResult {

    private final IResource resource;
    private final int lineNumber;

    public ResourceAnalysisResult(AbstractAnalysisRule owner, String label, IResource resource, int lineNumber) {
        super(owner, label);
        this.resource = resource;
        this.lineNumber = lineNumber;
    }

    public IResource getResource() {
        return resource;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
