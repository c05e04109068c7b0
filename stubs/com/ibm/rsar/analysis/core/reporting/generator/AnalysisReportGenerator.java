/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call. PDF rendering
 * is not rebuilt: a PDF report holds the same listing as text.
 */
package com.ibm.rsar.analysis.core.reporting.generator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;
import com.ibm.rsaz.analysis.core.result.ResourceAnalysisResult;

/**
 * Writes the report of a history: one entry per result, with its rule, file, line and severity.
 */
public class AnalysisReportGenerator {

    public enum ReportType {
        PDF, XML
    }

    private final AnalysisHistory history;

    public AnalysisReportGenerator(AnalysisHistory history) {
        this.history = history;
    }

    /**
     * Creates the directory and writes the report file <code>name.pdf</code> or <code>name.xml</code> in it.
     */
    public void generateReports(String id, String directory, String name, ReportType type)
            throws IOException, XMLStreamException {
        File dir = new File(directory);
        dir.mkdirs();
        File report = new File(dir, name + (type == ReportType.XML ? ".xml" : ".pdf")); //$NON-NLS-1$ //$NON-NLS-2$
        try (OutputStream out = Files.newOutputStream(report.toPath())) {
            if (type == ReportType.XML) {
                XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8"); //$NON-NLS-1$
                xml.writeStartDocument("UTF-8", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
                xml.writeStartElement("report"); //$NON-NLS-1$
                xml.writeAttribute("id", id); //$NON-NLS-1$
                for (AbstractAnalysisResult result : history.getResults()) {
                    xml.writeEmptyElement("result"); //$NON-NLS-1$
                    String[] row = row(result);
                    xml.writeAttribute("rule", row[0]); //$NON-NLS-1$
                    xml.writeAttribute("file", row[1]); //$NON-NLS-1$
                    xml.writeAttribute("line", row[2]); //$NON-NLS-1$
                    xml.writeAttribute("severity", row[3]); //$NON-NLS-1$
                }
                xml.writeEndDocument();
                xml.close();
            } else {
                PrintStream text = new PrintStream(out, false, "UTF-8"); //$NON-NLS-1$
                text.println("Report " + id); //$NON-NLS-1$
                for (AbstractAnalysisResult result : history.getResults()) {
                    text.println(String.join("\t", row(result))); //$NON-NLS-1$
                }
                text.flush();
            }
        }
    }

    private static String[] row(AbstractAnalysisResult result) {
        ResourceAnalysisResult resourceResult = (ResourceAnalysisResult) result;
        return new String[] { result.getOwner().getLabel(), resourceResult.getResource().getFullPath().toPortableString(),
                String.valueOf(resourceResult.getLineNumber()), result.getResultSeverity() };
    }
}
