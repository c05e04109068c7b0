/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.xtools.analysis.metrics.java;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

/**
 * The line count of each Java file, and of each project in all.
 */
public class LineCountRule extends AbstractAnalysisRule {

    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;"); //$NON-NLS-1$

    public LineCountRule(String id, String label, AbstractAnalysisElement owner) {
        super(id, label, owner, "0"); //$NON-NLS-1$
    }

    public void analyze(AnalysisHistory history, IProject project) throws CoreException, IOException {
        int total = 0;
        for (Map.Entry<IFile, List<String>> file : readFiles(history, project, ".java").entrySet()) { //$NON-NLS-1$
            String packageName = ""; //$NON-NLS-1$
            for (String line : file.getValue()) {
                Matcher matcher = PACKAGE.matcher(line);
                if (matcher.find()) {
                    packageName = matcher.group(1);
                    break;
                }
            }
            String className = file.getKey().getFullPath().removeFileExtension().lastSegment();
            total += file.getValue().size();
            history.getResults().add(new MetricsResult(this, file.getKey(), 1, String.valueOf(file.getValue().size()),
                    packageName, className));
        }
        history.getResults().add(new ProjectMetricsResult(this, project, String.valueOf(total)));
    }
}
