/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.rsaz.analysis.core.rule;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.result.ResourceAnalysisResult;

/**
 * One result for each line of a file of the given extensions that holds the text of parameter TEXT.
 */
public class FindTextRule extends AbstractAnalysisRule {

    private final String[] extensions;

    public FindTextRule(String id, String label, AbstractAnalysisElement owner, String... extensions) {
        super(id, label, owner, "1"); //$NON-NLS-1$
        addParameter("TEXT", "TODO"); //$NON-NLS-1$ //$NON-NLS-2$
        this.extensions = extensions;
    }

    public void analyze(AnalysisHistory history, IProject project) throws CoreException, IOException {
        String text = getParameter("TEXT").getValue(); //$NON-NLS-1$
        for (Map.Entry<IFile, List<String>> file : readFiles(history, project, extensions).entrySet()) {
            List<String> lines = file.getValue();
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    history.getResults().add(new ResourceAnalysisResult(this, lines.get(i).trim(), file.getKey(), i + 1));
                }
            }
        }
    }
}
