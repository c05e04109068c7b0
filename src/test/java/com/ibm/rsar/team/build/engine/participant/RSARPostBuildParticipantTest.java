/*
 * Runs RSARPostBuildParticipant the way RunBuild does, inside one EclipseRuntime shared by all
 * tests, against projects written on disk in a fresh folder per test. Each test sets properties
 * with the element prefix, calls build(), and then checks the RSARHistory restored from the
 * results-summary contribution, the other contributions, the captured log and the workspace. The
 * onCompleted hook runs when the participant logs its completion line, so a test can look at
 * projects and class-path files before the participant undoes its changes.
 */
package com.ibm.rsar.team.build.engine.participant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.rsar.team.build.common.util.RSARHistory;
import com.ibm.rsar.team.build.common.util.RSARResult;
import com.ibm.rsar.team.build.engine.Messages;
import com.ibm.rsar.team.build.example.EclipseRuntime;
import com.ibm.rsar.team.build.example.RunBuild;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;
import com.ibm.rsaz.analysis.core.rule.FindTextRule;
import com.ibm.team.build.common.TeamBuildException;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.engine.BuildRequest;

/**
 * The jobs of the participant, run as the example runs them: in the Eclipse runtime, with the
 * engine and analyzer stand-ins, on input made in a temporary folder.
 */
class RSARPostBuildParticipantTest {

    /**
     * Equals RunBuild.ELEMENT_ID plus a dot, so createRequest copies every property named with it
     * into the configuration element; buildDefinitionId lacks the prefix and becomes the
     * definition id.
     */
    private static final String P = "com.ibm.rsar.team.build."; //$NON-NLS-1$

    /**
     * Started once for the class and closed after the last test, as the runtime is one per JVM.
     */
    private static EclipseRuntime runtime;

    /**
     * A new folder for each test, passed as the directory property: the root searched for
     * projects.
     */
    @TempDir
    File dir;

    private final Properties properties = new Properties();
    /**
     * Gathers the log of every build in a test; tests that build more than once reset it when only
     * the latest build's lines matter.
     */
    private final ByteArrayOutputStream logBytes = new ByteArrayOutputStream();
    /**
     * Does nothing unless a test replaces it; it runs inside the log stream when the completion
     * line is printed.
     */
    private Runnable onCompleted = () -> { };
    private BuildRequest request;

    @BeforeAll
    static void startRuntime() throws Exception {
        // The workspace sits in its own temporary folder, apart from the per-test input folder.
        runtime = EclipseRuntime.start(Files.createTempDirectory("workspace").toFile());
        // a second rule of the Java code review provider, for the results of two severities
        new FindTextRule("test.findText", "Second find text", //$NON-NLS-1$ //$NON-NLS-2$
                AnalysisProviderManager.getInstance().getAnalysisElement("codereview.java.analysisProvider"), ".java"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @AfterAll
    static void stopRuntime() throws Exception {
        runtime.close();
    }

    @BeforeEach
    void setUp() throws IOException {
        // The rule objects come from the manager singleton and are shared by every test in the
        // runtime, so TEXT and SEVERITY are reset to give each test the same starting values.
        AbstractAnalysisRule rule = (AbstractAnalysisRule) AnalysisProviderManager.getInstance().getAnalysisElement("codereview.java.findText"); //$NON-NLS-1$
        rule.getParameter("TEXT").setValue("TODO"); //$NON-NLS-1$ //$NON-NLS-2$
        rule.getParameter("SEVERITY").setValue("1"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put("buildDefinitionId", "test"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put(P + "directory", dir.getPath()); //$NON-NLS-1$
        project("A", "src/a/X.java", "package a;\n// TODO one\n// FIXME two\nclass X {}\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Makes a Java-nature project under dir/path; its name is the last path segment, so
     * "A/inner/C" yields a project named C.
     */
    private File project(String path, String file, String content) throws IOException {
        File project = new File(dir, path);
        write(new File(project, ".project"), "<projectDescription><name>" + project.getName() //$NON-NLS-1$ //$NON-NLS-2$
                + "</name><natures><nature>org.eclipse.jdt.core.javanature</nature></natures></projectDescription>"); //$NON-NLS-1$
        write(new File(project, file), content);
        return project;
    }

    private static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private BuildStatus build() throws Exception {
        return build(new RSARPostBuildParticipant());
    }

    /**
     * The request is rebuilt from the current properties on every call, so a test may change
     * properties between builds.
     */
    private BuildStatus build(RSARPostBuildParticipant participant) throws Exception {
        request = RunBuild.createRequest(properties);
        // Only println(String) is overridden, so the hook fires only when the completion message
        // is printed through that method as one whole line.
        PrintStream log = new PrintStream(logBytes, true) {
            public void println(String line) {
                super.println(line);
                if (Messages.RSARbuild_completed.equals(line)) {
                    onCompleted.run();
                }
            }
        };
        return RunBuild.runBuild(participant, request, log);
    }

    /**
     * Decodes with the platform charset, the one the PrintStream above encodes with, as neither
     * names a charset.
     */
    private String log() {
        return logBytes.toString();
    }

    /**
     * Keeps the result's order of contributions; the report test relies on the PDF zip coming
     * before the XML one.
     */
    private List<IBuildResultContribution> contributions(String type) {
        List<IBuildResultContribution> found = new ArrayList<IBuildResultContribution>();
        for (IBuildResultContribution contribution : request.getBuildResult().getContributions()) {
            if (type.equals(contribution.getExtendedContributionTypeId())) {
                found.add(contribution);
            }
        }
        return found;
    }

    /**
     * Throws IndexOutOfBoundsException when the build made no results-summary contribution.
     */
    private RSARHistory history() throws Exception {
        return RunBuild.readHistory(contributions(RunBuild.RESULTS_TYPE).get(0));
    }

    /**
     * Formats each result as label, space, location, colon, line, e.g. "Find text in Java files
     * /A/src/a/X.java:2".
     */
    private static List<String> labels(List<RSARResult> results) {
        List<String> labels = new ArrayList<String>();
        for (RSARResult result : results) {
            labels.add(result.getLabel() + ' ' + result.getLocation() + ':' + result.getLineNumber());
        }
        return labels;
    }

    private static IProject[] workspaceProjects() {
        return ResourcesPlugin.getWorkspace().getRoot().getProjects();
    }

    @Test
    void rulesFromTheProperty() throws Exception {
        properties.put(P + "ruleFile", " codereview.java.findText, ,nope,architecturaldiscovery.java.findText"); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(BuildStatus.OK, build());
        RSARHistory history = history();
        assertEquals(1, history.getSelectedRuleCount());
        assertEquals(List.of("Find text in Java files /A/src/a/X.java:2"), labels(history.getJavaCodeReviewResults())); //$NON-NLS-1$
        assertTrue(log().contains(NLS.bind(Messages.RSARBuild_problem_invalid_rule, "nope"))); //$NON-NLS-1$
        assertTrue(log().contains(NLS.bind(Messages.RSARBuild_problem_invalid_rule, "architecturaldiscovery.java.findText"))); //$NON-NLS-1$
        assertFalse(log().contains(NLS.bind(Messages.RSARBuild_problem_invalid_rule, ""))); //$NON-NLS-1$
    }

    @Test
    void rulesAndParametersFromTheFileWinOverTheProperty() throws Exception {
        File rules = write(new File(dir, "rules.txt"), "codereview.java.findText\ncodereview.java.findText.variable.TEXT,FIXME\n" //$NON-NLS-1$ //$NON-NLS-2$
                + "codereview.java.findText.variable.NOPE,1\nmetrics.java.lineCount\n"); //$NON-NLS-1$
        properties.put(P + "ruleFileLocation", rules.getPath()); //$NON-NLS-1$
        properties.put(P + "ruleFile", "codereview.cpp.findText"); //$NON-NLS-1$ //$NON-NLS-2$
        build();
        RSARHistory history = history();
        // The property names a C++ rule, yet exactly the file's two rules are selected, so the
        // file replaces the property.
        assertEquals(2, history.getSelectedRuleCount());
        assertEquals(List.of("Find text in Java files /A/src/a/X.java:3"), labels(history.getJavaCodeReviewResults())); //$NON-NLS-1$
        RSARResult metric = history.getJavaMetricsResults().get(0);
        assertEquals("a X ", metric.getLocation()); //$NON-NLS-1$
        assertEquals("4", metric.getMetricValue()); //$NON-NLS-1$
        assertTrue(log().contains(NLS.bind(Messages.RSARBuild_problem_invalid_parameter, "codereview.java.findText", "NOPE"))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    void projectsAreImportedLessExclusionsAndRemovedAfter() throws Exception {
        project("B", "X.java", "// TODO b"); //$NON-NLS-1$ //$NON-NLS-2$
        project("A/inner/C", "X.java", "// TODO c"); //$NON-NLS-1$ //$NON-NLS-2$
        project(".metadata/D", "X.java", "// TODO d"); //$NON-NLS-1$ //$NON-NLS-2$
        project("group/E", "X.java", "// TODO e"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put(P + "ruleFile", "codereview.java.findText"); //$NON-NLS-1$ //$NON-NLS-2$
        // Entries are trimmed and the unknown Z is ignored, so only B is skipped; D, inside
        // .metadata, yields no result either, while E is found one folder down.
        properties.put(P + "project.exclusions", "B , Z"); //$NON-NLS-1$ //$NON-NLS-2$
        build();
        RSARHistory history = history();
        // the nested project C is read as a folder of A, not imported
        List<String> labels = labels(history.getJavaCodeReviewResults());
        labels.sort(null);
        assertEquals(List.of("Find text in Java files /A/inner/C/X.java:1", "Find text in Java files /A/src/a/X.java:2", //$NON-NLS-1$ //$NON-NLS-2$
                "Find text in Java files /E/X.java:1"), labels); //$NON-NLS-1$
        // A/src/a/X.java, A/inner/C/X.java and E/X.java.
        assertEquals(3, history.getAnalyzedResourceCount());
        // The imported projects are gone from the workspace while their files stay on disk.
        assertEquals(0, workspaceProjects().length);
        assertTrue(new File(dir, "A/src/a/X.java").exists()); //$NON-NLS-1$
    }

    @Test
    void aSameNamedProjectIsReplacedOnlyWhenAnEarlierBuildMadeIt() throws Exception {
        properties.put(P + "ruleFile", "codereview.java.findText"); //$NON-NLS-1$ //$NON-NLS-2$
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        for (String natureId : new String[] { "com.ibm.rsar.nature", "other.nature" }) { //$NON-NLS-1$ //$NON-NLS-2$
            IProjectDescription description = workspace.newProjectDescription("A"); //$NON-NLS-1$
            description.setNatureIds(new String[] { natureId });
            // A folder other than dir/A, so the location check shows the existing project was not
            // moved.
            description.setLocation(IPath.fromOSString(Files.createTempDirectory("earlier").toString())); //$NON-NLS-1$
            IProject earlier = workspace.getRoot().getProject("A"); //$NON-NLS-1$
            earlier.create(description, null);
            earlier.open(null);
            logBytes.reset();
            build();
            if (natureId.equals("com.ibm.rsar.nature")) { //$NON-NLS-1$
                assertEquals(1, history().getResultCount());
                assertEquals(0, workspaceProjects().length);
            } else {
                assertTrue(log().contains(NLS.bind(Messages.RSARbuild_problem_existing_project, "A"))); //$NON-NLS-1$
                assertTrue(log().contains(Messages.RSARbuild_problem_no_analysis_elements));
                assertEquals(description.getLocation(), earlier.getLocation());
                // Deleted so later tests start with an empty workspace.
                earlier.delete(true, null);
            }
        }
    }

    @Test
    void classPathEntriesAreAddedForTheAnalysisAndRestored() throws Exception {
        String original = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n\t<classpathentry kind=\"src\" path=\"src\"/>\n" //$NON-NLS-1$
                + "\t<classpathentry kind=\"output\" path=\"bin\"/>\n</classpath>\n"; //$NON-NLS-1$
        Path classpath = write(new File(dir, "A/.classpath"), original).toPath(); //$NON-NLS-1$
        File listed = write(new File(dir, "lib/listed.jar"), "jar"); //$NON-NLS-1$ //$NON-NLS-2$
        File found = write(new File(dir, "libs/deep/found.jar"), "jar"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put(P + "ruleFile", "codereview.java.findText"); //$NON-NLS-1$ //$NON-NLS-2$
        // One jar named directly and one folder; found.jar lies two levels down in libs, so the
        // folder is searched below its top level.
        properties.put(P + "classpath", listed.getPath() + ", " + new File(dir, "libs").getPath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        List<String> during = new ArrayList<String>();
        // Captures .classpath at the completion line, while the added entries are in place;
        // afterwards the file must match its original text exactly.
        onCompleted = () -> during.add(read(classpath));
        build();
        assertTrue(during.get(0).contains(listed.getPath()));
        assertTrue(during.get(0).contains(found.getPath()));
        assertEquals(original, read(classpath));
    }

    /**
     * Wraps IOException in an unchecked exception so the Runnable hooks can call it.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void theSummaryCarriesAtMost100ResultsOfAProviderKeepingHigherSeverities() throws Exception {
        File rules = write(new File(dir, "rules.txt"), "codereview.java.findText\ntest.findText\n" //$NON-NLS-1$ //$NON-NLS-2$
                + "test.findText.variable.TEXT,FIXME\ntest.findText.variable.SEVERITY,3\n"); //$NON-NLS-1$
        properties.put(P + "ruleFileLocation", rules.getPath()); //$NON-NLS-1$
        project("A", "src/a/X.java", "// TODO\n".repeat(101) + "// FIXME\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        build();
        RSARHistory history = history();
        assertEquals(102, history.getResultCount());
        List<RSARResult> results = history.getJavaCodeReviewResults();
        assertEquals(100, results.size());
        assertTrue(labels(results).contains("Second find text /A/src/a/X.java:102")); //$NON-NLS-1$
        assertEquals(4, results.stream().mapToInt(RSARResult::getSeverity).max().getAsInt());
    }

    @Test
    void theStatusFollowsTheSeveritiesWhenResultsAffectIt() throws Exception {
        File rules = new File(dir, "rules.txt"); //$NON-NLS-1$
        properties.put(P + "ruleFileLocation", rules.getPath()); //$NON-NLS-1$
        // With the flag on the overall status follows the results: the metric alone gives INFO,
        // find-text hits at severity 1 add up to WARNING, and severity 2 gives ERROR.
        properties.put(P + "affectResults", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        // The same file is rewritten before each build, and each build reads its current text.
        write(rules, "metrics.java.lineCount\n"); //$NON-NLS-1$
        assertEquals(BuildStatus.INFO, build());
        write(rules, "metrics.java.lineCount\ncodereview.java.findText\n"); //$NON-NLS-1$
        assertEquals(BuildStatus.WARNING, build());
        write(rules, "codereview.java.findText\ncodereview.java.findText.variable.SEVERITY,2\nmetrics.java.lineCount\n"); //$NON-NLS-1$
        assertEquals(BuildStatus.ERROR, build());
        assertTrue(contributions(RunBuild.RESULTS_TYPE).get(0).isImpactsPrimaryResult());
        properties.put(P + "affectResults", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        // With the flag off the build ends OK though the summary contribution still carries ERROR.
        assertEquals(BuildStatus.OK, build());
        assertEquals(BuildStatus.ERROR, contributions(RunBuild.RESULTS_TYPE).get(0).getStatus());
    }

    @Test
    void pdfAndXmlReportZipsAreAttachedAndTheFilesRemoved() throws Exception {
        properties.put(P + "ruleFile", "codereview.java.findText"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put(P + "report", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        // Given in capitals and still accepted; each of the two flags adds one zip contribution.
        properties.put(P + "xml", "TRUE"); //$NON-NLS-1$ //$NON-NLS-2$
        build();
        List<IBuildResultContribution> zips = contributions(IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID);
        assertEquals(2, zips.size());
        for (int i = 0; i < 2; i++) {
            String type = i == 0 ? "PDF" : "XML"; //$NON-NLS-1$ //$NON-NLS-2$
            String name = zips.get(i).getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);
            assertTrue(name.matches("\\d{8}_\\d{6}_" + type + "\\.zip"), name); //$NON-NLS-1$ //$NON-NLS-2$
            // The stem is eight digits, underscore and six digits; each zip holds one entry,
            // stem_TYPE/stem.type, e.g. <stem>_PDF/<stem>.pdf.
            String stem = name.substring(0, 15);
            assertEquals(List.of(stem + '_' + type + '/' + stem + '.' + type.toLowerCase()), RunBuild.readZipEntries(zips.get(i)));
            // Resolved against the working directory: neither the zip nor its folder may be left
            // there.
            assertFalse(new File(name).exists());
            assertFalse(new File(stem + '_' + type).exists());
        }
    }

    @Test
    void configurationErrors() throws Exception {
        properties.remove(P + "directory"); //$NON-NLS-1$
        properties.put(P + "ruleFile", "codereview.java.findText"); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(NLS.bind(Messages.RSARbuild_problem_property, P + "directory"), //$NON-NLS-1$
                assertThrows(TeamBuildException.class, this::build).getMessage());
        // With no properties createRequest makes a request with a null id and no configuration
        // element, which fails with the element message.
        properties.clear();
        assertEquals(Messages.RSARbuild_problem_element_null, assertThrows(TeamBuildException.class, this::build).getMessage());
        // Restores the properties and project A for the rest of the test.
        setUp();
        properties.put(P + "ruleFile", "nope"); //$NON-NLS-1$ //$NON-NLS-2$
        // An unknown rule alone is no error: the build ends OK and logs that nothing is left to
        // analyze.
        assertEquals(BuildStatus.OK, build());
        assertTrue(log().contains(Messages.RSARbuild_problem_no_analysis_elements));
        logBytes.reset();
        properties.put(P + "ruleFile", "codereview.java.findText"); //$NON-NLS-1$ //$NON-NLS-2$
        // A/src holds no .project file, so no project is found and the build again ends OK with
        // nothing to analyze.
        properties.put(P + "directory", new File(dir, "A/src").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(BuildStatus.OK, build());
        assertTrue(log().contains(Messages.RSARbuild_problem_no_analysis_elements));
    }

    @Test
    void interruptRemovesTheProjectsAndRestoresClassPaths() throws Exception {
        Path classpath = write(new File(dir, "A/.classpath"), "<classpath/>\n").toPath(); //$NON-NLS-1$ //$NON-NLS-2$
        File jar = write(new File(dir, "lib.jar"), "jar"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put(P + "ruleFile", "codereview.java.findText"); //$NON-NLS-1$ //$NON-NLS-2$
        properties.put(P + "classpath", jar.getPath()); //$NON-NLS-1$
        RSARPostBuildParticipant participant = new RSARPostBuildParticipant();
        List<Object> after = new ArrayList<Object>();
        // Interrupts at the completion line, then records the project count and whether .classpath
        // still lists the jar; 0 and false show that interrupt itself removed the projects and
        // restored the class path.
        onCompleted = () -> {
            try {
                participant.interrupt();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            after.add(workspaceProjects().length);
            after.add(read(classpath).contains(jar.getPath()));
        };
        assertEquals(BuildStatus.OK, build(participant));
        assertEquals(List.of(0, false), after);
        // The restored .classpath file is kept, not deleted.
        assertTrue(Files.exists(classpath));
    }
}
