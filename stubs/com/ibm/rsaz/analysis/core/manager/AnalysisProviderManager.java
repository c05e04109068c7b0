/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.rsaz.analysis.core.manager;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryElement;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;
import com.ibm.rsaz.analysis.core.rule.FindTextRule;
import com.ibm.xtools.analysis.metrics.java.LineCountRule;

/**
 * The root of the catalog of installed providers and rules, which runs the analysis.
 */
public class AnalysisProviderManager extends AbstractAnalysisElement {

    private static final AnalysisProviderManager INSTANCE = new AnalysisProviderManager();

    private AnalysisProviderManager() {
        super("analysisProviderManager", "Analysis providers", null, 0); //$NON-NLS-1$ //$NON-NLS-2$
        new FindTextRule("codereview.java.findText", "Find text in Java files", //$NON-NLS-1$ //$NON-NLS-2$
                provider("codereview.java.analysisProvider", "Java code review"), ".java"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        new FindTextRule("codereview.cpp.findText", "Find text in C/C++ files", //$NON-NLS-1$ //$NON-NLS-2$
                provider("codereview.cpp.analysisProvider", "C/C++ code review"), ".c", ".cpp", ".h"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        new LineCountRule("metrics.java.lineCount", "Line count", //$NON-NLS-1$ //$NON-NLS-2$
                provider("metrics.java.analysisProvider", "Java metrics")); //$NON-NLS-1$ //$NON-NLS-2$
        new FindTextRule("architecturaldiscovery.java.findText", "Find text for discovery", //$NON-NLS-1$ //$NON-NLS-2$
                provider("architecturaldiscovery.java.analysisProvider", "Java architectural discovery"), ".java"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private AbstractAnalysisElement provider(String id, String label) {
        return new AbstractAnalysisElement(id, label, this, 1) {
        };
    }

    public static AnalysisProviderManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the element of that id in the catalog, or null
     */
    public AbstractAnalysisElement getAnalysisElement(String id) {
        return find(this, id);
    }

    private static AbstractAnalysisElement find(AbstractAnalysisElement element, String id) {
        if (element.getId().equals(id)) {
            return element;
        }
        for (AbstractAnalysisElement owned : element.getOwnedElements()) {
            AbstractAnalysisElement found = find(owned, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs each rule registered in the history on each project, and records the time it took.
     */
    public void analyze(AnalysisHistory history, List<IResource> projects) throws CoreException, IOException {
        long start = System.currentTimeMillis();
        for (AnalysisHistoryElement historyElement : history.getHistoryElements()) {
            if (historyElement.getElement() instanceof AbstractAnalysisRule) {
                for (IResource project : projects) {
                    ((AbstractAnalysisRule) historyElement.getElement()).analyze(history, (IProject) project);
                }
            }
        }
        history.setExecutionTime(System.currentTimeMillis() - start);
    }
}
