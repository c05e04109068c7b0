package com.ibm.rsar.team.build.engine.participant;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.text.StringSearch;
import com.ibm.rsar.analysis.core.reporting.generator.AnalysisReportGenerator;
import com.ibm.rsar.team.build.common.util.RSARBuildUtil;
import com.ibm.rsar.team.build.common.util.RSARHistory;
import com.ibm.rsar.team.build.common.util.RSARResult;
import com.ibm.rsar.team.build.engine.Messages;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.element.AnalysisParameter;
import com.ibm.rsaz.analysis.core.history.AnalysisHistory;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryElement;
import com.ibm.rsaz.analysis.core.history.AnalysisHistoryFactory;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;
import com.ibm.rsaz.analysis.core.reporting.tabulatedmodel.ITabulatableResult;
import com.ibm.rsaz.analysis.core.reporting.tabulatedmodel.MetricsTabulatedResult;
import com.ibm.rsaz.analysis.core.result.AbstractAnalysisResult;
import com.ibm.rsaz.analysis.core.result.ResourceAnalysisResult;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;
import com.ibm.team.build.client.ClientFactory;
import com.ibm.team.build.client.ITeamBuildClient;
import com.ibm.team.build.common.BuildItemFactory;
import com.ibm.team.build.common.TeamBuildException;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IConfigurationProperty;
import com.ibm.team.build.engine.AbstractPostBuildParticipant;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.xtools.analysis.metrics.java.MetricsResult;
import com.ibm.xtools.analysis.metrics.java.ProjectMetricsResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.osgi.util.NLS;

/**
 * Post-build participant by which the Rational Software Analyzer
 * performs code analysis as part of a build.
 */
public class RSARPostBuildParticipant extends AbstractPostBuildParticipant {
    
    
    /* encoding scheme */
    private static final String ENCODING = "UTF-8"; //$NON-NLS-1$
    
    /* directory where metadata is stored */
    private static final String METADATA_FOLDER = ".metadata"; //$NON-NLS-1$

    /* id for Analyzer java nature */
    private static final String RSAR_NATURE_ID = "com.ibm.rsar.nature"; //$NON-NLS-1$
    
    /* file extension jar */
    private static final String JAR = ".jar"; //$NON-NLS-1$
    
    /* maximum number of results to put in the RSAR results */
    private static final int MAX_NUMBER_RESULTS_PER_PROVIDER = 100;
    
    /* enumeration for analysis providers */
    private enum Provider {
        CCPP_CODEREVIEW,
        CCPP_METRICS,
        CCPP_DATAFLOW,
        JAVA_CODEREVIEW,
        JAVA_METRICS,
        JAVA_DATAFLOW
    }
    
    /**
     * constructor
     */
    public RSARPostBuildParticipant() {
        super();
        prohibitedProviderIds.add("architecturaldiscovery.java.analysisProvider"); //$NON-NLS-1$
        prohibitedProviderIds.add("architecturaldiscovery.cpp.internal.CPPArchitecturalDiscoveryProvider"); //$NON-NLS-1$
        acceptedProviderIdMap = new HashMap<String, Provider>(6);
        acceptedProviderIdMap.put("codereview.cpp.analysisProvider", Provider.CCPP_CODEREVIEW); //$NON-NLS-1$
        acceptedProviderIdMap.put("com.ibm.rsar.analysis.metrics.cpp.CppMetricsProvider", Provider.CCPP_METRICS); //$NON-NLS-1$
        acceptedProviderIdMap.put("com.ibm.rsar.analysis.cpp.dataFlow", Provider.CCPP_DATAFLOW); //$NON-NLS-1$
        acceptedProviderIdMap.put("codereview.java.analysisProvider", Provider.JAVA_CODEREVIEW); //$NON-NLS-1$
        acceptedProviderIdMap.put("metrics.java.analysisProvider", Provider.JAVA_METRICS); //$NON-NLS-1$
        acceptedProviderIdMap.put("com.ibm.rsaz.analysis.deepanalysis.provider.DeepAnalysisProvider", Provider.JAVA_DATAFLOW); //$NON-NLS-1$
        numberSelectedRules = 0;
    }
    /* set of prohibited provider ids */
    private final Set<String> prohibitedProviderIds = new HashSet<String>(2);
    /* map of accepted provider ids (possibilities for results) */
    private final Map<String, Provider> acceptedProviderIdMap;
    /* the analysis history for the current build */
    private AnalysisHistory history;
    /* a cache of all the projects processed by the current build */
    private List<IResource> projects;
    /* the set of Java projects analyzed during the build */
    private Collection<IJavaProject> javaProjects;
    /* the mapping of class path entries to the Java projects before the build */
    private Map<IJavaProject, IClasspathEntry[]> originalClasspathEntries;
    /* the number of rules selected for the build */
    private int numberSelectedRules;

    /* FOR DEBUGGING PURPOSES ONLY */
    private static final boolean DEBUG = false;
    
  
    /**
     * Imports the projects, runs the selected analysis rules on them and
     * reports the results.
     * 
     * @param monitor
     *            the <code>IProgressMonitor</code> for the build.
     * @return the status of the build
     */
    public BuildStatus postBuild(IProgressMonitor monitor) throws Exception {
        
        BuildStatus status = BuildStatus.OK;
        ITeamBuildClient client = ClientFactory.getTeamBuildClient(getTeamRepository());
        String activityId = client.startBuildActivity(getBuildRequest().getBuildResult(), 
                                                      Messages.RSARbuild_activity_started, 
                                                      null, 
                                                      false,
                                                      null);
        
        try {
            // obtain all the configuration parameters needed to run the build
            String directory = getPropertyValue("com.ibm.rsar.team.build.directory", true); //$NON-NLS-1$
            String projectExclusionString = getPropertyValue("com.ibm.rsar.team.build.project.exclusions", false); //$NON-NLS-1$
            String classPathString = getPropertyValue("com.ibm.rsar.team.build.classpath", false); //$NON-NLS-1$
            String pdf = getPropertyValue("com.ibm.rsar.team.build.report", false); //$NON-NLS-1$
            String xml = getPropertyValue("com.ibm.rsar.team.build.xml", false); //$NON-NLS-1$
            String affectsResults = getPropertyValue("com.ibm.rsar.team.build.affectResults", false); //$NON-NLS-1$
            String ruleFileLocation = getPropertyValue("com.ibm.rsar.team.build.ruleFileLocation", false); //$NON-NLS-1$
            String ruleString = getPropertyValue("com.ibm.rsar.team.build.ruleFile", false); //$NON-NLS-1$
            
            String setupId = client.startBuildActivity(getBuildRequest().getBuildResult(), 
                                                       Messages.RSARbuild_setting_up, 
                                                       activityId,
                                                       false,
                                                       null);

            // obtain all the selected rules
            Collection<AbstractAnalysisElement> selectedElements = Collections.emptyList();
            // A rule file location takes precedence; the inline rule list is read only when no
            // file location is given.
            if (ruleFileLocation.length() != 0) { 
                selectedElements = importSelectedElementsFromFile(ruleFileLocation);
            } else if (ruleString.length() != 0) {
                selectedElements = importSelectedElementsFromProperty(ruleString);
            }
           
            // import existing projects into the workspace
            List<File> projectFiles = new ArrayList<File>(10);
            collectProjectFilesFromDirectory(projectFiles, new File(directory), null);
            Collection<String> projectExclusions = getProjectExclusions(projectExclusionString);
            projects = new ArrayList<IResource>(10);
            for (final File file : projectFiles) {
                importExistingProject(file,
                                      projects,
                                      projectExclusions);
            }
            
            // perform work with class path if there are Java projects to process
            Collection<IClasspathEntry> classpathEntries = getClassPathEntries(classPathString);
            // Class path entries are added only when at least one project was imported and at
            // least one entry was resolved, so javaProjects can remain null.
            if (projects.size() > 0) {
                if (classpathEntries.size() > 0) {
                    addClasspathEntries(classpathEntries);
                }
            }
            
            // create an empty analysis history
            history = AnalysisHistoryFactory.instance().createAnalysisHistory(getBuildRequest()
                           .getBuildDefinitionInstance().getBuildDefinitionId());
            // The selected elements, with the parents added by addParents, are walked from the
            // provider manager root. An element is placed in the history only when its whole chain
            // of owners was selected, which is why the parents must be added.
            createHistoryElements(selectedElements,
                                  null,
                                  AnalysisProviderManager.getInstance());
            client.completeBuildActivity(getBuildRequest().getBuildResult(), setupId, null);

            // run analysis
            if (projects.size() > 0  && selectedElements.size() > 0) {
                String runningId = client.startBuildActivity(getBuildRequest().getBuildResult(), 
                                               Messages.RSARbuild_running_rules, 
                                               activityId,
                                               false,
                                               null);
                AnalysisProviderManager.getInstance().analyze(history,
                                                              projects);
                client.completeBuildActivity(getBuildRequest().getBuildResult(), runningId, null);
            
                // create reports, and decide if they affect the result of the build
                String reportingId = client.startBuildActivity(getBuildRequest().getBuildResult(), 
                                               Messages.RSARbuild_reporting, 
                                               activityId,
                                               false,
                                               null);
                // Boolean.valueOf is true only for "true" in any case, so an empty or unset
                // property means false.
                boolean impactResults = Boolean.valueOf(affectsResults).booleanValue();
                BuildStatus tempStatus = analyzeResults(impactResults);
                // The analysis status is always computed and attached to the contribution, but it
                // replaces the build's return status only when results are configured to affect
                // it.
                if (impactResults) {
                    status = tempStatus;
                }
                if (Boolean.valueOf(pdf).booleanValue()) {
                    generateReports(NLS.bind(Messages.RSARbuild_results_label, "PDF"),  //$NON-NLS-1$
                                    AnalysisReportGenerator.ReportType.PDF,
                                    "PDF"); //$NON-NLS-1$
                }
                if (Boolean.valueOf(xml).booleanValue()) {
                    generateReports(NLS.bind(Messages.RSARbuild_results_label, "XML"), AnalysisReportGenerator.ReportType.XML,  //$NON-NLS-1$
                                    "XML");  //$NON-NLS-1$
                }
                getBuildLog().println(Messages.RSARbuild_completed);
                client.completeBuildActivity(getBuildRequest().getBuildResult(), reportingId, null);
            } else {
                getBuildLog().println(Messages.RSARbuild_problem_no_analysis_elements);
            }
            client.completeBuildActivity(getBuildRequest().getBuildResult(), activityId, null);
            
            return status;
       } finally {
            cleanup();
       }
    }
    
    /**
     * Obtains the value of a named property from the build request.
     * @param required whether the property is needed for configuration (false if it can be empty)
     * @return the value of the property, or an empty string if it is not set
     * @throws TeamBuildException thrown if the property does not exist but it is required
     */
    private String getPropertyValue(String propertyName, boolean required) 
            throws TeamBuildException {
        IBuildConfigurationElement element = getBuildRequest()
                .getBuildDefinitionInstance()
                .getConfigurationElement("com.ibm.rsar.team.build");  //$NON-NLS-1$
        if (element == null) {
            throw new TeamBuildException(Messages.RSARbuild_problem_element_null);
        }
        IConfigurationProperty property = element.getConfigurationProperty(propertyName);
        if (property == null || 
            property.getValue() == null || 
            property.getValue().length() == 0) {
            if (required) {
                throw new TeamBuildException(NLS.bind(Messages.RSARbuild_problem_property,
                                                      propertyName));
                
            } else {
                return ""; //$NON-NLS-1$
            }
        } else {
            return property.getValue();
        }
    }

    /**
     * Obtains the set of elements by reading the selections from a file.
     * @param ruleFileLocation the full path to the file of selection
     * @return the collection of analysis elements, which if empty means none
     */
    private Collection<AbstractAnalysisElement> importSelectedElementsFromFile(final String ruleFileLocation) {
        Collection<AbstractAnalysisElement> selectedElements = Collections.emptyList();
        if (ruleFileLocation == null)
            return selectedElements;
        
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(ruleFileLocation);
            selectedElements = getSelectedElements(fileInputStream);
        }
        catch (IOException e) {
            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                           e.getLocalizedMessage()));
        }
        return selectedElements;
    }

    /**
     * Obtains the selected element from an input stream. Modifies any parameters that are given in the file.
     * @param in the input stream
     * @return the collection of analysis elements, which if empty means none
     */
    private Collection<AbstractAnalysisElement> getSelectedElements(final InputStream in) {
        
        // read one rule id or parameter setting per line of input
        Collection<AbstractAnalysisElement> selectedElements = new ArrayList<AbstractAnalysisElement>(10);
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(in, ENCODING));
            String line = bufferedReader.readLine();
            while (line != null) {
                if (line.length() > 0) {

                    // does the line specify a parameter?
                    RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance();
                    collator.setStrength(Collator.PRIMARY);
                    StringSearch search = new StringSearch(
                            ".variable.", //$NON-NLS-1$
                            new StringCharacterIterator(line),
                            collator);
                    int index = search.first();
                    
                    // a parameter is specified
                    if (index != -1) {
                        collator = (RuleBasedCollator) Collator.getInstance();
                        collator.setStrength(Collator.PRIMARY);
                        search = new StringSearch(
                                ",", //$NON-NLS-1$
                                new StringCharacterIterator(line),
                                collator);
                        // The comma search runs over the whole line. A line with ".variable." but
                        // no comma is not valid and is skipped. Parameter lines change the rule's
                        // value in place and are not added to the selection.
                        int commaIndex = search.first();
                        if (commaIndex == -1) {
                            getBuildLog().println(NLS.bind(Messages.RSARBuild_problem_invalid_rule, line));
                        } else {
                            // Example: "r.id.variable.P,7" gives the rule "r.id", the parameter "P"
                            // and the value "7".
                            String ruleId =line.substring(0, index);
                            String parameterId = line.substring(index + ".variable.".length(), commaIndex); //$NON-NLS-1$
                            String parameterValue = line.substring(commaIndex + 1);
                            AbstractAnalysisRule rule = (AbstractAnalysisRule) AnalysisProviderManager.getInstance().getAnalysisElement(ruleId);
                            if (rule != null && !prohibitedProviderIds.contains(rule.getProvider().getId())) {
                                AnalysisParameter param = rule.getParameter(parameterId);
                                if (param != null) {
                                    param.setValue(parameterValue);
                                } else {
                                    getBuildLog().println(NLS.bind(Messages.RSARBuild_problem_invalid_parameter, 
                                            ruleId, parameterId));
                                }
                            }
                        }
                    
                    // This is just specifying a regular rule.
                    } else {
                        AbstractAnalysisElement element = AnalysisProviderManager.getInstance().getAnalysisElement(line);
                        if (element != null && !prohibitedProviderIds.contains(element.getProvider().getId())) {
                            // Only directly listed elements are counted; parents added afterwards
                            // are not.
                            numberSelectedRules++;
                            selectedElements.add(element);
                            addParents(selectedElements, element);
                        } else {
                            // the element is not valid in the current installation of the analyzer
                            getBuildLog().println(NLS.bind(Messages.RSARBuild_problem_invalid_rule, line));
                        }
                    }
                }
                line = bufferedReader.readLine();
            }
        }
        catch (IOException e) {
            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                           e.getLocalizedMessage()));
       } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                   e.getLocalizedMessage()));
                }
            }
        }
        return selectedElements;
    }

    /**
     * Obtains the set of elements by reading the selections from a simple list from the property extension point.
     * @param ruleString the list of selected elements
     * @return the collection of analysis elements, which if empty means none
     */
    private Collection<AbstractAnalysisElement> importSelectedElementsFromProperty(final String ruleString) {
        Collection<AbstractAnalysisElement> selectedElements = new ArrayList<AbstractAnalysisElement>(10);
        RSARBuildUtil util = new RSARBuildUtil();
        Collection<String> selectedIds = util.getElementIds(ruleString);
        
        // Obtain the elements
        for (final String id : selectedIds) {
            final AbstractAnalysisRule element = 
                (AbstractAnalysisRule) AnalysisProviderManager.getInstance().getAnalysisElement(id);
            if (element != null && !prohibitedProviderIds.contains(element.getProvider().getId())) {
                numberSelectedRules++;
                selectedElements.add(element);
                addParents(selectedElements, element);
            } else {
                // the element is not valid in the current installation of the analyzer
                getBuildLog().println(NLS.bind(Messages.RSARBuild_problem_invalid_rule, id));
            }
        }
        return selectedElements;
    }


    /**
     * Adds all of the elements parents to the set of selectedElements
     * @param selectedElements the collection holding the selected elements
     * @param element the AbstractAnalysisElement to use
     */
    private void addParents(final Collection<AbstractAnalysisElement> selectedElements,
                             final AbstractAnalysisElement element) {
        if (element == null ||
            selectedElements == null)
            return;
        
        // The selection is a list, so a parent shared by several selected rules is added once for
        // each of them.
        AbstractAnalysisElement parent = element.getOwner();
        while (parent != null) {
            selectedElements.add(parent);
            parent = parent.getOwner();
        }
        return;
    }

    /**
     * Populate the provided Collection of .project files by walking down the directory tree. 
     * Due to nested projects, walking is done depth first and the walk aborts 
     * descending under a directory where a .project file is found. 
     * 
     * @param files the Collection to use. 
     * @param directory the directory from which to start walking
     * @param directoriesVisited the directories that have been visited (null if top level call)
     */
    private void collectProjectFilesFromDirectory(final Collection<File> files, 
                                                  final File directory, 
                                                  final Set<String> directoriesVisited) {
        final File[] contents = directory.listFiles();
        if (contents == null) {
            return;
        }
        
        /* look for and add any .project file on this level*/
        Set<String> directoriesVisiting = directoriesVisited;
        if (directoriesVisiting == null) {
            directoriesVisiting = new HashSet<String>(10);
            try {
                directoriesVisiting.add(directory.getCanonicalPath());
            } catch (IOException e) {
                // Ignore this exception as it is recoverable
            }         
        }
        for (int i = 0; i < contents.length; i++) {
            final File file = contents[i];
            // Once a .project file is found, no subdirectory of this directory is searched, so
            // projects nested inside a project are not imported.
            if (file.isFile()) {
                if (file.getName().equals(IProjectDescription.DESCRIPTION_FILE_NAME)) {
                    files.add(file);
                    // nested projects are not searched for
                    return;
                }
            }
        }
        
        /* if .project file was not found, keep looking */
        for (int i = 0; i < contents.length; i++) {
            if (contents[i].isDirectory()) {
                // The .metadata folder is skipped so that workspace metadata is never searched for
                // projects.
                if (!contents[i].getName().equals(METADATA_FOLDER)) {
                    try {
                        final String canonicalPath = contents[i].getCanonicalPath();
                        final boolean newAdd = directoriesVisiting.add(canonicalPath);
                        if (!newAdd) {
                            continue;
                        }
                    } catch (IOException e) {
                        // Ignore this exception as it is recoverable
                    }  
                    collectProjectFilesFromDirectory(files, contents[i], directoriesVisiting);
                }
            }
        }
    }
    
    /**
     * Obtain the Java class path entries from the configuration.
     * @param classPathString the comma-separated list of libraries and/or folders
     * @return a Collection of IClasspathEntry libraries
     */
    private Collection<IClasspathEntry> getClassPathEntries(final String classPathString) {
        Set<IClasspathEntry> entrySet = new LinkedHashSet<IClasspathEntry>(5);
        // Tokens are trimmed and collected into a set, so repeated or padded entries are looked at
        // only once; an empty string gives no entries.
        StringTokenizer tokenizer = new StringTokenizer(classPathString, ","); //$NON-NLS-1$
        Collection<String> classPaths = new LinkedHashSet<String>(5);
        while (tokenizer.hasMoreTokens()) {
            String classPath = tokenizer.nextToken().trim();
            classPaths.add(classPath);
                
        }
        
        // look for explicit jar file entries
        for (final String classPath : classPaths) {
            // just check for the extension
            if (classPath.endsWith(JAR)) {
                if (new File(classPath).exists()) {
                    final IClasspathEntry e = JavaCore.newLibraryEntry(
                                new Path(classPath), null, null, true);
                    entrySet.add(e);
                }
            // search folder recursively to find any jar files
            } else {
                final File f = new File(classPath);
                if (f.exists() && f.isDirectory()) {
                    searchForJarsInDirectory(entrySet, f);
                }
            }
        }
        return entrySet;
    }
        
    /**
     * Recursively searches a directory for any jar files to add as libraries.
     * @param entrySet the set to put the library class path entries in
     * @param f the folder to search
     */
    private void searchForJarsInDirectory(final Set<IClasspathEntry> entrySet, final File f) {
        final File[] files = f.listFiles();
        // listFiles returns null for a directory that cannot be read, which is skipped.
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                searchForJarsInDirectory(entrySet, file);  
            } else {
                if (file.getName().endsWith(JAR)) {
                    final IClasspathEntry e = JavaCore.newLibraryEntry(
                                new Path(file.getAbsolutePath()), null, null, true);
                    entrySet.add(e);
                }
            }
        }
    }
    
    /**
     * Obtains a collection of valid project names to exclude based on a comma-separated list.
     * @param projectExclusionString the comma-separated list of project names
     * @return a Collection of String projects
     */
    private Collection<String> getProjectExclusions(String projectExclusionString) {
        StringTokenizer tokenizer = new StringTokenizer(
                                          projectExclusionString, 
                                          ","); //$NON-NLS-1$
        Collection<String> projectNames = new HashSet<String>(5);
        while (tokenizer.hasMoreTokens()) {
            String projectName = tokenizer.nextToken().trim();
            projectNames.add(projectName);
        }
        return projectNames;
    }

    /**
     * Imports an existing project into the current workspace.  The project is opened
     * when imported.  Also we fill in the provided collection with the information for 
     * the imported project.
     * @param iProjectFile the .project file of the project to import
     * @param resources the collection in which to put the resource
     * @param projectExclusions the collection of projects to exclude from the search
     */
    private void importExistingProject(final File iProjectFile,
                                       final Collection<IResource> resources,
                                       final Collection<String> projectExclusions) {
        final Job job = new Job("") {//$NON-NLS-1$
            protected IStatus run(IProgressMonitor monitor) {
                final IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
                    public void run(IProgressMonitor progressMonitor) {
                        try {
                            final IPath path = new Path(iProjectFile.getCanonicalPath());
                            final IProjectDescription description = 
                                ResourcesPlugin.getWorkspace().loadProjectDescription(path);
                            final String projectName = description.getName();
                            if (!projectExclusions.contains(projectName)) {
                                IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                                // A project of the same name that already exists is replaced only
                                // when it carries the analyzer nature, that is, when an earlier
                                // build created it. Any other project of that name is left alone
                                // and is not analyzed.
                                if (project.exists()) {
                                    try {
                                        project.open(null);
                                        final String[] existingNatureIds = project.getDescription().getNatureIds();
                                        boolean foundRSARNature = false;
                                        for (final String id : existingNatureIds) {
                                            if (RSAR_NATURE_ID.equals(id)) {
                                                foundRSARNature = true;
                                                project.delete(false, true, null); // get rid of the old one in the workspace
                                                break;
                                            }
                                        }
                                        if (!foundRSARNature) {
                                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem_existing_project, projectName));
                                            return;
                                        }
                                    } catch (CoreException e) {
                                        // We couldn't open the project
                                        // delete whatever is in the workspace
                                        project.delete(false, true, null);
                                    }
                                    // The handle is fetched again after the delete, before create
                                    // is called.
                                    project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
                                }
                                final String[] natureIds = description.getNatureIds();
                                // The analyzer nature is appended to the natures from the
                                // description; later builds rely on it to recognise projects they
                                // may replace.
                                final String[] newNatureIds = new String[natureIds.length + 1];
                                int index = 0;
                                for (final String id : natureIds) {
                                    newNatureIds[index++] = id;
                                }
                                newNatureIds[index] = RSAR_NATURE_ID;
                                description.setNatureIds(newNatureIds);
                                
                                project.create(description, null);
                                project.open(null);
                                project.refreshLocal(IResource.DEPTH_INFINITE, null);
                                resources.add(project);
                            }
                        } catch (CoreException e) {
                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                                                   e.getLocalizedMessage()));
                        } catch (IOException e) {
                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                                                   e.getLocalizedMessage()));
                        }
                    }
                };
                try {
                    ResourcesPlugin.getWorkspace().run(runnable, null);
                } catch (CoreException e) {
                    getBuildLog().println(NLS.bind(Messages.RSARbuild_problem,
                                                   e.getLocalizedMessage()));
                }
                return Status.OK_STATUS;
            }
        };
        job.schedule();
        try {
            job.join();
        } catch (InterruptedException e) {
            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                           e.getLocalizedMessage()));                                       
        }
    }
    
    /**
     * Adds the Java class path entries to all the imported Java projects.
     * @param classPathEntries a Collection of IClasspathEntry entries to add
     */
    private void addClasspathEntries(final Collection<IClasspathEntry> classPathEntries) {
        final Job job = new Job("") {//$NON-NLS-1$
            protected IStatus run(IProgressMonitor monitor) {
                final IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
                    public void run(IProgressMonitor progressMonitor) {
                        javaProjects = new HashSet<IJavaProject>(10);
                        originalClasspathEntries = new HashMap<IJavaProject, IClasspathEntry[]>(10);
                        for (final IResource iresource : projects) {
	                        final IProject project = (IProject) iresource;
	                        try {
	                            if (project.hasNature(JavaCore.NATURE_ID) && classPathEntries.size() > 0) {
	                                // Because a set is used, entries from the configuration that
	                                // are already on the project appear only once; the project's
	                                // entries keep their order and the others follow. The original
	                                // array is kept so that deleteProjects can restore it.
	                                final Set<IClasspathEntry> newEntries = new LinkedHashSet<IClasspathEntry>(10);
	                                final IJavaProject javaProject = JavaCore.create(project);
	                                IClasspathEntry[] currentEntries = javaProject.getRawClasspath();
	                                if (currentEntries != null) {
	                                    originalClasspathEntries.put(javaProject, currentEntries);
	                                    for (final IClasspathEntry entry : currentEntries) {
	                                        newEntries.add(entry);
	                                    }
	                                }
	                                newEntries.addAll(classPathEntries);
	                                javaProject.setRawClasspath(newEntries.toArray(new IClasspathEntry[newEntries.size()]), 
	                                                            null);
	                                javaProjects.add(javaProject);
	                            }
	                        } catch (JavaModelException e) {
	                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
	                                                           e.getLocalizedMessage()));
	                        } catch (CoreException e) {
	                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                               e.getLocalizedMessage()));
	                        }    
                        }
                    }
                };
                try {
                    ResourcesPlugin.getWorkspace().run(runnable, null);
                } catch (CoreException e) {
                    getBuildLog().println(NLS.bind(Messages.RSARbuild_problem,
                                                   e.getLocalizedMessage()));
                }
                return Status.OK_STATUS;
            }
        };
        job.schedule();
        try {
            job.join();
        } catch (InterruptedException e) {
            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                           e.getLocalizedMessage()));                                       
        }
        
    }

    /**
     * Creates the AnalysisHistoryElement(s) for all nested selected elements
     * @param selectedElements the collection holding all the elements selected
     * @param historyElement the history element for the current element
     * @param analysisElement the current element to analyze
     * 
     */
    private void createHistoryElements(final Collection<AbstractAnalysisElement> selectedElements,
                                                final AnalysisHistoryElement historyElement,
                                                final AbstractAnalysisElement analysisElement) {
        Collection<AbstractAnalysisElement> ownedElements = analysisElement.getOwnedElements();
        for (final AbstractAnalysisElement ownedElement : ownedElements) {
            if (selectedElements.contains(ownedElement)) {
                AnalysisHistoryElement ownedHistoryElement = new AnalysisHistoryElement(history, 
                                                                                         historyElement, 
                                                                                         ownedElement);
                if (ownedElement.getOwnedElements() != null) {
                    createHistoryElements(selectedElements, ownedHistoryElement, ownedElement);
                }
            }
        }
    }
    
    /**
     * Alters the status of the build if there are errors, and creates a RSARHistory for the build.
     * @param affectsResults if the results of the build affect the build
     * @return the status of the build
     */
    private BuildStatus analyzeResults(final boolean affectsResults) {
        BuildStatus status = BuildStatus.OK;
        // The build status is worked out only when there is at least one result; otherwise it
        // stays OK, not INFO.
        RSARHistory rsarHistory = createHistory();
        if (rsarHistory.getResultCount() > 0) {
            status = adjustBuildStatus();
        }
        addResultContribution(rsarHistory, status, affectsResults);
        return status;
    }
    
    /**
     * Collects the information for an RSAR history from the current build's history.
     * Transfers up to 100 of each type of result and the total number of results.
     * @return a RSARHistory object
     */
    private RSARHistory createHistory() {
        ArrayList<RSARResult> ccppCodeReviewResultsTemp = new ArrayList<RSARResult>(10);
        ArrayList<RSARResult> ccppMetricsResultsTemp = new ArrayList<RSARResult>(10);
        ArrayList<RSARResult> ccppDataflowResultsTemp = new ArrayList<RSARResult>(10);
        ArrayList<RSARResult> javaCodeReviewResultsTemp = new ArrayList<RSARResult>(10);
        ArrayList<RSARResult> javaMetricsResultsTemp = new ArrayList<RSARResult>(10);
        ArrayList<RSARResult> javaDataflowResultsTemp = new ArrayList<RSARResult>(10);
        boolean ccppCodeReviewResultsTempAtMax = false;
        boolean ccppMetricsResultsTempAtMax = false;
        boolean ccppDataflowResultsTempAtMax = false;
        boolean javaCodeReviewResultsTempAtMax = false;
        boolean javaMetricsResultsTempAtMax = false;
        boolean javaDataflowResultsTempAtMax = false;
        
    
        final Collection<AbstractAnalysisResult> results = history.getResults();
        for (final AbstractAnalysisResult result : results) {
            if (result.isVisible() ) {
                Provider provider = acceptedProviderIdMap.get(result.getProvider().getId());
                if (provider == null) {
                    continue;
                }
                // Each provider has its own list and its own flag. When a flag is set, the rest of
                // that provider's results are skipped here but are still counted by
                // countHistoryResults below.
                if (!ccppCodeReviewResultsTempAtMax && (provider == Provider.CCPP_CODEREVIEW)) {
                    ccppCodeReviewResultsTempAtMax = addResult(ccppCodeReviewResultsTemp, result, Provider.CCPP_CODEREVIEW);
                } 
                else if (!ccppMetricsResultsTempAtMax && (provider == Provider.CCPP_METRICS)) {
                    ccppMetricsResultsTempAtMax = addResult(ccppMetricsResultsTemp, result, Provider.CCPP_METRICS);
                } 
                else if (!ccppDataflowResultsTempAtMax && (provider == Provider.CCPP_DATAFLOW)) {
                    ccppDataflowResultsTempAtMax =addResult(ccppDataflowResultsTemp, result, Provider.CCPP_DATAFLOW);
                }
                else if (!javaCodeReviewResultsTempAtMax && (provider == Provider.JAVA_CODEREVIEW)) {
                    javaCodeReviewResultsTempAtMax = addResult(javaCodeReviewResultsTemp, result, Provider.JAVA_CODEREVIEW);
                } 
                else if (!javaMetricsResultsTempAtMax && (provider == Provider.JAVA_METRICS)) {
                    // Project-level metrics results are never copied into the Java metrics list,
                    // so they do not use up any of its 100 slots.
                    if(!(result instanceof ProjectMetricsResult)) {
                        javaMetricsResultsTempAtMax =  addResult(javaMetricsResultsTemp, result, Provider.JAVA_METRICS);
                    }
                } 
                else if (!javaDataflowResultsTempAtMax && (provider == Provider.JAVA_DATAFLOW)) {
                    javaDataflowResultsTempAtMax = addResult(javaDataflowResultsTemp, result, Provider.JAVA_DATAFLOW);
                }
            }
        }
        // The totals passed on come from the full history, not from the lists capped at 100, so
        // the reported counts can be larger than the number of results carried.
        AnalysisHistory.AnalysisHistoryResultTracker resultTracker = history.countHistoryResults();
        return new RSARHistory(history.getHistoryId(),
                               resultTracker.getExecutionTime(),
                               resultTracker.getInvisibleResultCount(),
                               resultTracker.getResultCount(),
                               history.getAnalyzedResources().size(),
                               numberSelectedRules,
                               ccppCodeReviewResultsTemp,
                               ccppMetricsResultsTemp,
                               ccppDataflowResultsTemp,
                               javaCodeReviewResultsTemp,
                               javaMetricsResultsTemp,
                               javaDataflowResultsTemp);
    }

    /**
     * Obtains the RSARResult for a results and a particular provider.
     * @param result the results
     * @param provider the provider
     * @return the RSARResult containing the interesting information.
     */
    private RSARResult getRSARResult(final AbstractAnalysisResult result, final Provider provider) {
        RSARResult rsarResult = null;
        int lineNumber = 0;
        String label = (result.getOwner() == null ? result.getLabel() : result.getOwner().getLabel());
        String location = ""; //$NON-NLS-1$
        int severity = getSeverity(result, provider);
        if (provider == Provider.JAVA_METRICS && (result instanceof MetricsResult)) {
            MetricsResult metricsResult = (MetricsResult) result;
            String metricsLocation = getMetricsLocation(metricsResult);
            rsarResult = new RSARResult(label, metricsLocation, metricsResult.getLineNumber(), severity, result.isVisible(), metricsResult.getMetricValue());
        } else if (result instanceof ResourceAnalysisResult) {
            ResourceAnalysisResult resourceResult = (ResourceAnalysisResult) result;
            lineNumber = resourceResult.getLineNumber();
            IResource iResource = resourceResult.getResource();
            if (iResource != null) {
                location = iResource.getFullPath().toPortableString();
            }
            rsarResult = new RSARResult(label, location, resourceResult.getLineNumber(), severity, resourceResult.isVisible(), ""); //$NON-NLS-1$
        } else {
            rsarResult = new RSARResult(label, location, lineNumber, severity, result.isVisible(), ""); //$NON-NLS-1$
        }
        return rsarResult;
    }
    
    /**
     * Obtains the location string for a metric.
     * @param metricsResult the ITabulatableResult for the metric of interest.
     * @return the package, class and method of the metric
     */
    private String getMetricsLocation(ITabulatableResult metricsResult) {
        MetricsTabulatedResult tabulatedResult = (MetricsTabulatedResult) metricsResult.tabulate();
        StringBuffer sb = new StringBuffer();
        String packageName = tabulatedResult.getPackageName();
        if (packageName != null && packageName.length() > 0) {
            sb.append(packageName);
            sb.append(" "); //$NON-NLS-1$
        }
        String className = tabulatedResult.getClassName();
        if (className != null && className.length() > 0) {
            sb.append(className);
            sb.append(" "); //$NON-NLS-1$
        }
        String methodName = tabulatedResult.getMethodName();
        if (methodName != null && methodName.length() > 0) {
            sb.append(methodName);
            sb.append("()"); //$NON-NLS-1$
        }
        return sb.toString();
    }
    
    /**
     * Adds a analysis result to a set of results if it is higher priority that
     * what is against.  Also returns if result of highest priority (error) has been added.
     * @param results the collection of results to add onto
     * @param aaResult the new result
     * @param provider the provider type
     * @return whether the result is of highestPriority
     */
    private boolean addResult(final Collection<RSARResult> results,
                              final AbstractAnalysisResult aaResult,
                              final Provider provider) {
        boolean isAtMax = false;
        
        // add only as many as the maximum number of results needed per provider
        if (results.size() >= MAX_NUMBER_RESULTS_PER_PROVIDER) {

            // try and swap out one of worse priority
            RSARResult resultToRemove = null;
            final int newSeverity = getSeverity(aaResult, provider);
            for (final RSARResult result : results) {
                // This is a strict comparison, so a full list of equal severity keeps its first
                // 100 results and drops the newer ones.
                if (newSeverity > result.getSeverity()) {
                    resultToRemove = result;
                    break;
                }
            }
            
            // remove that old result and add new one
            if (resultToRemove != null) {
                results.remove(resultToRemove);
                results.add(getRSARResult(aaResult, provider));
            } else {
                // A severity-5 result that displaces nothing means every entry is already 5.
                if (newSeverity == 5) {
                    isAtMax = true;
                }
            }
        } else {
            final RSARResult rsarResult = getRSARResult(aaResult, provider);
            results.add(rsarResult);
        }
        return isAtMax;
    }
    
    /**
     * Obtains an integer severity from a String severity.
     * @param severity the string severity
     * @return the integer severity
     */
    private int getSeverity(final String severity) {
        int sev = 0;
        if ("4".equals(severity)) { //$NON-NLS-1$
            sev = 5;
        } else if ("3".equals(severity)) {  //$NON-NLS-1$
            sev = 4;
        } else if ("2".equals(severity)) { //$NON-NLS-1$
            sev = 3;
        } else if ("1".equals(severity)) { //$NON-NLS-1$
            sev = 2;
        } else { // assume 0
            sev = 1;
        }
        return sev;
    }
    
    /**
     * Obtains an integer severity from a AbstractAnalysisResult.
     * @param result the AbstractAnalysisResult
     * @param provider the provider type
     * @return the severity
     */
    private int getSeverity(final AbstractAnalysisResult result, Provider provider) {
        int severity = 0;
        if (provider == Provider.JAVA_METRICS && (result instanceof MetricsResult)) {
            severity = getSeverity(result.getResultSeverity());
        } else if (result.getOwner() != null && result.getOwner().getElementType() == AbstractAnalysisElement.RULE) {
            AnalysisParameter param = ((AbstractAnalysisRule) result.getOwner()).getParameter("SEVERITY"); //$NON-NLS-1$
            if (param != null && param.getValue() != null) {
                severity = getSeverity(param.getValue());
            }
        }
        return severity;
        
    }
    
    /**
     * Obtains the build status from the severities of the rules of the visible results.
     * @return the build status
     */
    private BuildStatus adjustBuildStatus() {
        // Any visible result owned by a rule raises the status from INFO. A rule severity of "1"
        // gives WARNING and "2" to "4" give ERROR. The loop stops at the first ERROR because
        // nothing ranks higher.
        BuildStatus status = BuildStatus.INFO;
        final Collection<AbstractAnalysisResult> results = history.getResults();
        Iterator<AbstractAnalysisResult> it = results.iterator();
        while (it.hasNext() && status != BuildStatus.ERROR) {
            AbstractAnalysisResult result = it.next();
            if (result.isVisible()) {
                AbstractAnalysisElement owner = result.getOwner();
                if (owner instanceof AbstractAnalysisRule) {
                    AbstractAnalysisRule rule = (AbstractAnalysisRule) owner;
                    AnalysisParameter severity = rule.getParameter("SEVERITY"); //$NON-NLS-1$
                    String value = severity != null ? severity.getValue() : ""; //$NON-NLS-1$
                    // A later "1" can turn an earlier WARNING back into WARNING, but it can never
                    // lower ERROR, because the loop exits as soon as ERROR is reached.
                    if ("1".equals(value)) { //$NON-NLS-1$
                        status = BuildStatus.WARNING;
                    } else if ("2".equals(value) || "3".equals(value) || "4".equals(value)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        status = BuildStatus.ERROR;
                    }
                }
            }
        }
        return status;
    }
    
 
    
    /**
     * Builds a RSARResult contribution and adds to result for the build
     * @param history the RSARHistory
     * @param status the status of the contribution
     * @param affectsResults if the results of this build affect the build.
     */
    private void addResultContribution(final RSARHistory history, final BuildStatus status, final boolean affectsResults) {
        
        IBuildResultContribution brc = BuildItemFactory.createBuildResultContribution();
        
        // set the build result contribution type
        brc.setExtendedContributionTypeId("com.ibm.rsar.team.build.ui.resultprovider"); //$NON-NLS-1$
        
        // set the build result contribution data
        brc.setExtendedContributionData(getHistoryContent(history));
        
        // set if the build result contribution impacts the build result
        brc.setImpactsPrimaryResult(affectsResults);
        
        // set the name of the build result contribution
        brc.setComponentName(Messages.RSARbuild_results_name);
        
        // set a convenient display label for displaying a representation the build result contribution in a UI
        brc.setLabel(NLS.bind(Messages.RSARbuild_results_label, history.getHistoryId()));
        
        // set the status of the build contribution
        brc.setStatus(status);
        
        try {
            ClientFactory.getTeamBuildClient(getTeamRepository()).addBuildResultContribution(getBuildRequest().getBuildResult(), brc, null);
        } catch (IllegalArgumentException e) {
            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, e.getLocalizedMessage()));
        } catch (TeamRepositoryException e) {
            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                           e.getLocalizedMessage()));
        }
    }
    
    /**
     * Returns the file contents of the RSAR history object.
     * @param rsarHistory the history object
     * @return the file contents
     */
    private IContent getHistoryContent(final RSARHistory rsarHistory) {
        IContent content = null;
        // The history is serialised to a temporary file in the working directory, named after the
        // history id, then stored as content. The file is always deleted afterwards, and null is
        // returned if storing fails.
        File historyFile = new File(history.getHistoryId());
        try {
            historyFile.createNewFile();
            if (historyFile.exists()) {
                ObjectOutputStream oos = null;
                try {
                    oos = new ObjectOutputStream(new FileOutputStream(historyFile));
                    oos.writeObject(rsarHistory);
                    oos.flush();
                } catch (IOException e) {
                    getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, e.getLocalizedMessage()));
                } finally {
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (IOException e) {
                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                           e.getLocalizedMessage()));
                        }
                    }
                }
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(historyFile);
                    content = getTeamRepository().contentManager().storeContent(
                                                       "application/unknown", //$NON-NLS-1$
                                                       null,
                                                       LineDelimiter.LINE_DELIMITER_NONE,
                                                       fis,
                                                       null,
                                                       null);
                } catch (FileNotFoundException e) {
                    getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                   e.getLocalizedMessage()));
                } catch (TeamRepositoryException e) {
                    getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                   e.getLocalizedMessage()));
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                           e.getLocalizedMessage()));
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                           ioe.getLocalizedMessage()));
        } finally {
            historyFile.delete();
        }
        return content;
    }
    
    /**
     * Generate the reports in the specified format.
     * @param label the label of the build result contribution
     * @param reportType the report type to generate
     * @param type the string type of PDF or XML
     */
    private void generateReports(final String label, final AnalysisReportGenerator.ReportType reportType, final String type) {
        final Job job = new Job("") {//$NON-NLS-1$
            protected IStatus run(IProgressMonitor monitor) {
                final IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
                    public void run(IProgressMonitor progressMonitor) {
                        final long timeStamp = history.getTimestamp(); 
                        // The report and zip names come from the history timestamp in an English
                        // locale. For example, the time 2:05:09 PM on a given day gives the date
                        // followed by _140509, and then _PDF.zip.
                        final String historyId = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date(timeStamp ));//$NON-NLS-1$
                        String resultDir = historyId + '_' + type;
                        String resultZip = resultDir + ".zip";  //$NON-NLS-1$
                        ZipOutputStream zos = null;
                        InputStream zis = null;
                        try {
                            final AnalysisReportGenerator generator = new AnalysisReportGenerator(history);
					        generator.generateReports(historyId, resultDir, historyId, reportType);
	                        zos = new ZipOutputStream(new FileOutputStream(resultZip));
	                        zipDir(resultDir, zos);
	                        try {
	                            zos.close();
	                        } catch (IOException e) {
	                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
	                                                           e.getLocalizedMessage()));
	                        }
	                        zis = new FileInputStream(resultZip);
	                        IContent content = getTeamRepository().contentManager().storeContent(
                                       "application/unknown", //$NON-NLS-1$
                                       null,
                                       LineDelimiter.LINE_DELIMITER_NONE,
                                       zis,
                                       null,
                                       null);
                            IBuildResultContribution brc = BuildItemFactory.createBuildResultContribution();
                            brc.setExtendedContributionTypeId(IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID);
                            brc.setExtendedContributionData(content);
                            brc.setExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME, resultZip);
                            brc.setComponentName(Messages.RSARbuild_results_name);
                            brc.setLabel(label);
                            ClientFactory.getTeamBuildClient(getTeamRepository())
                                .addBuildResultContribution(getBuildRequest().getBuildResult(), brc, null);
                        } catch (final Exception e) {
                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                           e.getLocalizedMessage()));
                        } finally {
                             if (zos != null) {
                                 try {
                                     zos.close();
                                 } catch (IOException e) {
                                     getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                                    e.getLocalizedMessage()));
                                 }
                             }
                             if (zis != null) {
                                 try {
                                     zis.close();
                                 } catch (IOException e) {
                                     getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                                    e.getLocalizedMessage()));
                                 }
                             }
                             // The generated directory and the zip are removed whether or not the
                             // upload succeeded.
                             deleteDirectory(new File(resultDir));
                             new File(resultZip).delete();
                        }
                    }
                };
                try {
                    ResourcesPlugin.getWorkspace().run(runnable, null);
                } catch (CoreException e) {
                    getBuildLog().println(NLS.bind(Messages.RSARbuild_problem,
                                                                           e.getLocalizedMessage()));
                }
                return Status.OK_STATUS;
            }
        };
        job.schedule();
        try {
            job.join();
        } catch (InterruptedException e) {
            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                            e.getLocalizedMessage()));
        }
    }

    /**
     * Convenience method for recursively zipping a directory
     * @param sourceDirectory the source directory
     * @param zos the zip output stream
     */
    private void zipDir(String sourceDirectory, final ZipOutputStream zos) {

        FileInputStream fis = null;
        try {
            File zipDir = new File(sourceDirectory);
            // list returns null if the directory is missing, and the loop then throws; that
            // exception is not caught here.
            String[] dirList = zipDir.list();
            byte[] readBuffer = new byte[2156];
            int bytesIn = 0;
            for (int i = 0; i < dirList.length; i++) {
                File f = new File(zipDir, dirList[i]);
                if(!f.isDirectory()) {
                    fis = new FileInputStream(f);
                    // Entries are named by the file path as given, so the zip holds paths under
                    // the relative result directory.
                    ZipEntry anEntry = new ZipEntry(f.getPath());
                    zos.putNextEntry(anEntry);
                    while((bytesIn = fis.read(readBuffer)) != -1) {
                        zos.write(readBuffer, 0, bytesIn);
                    }
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                       ioe.getLocalizedMessage()));
                    }
                } else {
                    zipDir(f.getPath(),zos);
                }
            }
        } catch (FileNotFoundException e) {
            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                           e.getLocalizedMessage()));
        } catch (IOException e) {
            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                           e.getLocalizedMessage()));
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                                   e.getLocalizedMessage()));
                }
            }
        }
    }

    /**
     * Convenience method for recursively deleting a directory
     * @param dir the directory to delete
     * @return whether the directory was deleted
     */
    private boolean deleteDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // listFiles can return null for a directory that cannot be read.
            for(int i = 0; i < files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return dir.delete();
    }
    
    
    /**
     * Cleans up objects that should not be held onto.
     */
    private void cleanup() {
    	// Only when projects were collected is there anything to restore or delete; a failure
    	// before the import loop leaves this null and the step is skipped.
    	if (projects != null) {
	        deleteProjects(projects);
	        projects = null;
	        javaProjects = null;
    	}
        if (originalClasspathEntries != null) {
            originalClasspathEntries.clear();
            originalClasspathEntries = null;
        }
        if (history != null) {
            history.dispose();
            history = null;
        }
    }
    
    /**
     * Removes the imported project(s) from the current workspace, leaving their
     * contents on disk.  The class paths of the Java projects are restored first.
     * @param projects the list of projects to delete
     */
    private void deleteProjects(final List<IResource> projects) {
        // Workspace changes run inside a Job that is joined at once, so this method blocks until
        // the deletion has finished or an interrupt is logged.
        final Job job = new Job("") {//$NON-NLS-1$
            protected IStatus run(IProgressMonitor monitor) {
                final IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
                    // Class paths are restored before the projects are deleted, because once a
                    // project is deleted its IJavaProject no longer exists and setRawClasspath
                    // would not reach it.
                    public void run(IProgressMonitor progressMonitor) {
                    	
                    	// undo any change of the classpath of any projects
                    	if (javaProjects != null) {
	                    	for (final IJavaProject javaProject : javaProjects) {
	                    		if (javaProject.exists()) {
		                    		final IClasspathEntry[] originalEntries = originalClasspathEntries.get(javaProject);
		                    		try {
			                    		// A Java project with no raw class path recorded before
			                    		// the build has every entry removed, including any that
			                    		// the build added.
			                    		if (originalEntries != null) {
			                    			
		                                    javaProject.setRawClasspath(originalEntries, null);
		                    			} else {
		                    				// just remove all the class path entries
		                    				javaProject.setRawClasspath(new IClasspathEntry[0], null);
		                    			}
		                    		} catch (JavaModelException e) {
			                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
			                                                           e.getLocalizedMessage()));   
		                    		}
	                    		}
	                    	}
	                    	// close and remove the Java projects
	                    	for (final IJavaProject javaProject : javaProjects) {
	                    		try {
	                    			javaProject.getProject().close(null);
	                    		} catch (CoreException e) {
		                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
		                                                           e.getLocalizedMessage()));
	                    		} finally {
	                    			try {
	                    				javaProject.getProject().delete(IResource.FORCE | IResource.NEVER_DELETE_PROJECT_CONTENT, null);
	                    			} catch (CoreException e) {
			                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
			                                                           e.getLocalizedMessage()));
	                    			}
	                    		}
	                    	}
                    	}
                    	for (final IResource project : projects) {
                    		if (project.exists()) {
	                    		try {
	                    			project.delete(IResource.FORCE | IResource.NEVER_DELETE_PROJECT_CONTENT, null);
	                    		} catch (CoreException e) {
		                            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
		                                                           e.getLocalizedMessage()));                                       
	                    		}
                    		}
                    	}
                    }
                };
                try {
                    ResourcesPlugin.getWorkspace().run(runnable, null);
                    // The workspace is refreshed after the deletions so that it matches the disk
                    // before the next build imports projects again.
                    ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
                } catch (CoreException e) {
                    getBuildLog().println(NLS.bind(Messages.RSARbuild_problem,
                                                   e.getLocalizedMessage()));
                }
                return Status.OK_STATUS;
            }
        };
        job.schedule();
        try {
            job.join();
        } catch (InterruptedException e) {
            getBuildLog().println(NLS.bind(Messages.RSARbuild_problem, 
                                           e.getLocalizedMessage()));                                       
        }
    }
 
    /**
     * Interrupting the build runs the same cleanup as normal completion.
     */
    public void interrupt() throws Exception {
        cleanup();
    }
}
