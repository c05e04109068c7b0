/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.rsaz.analysis.core.rule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.element.AnalysisParameter;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;

/**
 * A rule of the catalog, with its parameters.
 */
public abstract class AbstractAnalysisRule extends AbstractAnalysisElement {

    private final Map<String, AnalysisParameter> parameters = new HashMap<String, AnalysisParameter>();

    protected AbstractAnalysisRule(String id, String label, AbstractAnalysisElement owner, String severity) {
        super(id, label, owner, RULE);
        parameters.put("SEVERITY", new AnalysisParameter(severity)); //$NON-NLS-1$
    }

    /**
     * @return the parameter, or null when the rule has none of that name
     */
    public AnalysisParameter getParameter(String name) {
        return parameters.get(name);
    }

    protected void addParameter(String name, String defaultValue) {
        parameters.put(name, new AnalysisParameter(defaultValue));
    }

    /**
     * Examines one project and adds the results to the history.
     */
    public abstract void analyze(AnalysisHistory history, IProject project) throws CoreException, IOException;

    /**
     * Reads the lines of each file of the project whose name ends with one of the extensions, and
     * records the file as analyzed.
     */
    protected Map<IFile, List<String>> readFiles(final AnalysisHistory history, IProject project,
            final String... extensions) throws CoreException, IOException {
        final List<IFile> files = new ArrayList<IFile>();
        project.accept(resource -> {
            for (String extension : extensions) {
                if (resource instanceof IFile && resource.getName().endsWith(extension)) {
                    files.add((IFile) resource);
                }
            }
            return true;
        });
        Map<IFile, List<String>> lines = new LinkedHashMap<IFile, List<String>>();
        for (IFile file : files) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getContents(), file.getCharset()))) {
                lines.put(file, reader.lines().toList());
            }
            history.getAnalyzedResources().add(file);
        }
        return lines;
    }
}
