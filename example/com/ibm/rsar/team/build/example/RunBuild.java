package com.ibm.rsar.team.build.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.NullProgressMonitor;

import com.ibm.rsar.team.build.common.util.RSARHistory;
import com.ibm.rsar.team.build.common.util.RSARResult;
import com.ibm.rsar.team.build.engine.participant.RSARPostBuildParticipant;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.engine.BuildRequest;
import com.ibm.team.build.engine.BuildResult;
import com.ibm.team.repository.client.TeamRepository;

/**
 * The build engine's part: starts the Eclipse runtime, builds the request from a properties file,
 * runs the participant after the build and prints what it recorded.
 * Usage: RunBuild build.properties
 */
public class RunBuild {

    /** The configuration element of the participant; its properties carry this prefix. */
    public static final String ELEMENT_ID = "com.ibm.rsar.team.build"; //$NON-NLS-1$

    /** The type of the results summary contribution. */
    public static final String RESULTS_TYPE = "com.ibm.rsar.team.build.ui.resultprovider"; //$NON-NLS-1$

    /**
     * args[0] must name the properties file; with no argument this throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        // A reader decodes the file as UTF-8, where Properties.load of a stream would read it as
        // ISO-8859-1.
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            properties.load(reader);
        }
        boolean failed = false;
        // The request and the participant are made inside the try, so they run against the started
        // runtime, and the runtime is closed even when the build throws.
        try (EclipseRuntime runtime = EclipseRuntime.start(Files.createTempDirectory("rsar-workspace").toFile())) { //$NON-NLS-1$
            BuildRequest request = createRequest(properties);
            // The log is buffered and printed in the finally block, so it appears after the status
            // and also when the build fails.
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            try {
                BuildStatus status = runBuild(new RSARPostBuildParticipant(), request, new PrintStream(log, true, "UTF-8")); //$NON-NLS-1$
                print(status, request.getBuildResult());
            } catch (Exception e) {
                System.out.println("Build failed: " + e.getMessage()); //$NON-NLS-1$
                failed = true;
            } finally {
                System.out.println("Build log:"); //$NON-NLS-1$
                System.out.print(log.toString("UTF-8")); //$NON-NLS-1$
            }
        }
        // Exits only after the try has closed the runtime; calling System.exit inside it would
        // skip close.
        if (failed) {
            System.exit(1);
        }
    }

    /**
     * A request of the definition <code>buildDefinitionId</code>, whose configuration element holds
     * the properties named with its prefix; without such properties the definition has no element.
     */
    public static BuildRequest createRequest(Properties properties) {
        Map<String, String> element = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            // Names keep their prefix: "com.ibm.rsar.team.build.directory" is stored under that
            // full name. A property named just ELEMENT_ID is not taken.
            if (name.startsWith(ELEMENT_ID + '.')) {
                element.put(name, properties.getProperty(name));
            }
        }
        // A missing buildDefinitionId is passed as null.
        return new BuildRequest(properties.getProperty("buildDefinitionId"), //$NON-NLS-1$
                element.isEmpty() ? Collections.<String, Map<String, String>>emptyMap() : Collections.singletonMap(ELEMENT_ID, element));
    }

    /**
     * Hands the request, a repository and the log to the participant and runs it.
     */
    public static BuildStatus runBuild(RSARPostBuildParticipant participant, BuildRequest request, PrintStream log)
            throws Exception {
        // Each run gets a new repository.
        participant.initialize(request, new TeamRepository(), log);
        return participant.postBuild(new NullProgressMonitor());
    }

    /**
     * @return the results summary carried by a contribution
     */
    public static RSARHistory readHistory(IBuildResultContribution contribution) throws Exception {
        // The data must hold a serialized RSARHistory; any other object fails with
        // ClassCastException.
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(contribution.getExtendedContributionData().getBytes()))) {
            return (RSARHistory) in.readObject();
        }
    }

    /**
     * @return the entry names of the zip carried by a contribution
     */
    public static List<String> readZipEntries(IBuildResultContribution contribution) throws Exception {
        List<String> names = new ArrayList<String>();
        // Only entry names are read; contents are skipped.
        try (ZipInputStream in = new ZipInputStream(
                new ByteArrayInputStream(contribution.getExtendedContributionData().getBytes()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    private static void print(BuildStatus status, BuildResult result) throws Exception {
        System.out.println("Status: " + status); //$NON-NLS-1$
        System.out.println("Activities:"); //$NON-NLS-1$
        for (BuildResult.Activity activity : result.getActivities()) {
            System.out.println("  " + activity.id + ". " + activity.label + " (parent: " + activity.parentId //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + ", completed: " + activity.completed + ')'); //$NON-NLS-1$
        }
        System.out.println("Contributions:"); //$NON-NLS-1$
        for (IBuildResultContribution contribution : result.getContributions()) {
            String fileName = contribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);
            System.out.println("  " + contribution.getComponentName() + " | " + contribution.getLabel() + " | " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + contribution.getExtendedContributionTypeId() + " | status " + contribution.getStatus() //$NON-NLS-1$
                    + " | impacts primary: " + contribution.isImpactsPrimaryResult() + " | file: " + fileName); //$NON-NLS-1$ //$NON-NLS-2$
            // Results summaries are deserialized. Other contributions with a file name are read as
            // zips, and the rest print only their line.
            if (RESULTS_TYPE.equals(contribution.getExtendedContributionTypeId())) {
                RSARHistory history = readHistory(contribution);
                System.out.println("    history " + history.getHistoryId() + ": results " + history.getResultCount() //$NON-NLS-1$ //$NON-NLS-2$
                        + ", invisible " + history.getInvisibleResultCount() + ", analyzed resources " //$NON-NLS-1$ //$NON-NLS-2$
                        + history.getAnalyzedResourceCount() + ", selected rules " + history.getSelectedRuleCount() //$NON-NLS-1$
                        + ", execution time " + history.getExecutionTime() + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
                // List.of rejects null, so all six result lists of the summary must be non-null.
                for (List<RSARResult> results : List.of(history.getCcppCodeReviewResults(), history.getCcppMetricsResults(),
                        history.getCcppDataflowResults(), history.getJavaCodeReviewResults(),
                        history.getJavaMetricsResults(), history.getJavaDataflowResults())) {
                    for (RSARResult r : results) {
                        System.out.println("    " + r.getLabel() + " | " + r.getLocation() + " | line " + r.getLineNumber() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                + " | severity " + r.getSeverity() + " | metric " + r.getMetricValue()); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            } else if (fileName != null) {
                System.out.println("    entries: " + readZipEntries(contribution)); //$NON-NLS-1$
            }
        }
    }
}
