/*
 * Runs an external advice tool for projects with executable output and turns its XML output into
 * optimization-advice markers on the project. Project creation, import, active-configuration
 * changes and most post-build events trigger a run. The tool is given a linker-flags file written
 * into a per-configuration metadata folder. Its advice file is parsed with SAX, and each advice
 * element's text goes through a CDT error parser to a marker generator. A benchmarking sequence
 * builds a temporary clone configuration for each candidate value of one build option, reruns the
 * tool with benchmark arguments after each build, and moves the output into a per-value folder.
 * While the sequence runs, benchmarkingIterationState both suppresses event-driven runs and
 * supplies those benchmark arguments.
 */
package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.ProjectCoreTracing;
import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.IErrorParser;
import org.eclipse.cdt.core.IMarkerGenerator;
import org.eclipse.cdt.core.ProblemMarkerInfo;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** This class is responsible for various management tasks for
 *  the optimization advice feature.
 */
public final class ProjectAdviceManager extends AProjectStateAdapter {

    /**
     * Receives one call from the explicit advice run at the start of a sequence, one after each
     * value's build and advice run, and one more from the sequence's finally block.
     */
    public static interface IBenchmarkResultCallback {
        void onIterationEnd();
    }

    /**
     * command is the flag text being benchmarked; it feeds the clone suffix, the
     * --benchmark:option argument and the substring match on mutex literals. The tool's parent
     * toolchain leads to the configuration that gets cloned.
     */
    public static class OptionData {
        public final String command;
        public final IOption option;
        public final ITool tool;

        public OptionData(String command, IOption option, ITool tool) {
            this.command = command;
            this.option = option;
            this.tool = tool;
        }
    }

    /**
     * ccsLiteral is stored into the cloned build option, toolLiteral is passed as
     * --benchmark:option_value, and displayString becomes part of the clone name and output
     * folder.
     */
    public static class OptionValueData {
        public static final String TOOL_VALUE__DEFAULT  = "@default";
        public static final String TOOL_VALUE__ENABLED  = "@enabled";
        public static final String TOOL_VALUE__DISABLED = "@disabled";

        public final Object ccsLiteral;
        public final String toolLiteral;
        public final String displayString;

        /**
         * Only the three marker values get localized display strings; any other tool value
         * displays as itself, so an enumerated tool value "2" displays as "2".
         */
        public OptionValueData(Object ccsValue, String toolValue) {
            this.ccsLiteral = ccsValue;
            this.toolLiteral = toolValue;
            
            if (TOOL_VALUE__DEFAULT.equals(toolValue)) {
                this.displayString = ProjectCoreMessages.projectAdviceManager_optionValue_default;
            }
            else if (TOOL_VALUE__ENABLED.equals(toolValue)) {
                this.displayString = ProjectCoreMessages.projectAdviceManager_optionValue_enabled;
            }
            else if (TOOL_VALUE__DISABLED.equals(toolValue)) {
                this.displayString = ProjectCoreMessages.projectAdviceManager_optionValue_disabled;
            }
            else {
                this.displayString = toolValue;
            }
        }
    }
    
    /**
     * Each of these names is resolved inside the per-configuration metadata folder built in
     * invokeAdviceTool and getBenchmarksFile.
     */
    public static final String  ADVICE_FILE_NAME        = "advice.xml";
    public static final String  BENCHMARKS_FILE_NAME    = "benchmarks.xml";
    public static final String  LINKER_FLAG_FILE_NAME   = "linkerFlags.txt";

    /**
     * Key of the marker attribute that carries the action attribute of the advice element that
     * produced the marker.
     */
    public static final String  MARKER_ATTR__ACTION     = "CCS.ACTION"; //$NON-NLS-1$

    /**
     * Sentinel lines fed to the error parser when the advice body opens and closes, built from the
     * class name plus a suffix.
     */
    public static final String  ADVICE_PHASE_START      = ProjectAdviceManager.class.getName() + ".start"; //$NON-NLS-1$
    public static final String  ADVICE_PHASE_END        = ProjectAdviceManager.class.getName() + ".end"; //$NON-NLS-1$
    
    /**
     * Values for --benchmark:event: each state starts with start, intermediate values send append,
     * and the last value sends end.
     */
    private static final String EVENT__START            = "start"; //$NON-NLS-1$
    private static final String EVENT__APPEND           = "append"; //$NON-NLS-1$
    private static final String EVENT__END              = "end"; //$NON-NLS-1$

    /**
     * Set by the constructor, so getDefault returns null until an instance exists and returns the
     * last one constructed.
     */
    private static ProjectAdviceManager
                                instance;

    /**
     * Path and lastModified of the last advice file accepted for parsing; processAdvice skips a
     * file whose path and timestamp both match, and resets both to null and 0 when no file exists.
     */
    private File                currentAdviceFile;
    private long                currentAdviceFileTimestamp;
    
    /**
     * Non-null only inside runBenchmarkingSequence; while set, every non-explicit advice run
     * returns early, for any project.
     */
    private BenchmarkingIterationState
                                benchmarkingIterationState;
    
    /**
     * Created lazily under the instance lock in processAdvice, then reused for every parse after a
     * reset.
     */
    private SAXParserFactory    saxParserFactory;
    private SAXParser           saxParser;

    public ProjectAdviceManager() {
        instance = this;
    }    

    public static ProjectAdviceManager getDefault() {
        return instance;
    }

    /**
     * Returns false when a sequence is running for a different project, even though event-driven
     * runs are then suppressed for this project as well.
     */
    public boolean isBenchmarkingSequenceRunning(IProject project) {
        if (benchmarkingIterationState != null && benchmarkingIterationState.project.equals(project)) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized, so one manager runs at most one sequence at a time. The monitor gets one work
     * unit per candidate value, and each build consumes its unit through a SubProgressMonitor.
     */
    public synchronized void runBenchmarkingSequence(IProject project, OptionData od, IBenchmarkResultCallback callback, IProgressMonitor monitor) throws CoreException, BuildException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        
        // With no candidate values the method returns before setting any state, so no callback
        // fires.
        List<OptionValueData> ovds = getApplicableValues(od);
        if (ovds.isEmpty()) {
            return;
        }

        ProjectStateMonitor.updateProjectCoreModel_fullAndSlow(project);
        
        //
        //  Total work counter: Each option value stands for 1 work unit.
        //
        monitor.beginTask("", ovds.size()); //$NON-NLS-1$

        try {
            //
            //  Make sure the advice/benchmark info is not shown while a benchmarking-sequence is running
            //
            this.benchmarkingIterationState = new BenchmarkingIterationState(project, od.command, callback);
            // The explicit flag bypasses the suppression check that the newly set state would
            // otherwise trigger.
            handleAdviceChangingEvent(project, true);

            //
            //  Iterate for each applicable option-value overriding the working directory of the running build
            //
            ICProjectDescriptionManager pdm = CoreModel.getDefault().getProjectDescriptionManager();
            ICProjectDescription pd = pdm.getProjectDescription(project);
            // The option's tool's toolchain's configuration is the source of every clone; it need
            // not be the active configuration.
            IConfiguration origConfiguration = ((IToolChain) od.tool.getParent()).getParent();
    
            // With three values the events sent after each build are append, append, end.
            int counter = 0;
            for (OptionValueData ovd : ovds) {
                //
                //  Check for cancel flag after each build
                //
                if (monitor.isCanceled()) {
                    return;
                }

                // Set before the build so the advice run that follows it reports this value and
                // event.
                benchmarkingIterationState.nextValue = ovd.toolLiteral;
                ++counter;
                if (counter == ovds.size()) {
                    benchmarkingIterationState.nextEvent = EVENT__END;
                }
                else {
                    benchmarkingIterationState.nextEvent = EVENT__APPEND;
                }

                //
                //  Compose clone configuration name and id
                //
                String cloneConfigurationSuffix = composeCloneConfigurationSuffix(od, ovd);
                // For configuration "Debug" with id "x.debug", command "--opt_level" and display
                // "2", the suffix is "opt_level__2", the name "Debug__opt_level__2" and the id
                // "x.debug__opt_level__2".
                String cloneConfigurationName = origConfiguration.getName() + "__" + cloneConfigurationSuffix;
                String cloneConfigurationId = origConfiguration.getId() + "__" + cloneConfigurationSuffix;
                //
                //  Get or create the clone configuration
                //
                ICConfigurationDescription cloneCfgDesc = pd.getConfigurationById(cloneConfigurationId);
                if (cloneCfgDesc == null) {
                    ICConfigurationDescription origCfgDesc = pd.getConfigurationById(origConfiguration.getId());
                    cloneCfgDesc = pd.createConfiguration(cloneConfigurationId, cloneConfigurationName, origCfgDesc);
                    
                    pdm.setProjectDescription(project, pd, 2, null);

                    Map<String, Object> initParams = new HashMap<String, Object>();
                    CCSInitializerCommand.setAppendSettings(true, initParams);
                    CommonProjectCorePlugin.getDefault().getConfigurationInitializer(cloneCfgDesc)
                            .initializeFromExisting(origConfiguration, true, initParams);
                }
                
                // The inner finally removes the clone from the description and saves it whether
                // the build succeeds or throws.
                try {
                    IConfiguration cloneCfg = ManagedBuildManager.getConfigurationForDescription(cloneCfgDesc);
                    // Only the last segment of the original artifact name is kept, so "out/app"
                    // becomes "app".
                    cloneCfg.setArtifactName(Path.fromOSString(origConfiguration.getArtifactName()).lastSegment());
                    benchmarkingIterationState.cloneConfiguration = cloneCfg;
                    //
                    //  Change the current option value to the one specified
                    //
                    ITool cloneTool = cloneCfg.getToolsBySuperClassId(od.tool.getBaseId())[0];
                    IOption cloneOption = cloneTool.getOptionBySuperClassId(od.option.getBaseId());
                    CTIProjectCoreUtils.setBuildOption(cloneTool, cloneOption, ovd.ccsLiteral);
                    //
                    //  Refresh the project core model
                    //
                    ProjectStateMonitor.updateProjectCoreModel_fullAndSlow(project);
    
                    pdm.setProjectDescription(project, pd, 2, null);
                    ManagedBuildManager.buildConfigurations(new IConfiguration[] { cloneCfg }, new SubProgressMonitor(monitor, 1));
                    //
                    //  Cause advice-file reload;
                    //
                    handleAdviceChangingEvent(project, true);
    
                    //  Move output to benchmark-specific folder:
                    //  <configuration>/optimizerAssistant/<suffix>
                    IFolder tempBuildDirFolder = (IFolder) project.findMember(cloneCfg.getName());
                    if (tempBuildDirFolder != null) {
                        IFolder destinationFolder = getBenchmarkBuildDirectory(project, origConfiguration, od, ovd);
                        if (destinationFolder.exists()) {
                            destinationFolder.delete(true, null);
                        }
                        createFolder(destinationFolder.getParent());
                        tempBuildDirFolder.move(destinationFolder.getFullPath(), true, null);
                    }
                }
                finally {
                    // Saving right after removal keeps clone configurations out of the stored
                    // project description between iterations.
                    pd.removeConfiguration(cloneCfgDesc);
                    pdm.setProjectDescription(project, pd, 2, null);
                }
            }
        }
        finally {
            // The final callback fires even after a cancel or exception; clearing the state
            // afterwards turns event-driven advice runs back on.
            if (this.benchmarkingIterationState != null && this.benchmarkingIterationState.callback != null) {
                this.benchmarkingIterationState.callback.onIterationEnd();
            }
            this.benchmarkingIterationState = null;
            
            monitor.done();
        }
    }

    /**
     * Returns the values to benchmark in build order: an empty list for unsupported option types,
     * and on a BuildException the values gathered so far.
     */
    public static List<OptionValueData> getApplicableValues(OptionData od) {
        List<OptionValueData> ovds = new LinkedList<OptionValueData>();
        try {
            //
            //  Exclusive option
            //
            if ("@mutex".equals(od.option.getCommand())) { //$NON-NLS-1$
                // A mutex option first yields its default value labeled @disabled; the enabled
                // entry follows only if some literal name contains the command.
                ovds.add(new OptionValueData(od.option.getDefaultValue(), OptionValueData.TOOL_VALUE__DISABLED)); // Disable all the options first
                //
                //  Add the enabled value
                //
                for (String literalName : od.option.getApplicableValues()) {
                    // Only the first literal name containing the command text is taken, because of
                    // the break.
                    if (literalName.contains(od.command)) {
                        String literalId = od.option.getEnumeratedId(literalName);
                        ovds.add(new OptionValueData(literalId, OptionValueData.TOOL_VALUE__ENABLED));
                        break;
                    }
                }
            }

            //
            //  Enumerated option
            //
            else if (od.option.getValueType() == IOption.ENUMERATED) {
                for (String literalName : od.option.getApplicableValues()) {
                    String literalId = od.option.getEnumeratedId(literalName);
                    String literalCommand = od.option.getEnumCommand(literalId);
                    String literalValue = null;
                    // Literals with an empty enum command are skipped, since they give no flag
                    // text to pass to the tool.
                    if (!literalCommand.isEmpty()) {
                        // With option command "--opt_level" and enum command "--opt_level=2",
                        // removing the command leaves "=2", and dropping the leading '=' gives
                        // "2".
                        literalValue = literalCommand.replace(od.option.getCommand(), ""); //$NON-NLS-1$
                        if (literalValue.startsWith("=")) { //$NON-NLS-1$
                            literalValue = literalValue.substring(1);
                        }
                        ovds.add(new OptionValueData(literalId, literalValue));
                    }
                }
            }

            //
            //  Boolean option
            //
            else if (od.option.getValueType() == IOption.BOOLEAN) {
                // Boolean options are tried disabled first, then enabled, with the Boolean itself
                // stored as the option value.
                ovds.add(new OptionValueData(false, OptionValueData.TOOL_VALUE__DISABLED));
                ovds.add(new OptionValueData(true, OptionValueData.TOOL_VALUE__ENABLED));
            }
        }
        catch (BuildException exc) {
        }
        return ovds;
    }

    @Override
    public void onProjectCreated(ICProjectDescription pd) throws CoreException {
        handleAdviceChangingEvent(pd.getProject());
    }

    @Override
    public void onProjectImported(ICProjectDescription pd) throws CoreException {
        handleAdviceChangingEvent(pd.getProject());
    }

    @Override
    public void onActiveConfigurationChanged(
            ICProjectDescription pd,
            ICConfigurationDescription newActiveConfiguration,
            ICConfigurationDescription previousActiveConfiguration)
            throws CoreException {
        handleAdviceChangingEvent(pd.getProject());
    }

    /**
     * Clean builds never trigger advice. Auto-builds trigger it only while workspace auto-building
     * is on, and other build kinds always trigger it.
     */
    @Override
    public void onProjectBuild_Post(ICProjectDescription pd, int buildKind)
            throws CoreException {
        if (buildKind == IncrementalProjectBuilder.CLEAN_BUILD) {
            return;
        }
        if (buildKind == IncrementalProjectBuilder.AUTO_BUILD) {
            if (!ResourcesPlugin.getWorkspace().isAutoBuilding()) {
                return;
            }
        }
        handleAdviceChangingEvent(pd.getProject());
    }

    /**
     * Per-sequence data that invokeAdviceTool reads to add benchmark arguments to the tool's
     * command line.
     */
    private class BenchmarkingIterationState {
        private final IProject project;
        private final String    optionCommand;
        private final IBenchmarkResultCallback
                                callback;
        private IConfiguration
                                cloneConfiguration;
        private Object          nextValue;
        private String          nextEvent;

        public BenchmarkingIterationState(IProject project, String optionCommand, IBenchmarkResultCallback callback) {
            this.project = project;
            this.optionCommand = optionCommand;
            this.callback = callback;
            // nextValue stays null until the first value is set, so the start event omits
            // --benchmark:option_value.
            this.nextEvent = EVENT__START;
        }
    }
    
    /**
     * Entry point for project events; the non-explicit flag lets a running sequence suppress the
     * run.
     */
    private void handleAdviceChangingEvent(IProject project) {
        handleAdviceChangingEvent(project, false);
    }

    /**
     * Shared by event handlers and the benchmarking sequence. It filters out other toolchains,
     * non-executable output and suppressed runs, then runs the tool, parses its output and
     * notifies any sequence callback.
     */
    private void handleAdviceChangingEvent(IProject project, boolean isExplicitRequest) {
        //
        //  Give up right off for non-TI toolchains
        //
        ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(project);
        if (toolChain != ICommonTypes.ToolChain.TI) {
            return;
        }

        //
        //  Give up for all but executable-type output
        //
        OutputTypeReference outputType = CTIProjectCoreUtils.getOutputType(project);
        if (!outputType.isSubTypeOf(OutputType.EXECUTABLE)) {
            return;
        }

        //
        //  Make sure the advice/benchmark info is not shown while a benchmarking-sequence is running
        //
        if (this.benchmarkingIterationState != null && !isExplicitRequest) {
            return;
        }

        // A null file here, when the tool or active configuration is missing, makes processAdvice
        // clear the project's markers.
        File adviceFile = invokeAdviceTool(project);
        processAdvice(adviceFile, project);
        
        // Fires after each completed advice run inside a sequence, including the start run
        // triggered at its beginning.
        if (this.benchmarkingIterationState != null && this.benchmarkingIterationState.callback != null) {
            this.benchmarkingIterationState.callback.onIterationEnd();
        }
    }

    private void processAdvice(File adviceFile, IProject project) {
        //
        //  Check if there is an advice file
        //
        if (adviceFile == null || !adviceFile.isFile()) {
            clearAdvice(project);
            this.currentAdviceFile = null;
            this.currentAdviceFileTimestamp = 0;
            return;
        }

        //
        //  Ignore the advice file if it hasn't changed
        //
        long adviceFileTimestamp = adviceFile.lastModified();
        // An unchanged file keeps the markers from its earlier parse, so a tool run that does not
        // rewrite the file leaves those markers in place.
        if (adviceFile.equals(this.currentAdviceFile) && adviceFileTimestamp == this.currentAdviceFileTimestamp) {
            return;
        }
        // The cache is updated before parsing, so a file that fails to parse is not retried until
        // its path or timestamp changes.
        this.currentAdviceFile = adviceFile;
        this.currentAdviceFileTimestamp = adviceFileTimestamp;

        //
        //  Parse and process the advice file
        //
        try {
            // Parser creation is guarded by the instance lock so concurrent callers do not create
            // two factories.
            synchronized (this) {
                if (this.saxParserFactory == null) {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    //  Do not resolve external entities
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
                    this.saxParserFactory = factory;
                    this.saxParser = this.saxParserFactory.newSAXParser();
                }
            }
            if (this.saxParser == null) {
                return;
            }

            // The parser lock serializes parses, and clearing markers inside it ensures the
            // markers come from this file alone.
            synchronized (this.saxParser) {
                clearAdvice(project);
                this.saxParser.reset();
                this.saxParser.parse(adviceFile, new AdviceContentHandler(project));
            }
        }
        catch (Exception exc) {
            ProjectCorePlugin.log(exc);
        }
    }

    /**
     * Removes markers of exactly this type, not subtypes, and only from the project resource
     * itself, not from its members.
     */
    private static void clearAdvice(IProject project) {
        try {
            project.deleteMarkers("com.ti.common.project.core.optimizationAdviceMarker", false, IResource.DEPTH_ZERO); //$NON-NLS-1$
        }
        catch (CoreException exc) {
            ProjectCorePlugin.log(exc);
        }
    }

    /**
     * Returns the expected advice-file path even when the tool reports an error or an exception is
     * logged; processAdvice then decides by whether the file exists.
     */
    private File invokeAdviceTool(IProject project) {
        //
        //  Check if the tool is present
        //
        File adviceTool = findAdviceTool(project);
        if (adviceTool == null) {
            return null;
        }

        //
        //  Ignore projects lacking active configuration
        //
        IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
        if (configuration == null) {
            return null;
        }
        //
        //  Make sure to work with latest project settings
        //
        ProjectStateMonitor.INSTANCE.updateProjectCoreModel(project, configuration);

        //
        //  Make sure metadata work-folder exists
        //
        File metadataDir = project.getWorkingLocation("com.ti.ccstudio.project.core").append(configuration.getName()).toFile(); //$NON-NLS-1$
        if (!metadataDir.exists()) {
            metadataDir.mkdirs();
        }
        File adviceFile = new File(metadataDir, ADVICE_FILE_NAME);
        File benchmarksFile = new File(metadataDir, BENCHMARKS_FILE_NAME);
        File linkerFlagsFile = new File(metadataDir, LINKER_FLAG_FILE_NAME);

        //
        //  Create linker flags file
        //
        try {
            // A null linker command line becomes empty, and an empty linker-flags file is still
            // written.
            String linkFlags = ProjectCoreUtils.getLinkerToolCommandLine(null, configuration, true);
            if (linkFlags == null) {
                linkFlags = ""; //$NON-NLS-1$
            }
            //
            //  Strip-off the linker tool (compiler/linker driver) first token
            //
            int openQuoteIndex = linkFlags.indexOf('\"');
            int closeQuoteIndex = linkFlags.indexOf('\"', openQuoteIndex + 1);
            if (openQuoteIndex >= 0 && closeQuoteIndex > openQuoteIndex) {
                linkFlags = linkFlags.substring(closeQuoteIndex + 1).trim();
            }
            //
            //  Strip-off the output filename
            //
            openQuoteIndex = linkFlags.indexOf("-o \"");  //$NON-NLS-1$
            closeQuoteIndex = linkFlags.indexOf('\"', openQuoteIndex + 4);
            if (openQuoteIndex >= 0 && closeQuoteIndex > openQuoteIndex) {
                linkFlags = linkFlags.substring(0, openQuoteIndex) + linkFlags.substring(closeQuoteIndex + 1).trim();
            }
            //
            //  Write to file 
            //
            BufferedWriter w = null;
            try {
                w = new BufferedWriter(new FileWriter(linkerFlagsFile));
                w.write(linkFlags);
            }
            finally {
                if (w != null) {
                    w.close();
                }
            }
            
            //
            //  Compose the advice tool command line using generated file paths as arguments
            //
            StringBuilder command = new StringBuilder();
            command.append(adviceTool.getAbsolutePath());
            // Each generated file path is wrapped in double quotes so the tokenizer keeps paths
            // containing spaces as single arguments.
            command.append(" --advice_file=\"" + adviceFile.getAbsolutePath() + '\"'); //$NON-NLS-1$
            command.append(" --benchmarks_file=\"" + benchmarksFile.getAbsolutePath() + '\"'); //$NON-NLS-1$
            command.append(" --linker_options_file=\"" + linkerFlagsFile.getAbsolutePath() + '\"'); //$NON-NLS-1$

            // Benchmark arguments are added only when the sequence is for this project. The
            // link-info path comes from the clone once one exists, otherwise from the active
            // configuration.
            if (isBenchmarkingSequenceRunning(project)) {
                if (this.benchmarkingIterationState.cloneConfiguration != null) {
                    command.append(" --xml_link_info=\"" + ProjectCoreUtils.getXMLLinkInfoPath(this.benchmarkingIterationState.cloneConfiguration).toOSString() + '\"'); //$NON-NLS-1$
                } else {
                    command.append(" --xml_link_info=\"" + ProjectCoreUtils.getXMLLinkInfoPath(configuration).toOSString() + '\"'); //$NON-NLS-1$
                }
                command.append(" --benchmark:event=\"" + this.benchmarkingIterationState.nextEvent + '\"'); //$NON-NLS-1$
                command.append(" --benchmark:option=\"" + this.benchmarkingIterationState.optionCommand + '\"'); //$NON-NLS-1$
                if (this.benchmarkingIterationState.nextValue != null) {
                    command.append(" --benchmark:option_value=\"" + this.benchmarkingIterationState.nextValue + '\"'); //$NON-NLS-1$
                }
            }
            else {
                command.append(" --xml_link_info=\"" + ProjectCoreUtils.getXMLLinkInfoPath(configuration).toOSString() + '\"'); //$NON-NLS-1$
            }

            if (ProjectCoreTracing.TRACE__ADVICE_TOOL_CALLS) {
                ProjectCoreTracing.trace("Invoking advice-tool: {0}", new Object[] { command }); //$NON-NLS-1$
            }

            //
            //  Spawn new process
            //
            String[] javaCommand = ToolArgumentParser.tokenizeCommandForJavaExec(command.toString());
            final Process proc = Runtime.getRuntime().exec(javaCommand);

            //
            //  Spawn I/O streaming threads
            //
            final CTIProjectCoreUtils.StreamReader sr_out = new CTIProjectCoreUtils.StreamReader(proc.getInputStream());
            final CTIProjectCoreUtils.StreamReader sr_err = new CTIProjectCoreUtils.StreamReader(proc.getErrorStream());
            
            //
            //  Wait for process to exit
            //
            try {
                sr_out.start();
                sr_err.start();
    
                proc.waitFor();
                
                sr_out.join();
                sr_err.join();
            } catch (InterruptedException ignore) {
            }

            //
            //  Check for an error message
            //
            final String errorMessage = sr_err.getResult();
            if (errorMessage.length() > 0) {
                if (ProjectCoreTracing.TRACE__ADVICE_TOOL_CALLS) {
                    ProjectCoreTracing.trace("Advice-tool - error: {0}", new Object[] { errorMessage }); //$NON-NLS-1$
                }
                ProjectCorePlugin.log("ProjectAdviceManager: error invoking advice-tool for project '" + project.getName() + "': " + errorMessage, null); //$NON-NLS-1$
            }
        }
        catch (Exception exc) {
            ProjectCorePlugin.log(exc);
        }

        return adviceFile;
    }

    /**
     * Read-only lookup with the same path scheme as invokeAdviceTool; returns null when there is
     * no active configuration or the file is missing, and never creates the folder.
     */
    public static File getBenchmarksFile(IProject project) {
        //
        //  Ignore projects lacking active configuration
        //
        IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
        if (configuration == null) {
            return null;
        }
        //
        //  Do not create metadata work-folder here
        //
        File metadataDir = project.getWorkingLocation("com.ti.ccstudio.project.core").append(configuration.getName()).toFile(); //$NON-NLS-1$
        File benchmarksFile = new File(metadataDir, BENCHMARKS_FILE_NAME);
        if (benchmarksFile.isFile()) {
            return benchmarksFile;
        }
        return null;
    }

    /**
     * Picks the code-generation tool by the project's ISA family and codegen version, returns null
     * if none is registered, otherwise asks the tool type for the named executable in its
     * location.
     */
    public static File findAdviceTool(IProject project) {
        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(project);
        Version toolVersion = ProjectCoreUtils.getCodegenVersion(project);
        CodegenToolDescriptor toolDescriptor = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
        if (toolDescriptor == null) {
            return null;
        }
        IPath toolLocation = toolDescriptor.getLocation();
        return toolDescriptor.getDefinition().getType().findToolExecutable(toolLocation.toFile(), toolVersion, "adv"); //$NON-NLS-1$
    }

    /**
     * Resource, line number and severity from the error parser are ignored. Every marker is
     * created on the project with info severity, and it takes the action of the advice element
     * being processed.
     */
    private class AdviceMarkerGenerator implements IMarkerGenerator {

        private final AdviceContentHandler  content;
        private final IProject              project;

        public AdviceMarkerGenerator(AdviceContentHandler content, IProject project) {
            this.content = content;
            this.project = project;
        }

        @Override
        public void addMarker(IResource file, int lineNumber,
                String errorDesc, int severity, String errorVar) {
            this.addMarker(new ProblemMarkerInfo(file, lineNumber, errorDesc, severity, errorVar, null));
        }

        @Override
        public void addMarker(ProblemMarkerInfo problemMarkerInfo) {
            try {
                IMarker marker = this.project.createMarker("com.ti.common.project.core.optimizationAdviceMarker"); //$NON-NLS-1$
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
                // All advice markers report the same location text, taken from the
                // project-properties message.
                marker.setAttribute(IMarker.LOCATION, ProjectCoreMessages.makefileGenerator_location_properties);
                marker.setAttribute(IMarker.MESSAGE, problemMarkerInfo.description);
                if (this.content.ctx_action != null) {
                    marker.setAttribute(MARKER_ATTR__ACTION, this.content.ctx_action);
                }
            }
            catch (CoreException exc) {
                ProjectCorePlugin.log(exc);
            }
        }
    }

    /**
     * Each advice element's text is collected and sent as a single line to the error parser, which
     * reports through an AdviceMarkerGenerator bound to this handler. The body element is
     * bracketed by the phase sentinels.
     */
    private class AdviceContentHandler extends DefaultHandler {

        private final ErrorParserManager    epm;
        private final IErrorParser          ep;
        private       StringBuffer          ctx_sb;
        private       String                ctx_action;

        public AdviceContentHandler(IProject project) {
            this.epm = new ErrorParserManager(project, new AdviceMarkerGenerator(this, project));
            this.ep = ErrorParserManager.getErrorParserExtensionCopy("com.ti.ccstudio.errorparser.CoffErrorParser"); //$NON-NLS-1$
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            if ("body".equals(qName)) { //$NON-NLS-1$
                this.ep.processLine(ADVICE_PHASE_START, this.epm);
            }
            else if ("advice".equals(qName)) { //$NON-NLS-1$
                // Text outside an advice element is dropped, because ctx_sb is null there.
                this.ctx_sb = new StringBuffer();
                this.ctx_action = attributes.getValue("action");
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if ("body".equals(qName)) { //$NON-NLS-1$
                this.ep.processLine(ADVICE_PHASE_END, this.epm);
            }
            else if ("advice".equals(qName)) { //$NON-NLS-1$
                // A close with no open buffer is ignored; with nested advice elements the inner
                // close processes the text and the outer close returns here.
                if (this.ctx_sb == null) {
                    return;
                }
                // The line is processed before ctx_action is cleared, because the marker generator
                // reads the action during this call.
                this.ep.processLine(this.ctx_sb.toString(), this.epm);
                this.ctx_sb = null;
                this.ctx_action = null;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // SAX may deliver one element's text in several chunks, so the pieces are appended.
            if (this.ctx_sb != null) {
                this.ctx_sb.append(ch, start, length);
            }
        }
    }
    
    /**
     * For configuration "Debug" and suffix "opt_level__2" this gives the handle
     * "Debug/optimizerAssistant/opt_level__2", whether or not the folder exists yet.
     */
    public static IFolder getBenchmarkBuildDirectory(IProject project, IConfiguration configuration, OptionData od, OptionValueData ovd) {
        return project.getFolder(configuration.getName() + "/optimizerAssistant/" + composeCloneConfigurationSuffix(od, ovd)); //$NON-NLS-1$
    }

    /**
     * Colons become underscores and all leading dashes are removed, so "--opt:x" with display "3"
     * gives "opt_x__3".
     */
    private static String composeCloneConfigurationSuffix(OptionData od, OptionValueData ovd) {
        String flag = od.command;
        flag = flag.replace(':', '_');
        while (flag.startsWith("-")) { //$NON-NLS-1$
            flag = flag.substring(1);
        }
        return flag + "__" + ovd.displayString; //$NON-NLS-1$
    }

    /**
     * Creates missing folders parent first, stopping at the project or at any existing folder.
     */
    private static void createFolder(IContainer c) throws CoreException {
        if (!(c instanceof IFolder) || c.exists()) {
            return;
        }
        IFolder f = (IFolder) c;
        createFolder(f.getParent());
        f.create(true, true, null);
    }
    
}
