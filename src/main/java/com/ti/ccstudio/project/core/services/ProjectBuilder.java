package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.build.OptiShareCommandLineGenerator;
import com.ti.ccstudio.project.core.internal.build.OptiShareOutputNameProvider;
import com.ti.ccstudio.project.core.internal.build.SystemProjectValidator;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.services.AProjectService;
import com.ti.common.project.core.internal.services.IServiceCommand;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.make.core.IMakeBuilderInfo;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.core.CommonBuilder;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * This class is responsible for building projects.
 */
@SuppressWarnings("restriction")
public final class ProjectBuilder extends AProjectService {
    /**
     * The build type.
     */
    public enum BuildType {
        /**
         * Full build.
         */
        FULL,

        /**
         * Incremental build.
         */
        INCREMENTAL,

        /**
         * Clean build.
         */
        CLEAN,

        /**
         * Unknown build type.
         */
        UNKNOWN;

        /**
         * Gets the corresponding build type for the IncrementalProjectBuilder build kind.
         *
         * @param buildKind A constant from IncrementalProjectBuilder.
         * @return Returns the corresponding build type.
         */
        public static BuildType fromBuildKind(int buildKind) {
            // AUTO_BUILD and any other kind map to UNKNOWN. internalBuildProjects runs UNKNOWN,
            // like a null build type, as an incremental build.
            switch (buildKind) {
                case IncrementalProjectBuilder.FULL_BUILD:
                    return FULL;
                case IncrementalProjectBuilder.INCREMENTAL_BUILD:
                    return INCREMENTAL;
                case IncrementalProjectBuilder.CLEAN_BUILD:
                    return CLEAN;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * An instance of this class defines the command object for building one or more projects.
     */
    public static class ProjectBuildCommand extends AServiceCommand {
        /** The projects to build. */
        public final Set<IProject> projects;

        /** The build type. */
        public BuildType buildType;

        /** The name of the build configuration to set active before building. */
        public String configurationName;

        /**
         * Maps the CCS system projects being built to the scope of application projects that should be included when
         * those system projects are built.
         */
        private Map<IProject, Set<IProject>> systemProjectScope = new HashMap<IProject, Set<IProject>>();

        /** When true, the projects are built as they are and are not replaced by their referencing system projects. */
        private boolean assumeSystemProjectBuilt;

        /** Remember result of validation so we don't need to repeat it. */
        private Boolean validationResult;

        /**
         * Prepares a new build command for the given projects.
         *
         * @param projects The projects to be built. The command keeps and modifies this collection. This must be a
         *            non-null collection.
         */
        public ProjectBuildCommand(Set<IProject> projects) {
            // The set is kept by reference, not copied: validate() clears and refills it, so the
            // caller sees the adjusted projects afterwards.
            Assert.isNotNull(projects);
            this.projects = projects;
        }

        /**
         * Prepares a new build command for the given project.
         *
         * @param project The project to be built. This must be a non-null project.
         */
        public ProjectBuildCommand(IProject project) {
            Assert.isNotNull(project);
            // A LinkedHashSet keeps insertion order, which validate() relies on to preserve the
            // requested build order.
            this.projects = new LinkedHashSet<IProject>(Arrays.asList(project));
        }

        /**
         * <p>
         * Validates the command. In addition to checking that the command makes sense for the specified projects, this
         * method will adjust {@link #projects} in the case that one of the specified projects is an application project
         * that is referenced by a CCS system project. In this case, the application project is replaced in
         * {@link #projects} by the CCS system project that references it.
         * </p>
         *
         * <p>
         * This method will add entries to {@link #systemProjectScope} for each of the system projects added to
         * {@link #projects}.
         * </p>
         *
         * @param callback Passes back messages generated during validation for the consumer of this command to see.
         * @return Returns true if the command is validated and false otherwise. If false, then an response shall have
         *         been supplied to the callback.
         */
        private boolean validate(IServiceCallback callback) throws CoreException {
            // The result is cached, so only the first call adjusts the projects and extends the
            // scopes. Later calls return the same answer without repeating the lookups or the
            // callback errors.
            if (validationResult == null) {
                // Run the checks for the first and only time.
                validationResult = true;

                // Collected separately because this.projects is being iterated and cannot be
                // changed inside the loop. Because it is a set, two application projects of the
                // same system project collapse into one system project entry, while both go into
                // that system project's scope.
                Set<IProject> projects_adjusted = new LinkedHashSet<IProject>();
                for (final IProject project : this.projects) {
                    // Clean builds and nested builds keep their projects as given. A nested build
                    // has assumeSystemProjectBuilt set, so its referenced project is not swapped
                    // back for the system project that references it. Without that, the nested
                    // build would rebuild the system project instead. A null build type counts as
                    // not clean here.
                    if (this.buildType != BuildType.CLEAN && this.assumeSystemProjectBuilt == false) {
                        // Find all CCS system projects that reference this project.
                        Set<IProject> referencingSystemProjects = ProjectCoreUtils.findReferencingSystemProjects(
                                project);

                        if (referencingSystemProjects.size() == 1) {
                            // This project is part of only one system project; build that system project instead.
                            IProject systemProject = referencingSystemProjects.iterator().next();
                            this.extendSystemProjectScope(systemProject, project);
                            projects_adjusted.add(systemProject);
                            continue;
                        } else if (referencingSystemProjects.size() > 1) {
                            // With several referencing system projects, a single one can only be
                            // chosen when exactly one of them is also among the requested
                            // projects.
                            IProject resolvedSystemProject = null;
                            for (final IProject referencingSystemProject : referencingSystemProjects) {
                                if (!this.projects.contains(referencingSystemProject)) {
                                    // Only consider system projects that are included in the build.
                                    continue;
                                }

                                // A second candidate means the choice is ambiguous, so the search
                                // stops and the project is reported below.
                                if (resolvedSystemProject != null) {
                                    // Multiple system projects are potentially being built. We can't tell which one this
                                    // project belongs to.
                                    resolvedSystemProject = null;
                                    break;
                                }

                                resolvedSystemProject = referencingSystemProject;
                            }

                            if (resolvedSystemProject != null) {
                                this.extendSystemProjectScope(resolvedSystemProject, project);
                                projects_adjusted.add(resolvedSystemProject);
                                continue;
                            } else {
                                // The ambiguous project is still added unchanged, and the loop
                                // goes on so every ambiguous project is reported. Because
                                // validation fails, nothing is built.
                                callback.handleError(NLS.bind(
                                        ProjectCoreMessages.systemProjectSettings_msg_multipleSystemProjects,
                                        project.getName()), 0);
                                this.validationResult = false;
                            }
                        }
                    }

                    // Just add the project as is.
                    projects_adjusted.add(project);
                }

                // The set is refilled in place, so existing references to this.projects stay
                // valid.
                this.projects.clear();
                this.projects.addAll(projects_adjusted);
            }

            return this.validationResult;
        }

        /**
         * Adds the given application project to the scope of the given CCS system project.
         *
         * @param systemProject The system project to be extended.
         * @param applicationProject The application project to add to the scope of the system project.
         */
        private void extendSystemProjectScope(IProject systemProject, IProject applicationProject) {
            // Each system project gets a lazily created scope set. A system project that was
            // requested directly, and not through an application project, has no entry at all.
            Set<IProject> applicationProjectScope = this.systemProjectScope.get(systemProject);
            if (applicationProjectScope == null) {
                this.systemProjectScope.put(systemProject, applicationProjectScope = new HashSet<IProject>());
            }
            applicationProjectScope.add(applicationProject);
        }
    }

    /**
     * This command will build the entire workspace.
     */
    public static class WorkspaceBuildCommand extends ProjectBuildCommand {
        /**
         * Creates a new {@link WorkspaceBuildCommand}.
         */
        public WorkspaceBuildCommand() {
            super(listAllProjects());
        }

        /**
         * Creates a set that contains all of the projects in the workspace in build order with respect to how it has
         * been configured.
         *
         * @return Returns the set of all projects ordered in the workspace.
         */
        private static Set<IProject> listAllProjects() {
            Set<IProject> allProjects = new LinkedHashSet<IProject>();

            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IWorkspaceRoot workspaceRoot = workspace.getRoot();
            IProject[] projects = workspaceRoot.getProjects();
            // computeProjectOrder orders the projects by their references, so referenced projects
            // come before the projects that reference them where that is possible.
            IWorkspace.ProjectOrder projectOrder = workspace.computeProjectOrder(projects);

            allProjects.addAll(Arrays.asList(projectOrder.projects));

            return allProjects;
        }
    }

    /**
     * Defines the singleton that is responsible for building projects.
     */
    public static final ProjectBuilder INSTANCE = new ProjectBuilder();

    /**
     * Defines the custom event that can be sent to the service callback for containing information about the
     * configurations that are in the process of being built.
     *
     * <p>
     * The extra argument is an array of {@link IBuildConfiguration}, which are the configurations that are being built.
     * </p>
     */
    public static final int EVENT__STARTING_BUILD = 200;

    /**
     * Restricted access.
     */
    private ProjectBuilder() {
        // Do nothing.
    }

    @Override
    public Object run(IServiceCommand cmd, IServiceCallback callback, IProgressMonitor monitor) throws CoreException {
        // Any other command type fails the assertion. This service always returns null.
        Assert.isTrue(cmd instanceof ProjectBuildCommand);

        buildProjects((ProjectBuildCommand) cmd, callback, monitor);

        return null;
    }

    /**
     * Builds the workspace using the specified build command.
     *
     * @param cmd The build command data object.
     * @param callback The callback service interface. This can be null in the case that no callback service is
     *            available to listen to the build.
     * @throws CoreException Any exceptions that occur.
     */
    public synchronized void buildWorkspace(WorkspaceBuildCommand cmd, IServiceCallback callback) throws CoreException {
        // A null monitor is replaced by a NullProgressMonitor in internalBuildProjects.
        buildWorkspace(cmd, callback, null);
    }

    /**
     * Builds the workspace using the specified build command.
     *
     * @param cmd The build command data object.
     * @param callback The callback service interface. This can be null in the case that no callback service is
     *            available to listen to the build.
     * @param monitor The progress monitor to monitor the build process. This can be null in the case that no progress
     *            is needed to be monitored.
     * @throws CoreException Any exceptions that occur.
     */
    public synchronized void buildWorkspace(WorkspaceBuildCommand cmd, IServiceCallback callback,
                                            IProgressMonitor monitor) throws CoreException {
        // Do all the hard work in the same function.
        internalBuildProjects(cmd, callback, monitor);
    }

    /**
     * Builds the specified projects using the specified build command.
     *
     * @param cmd The build command data object.
     * @param callback The callback service interface. This API will correctly handle the case where the callback is
     *            null.
     * @throws CoreException Any exceptions that occur.
     */
    public synchronized void buildProjects(ProjectBuildCommand cmd, IServiceCallback callback) throws CoreException {
        buildProjects(cmd, callback, null);
    }

    /**
     * Builds the specified projects using the specified build command.
     *
     * @param cmd The build command data object.
     * @param callback The callback service interface. This API will correctly handle the case where the callback is
     *            null.
     * @param monitor A progress monitor for keeping track of how the builds are progressing. This API will correctly
     *            handle the case where the monitor is null.
     * @throws CoreException Any exceptions that occur.
     */
    public synchronized void buildProjects(ProjectBuildCommand cmd, IServiceCallback callback, IProgressMonitor monitor)
        throws CoreException {
        // The nested builds for referenced projects call back into this method on the same thread.
        // Java monitors are reentrant, so the synchronized lock does not block them.
        internalBuildProjects(cmd, callback, monitor);
    }

    /**
     * Does the hard work of building the selected projects.
     *
     * @param cmd The project build command describing how to build the projects.
     * @param callback The callback that receives errors and events; this can be null.
     * @param monitor The progress monitor object to monitor for progress; this can be null.
     */
    private void internalBuildProjects(ProjectBuildCommand cmd, IServiceCallback callback, IProgressMonitor monitor)
        throws CoreException {
        // Convert a null callback into a non-null callback.
        if (callback == null) {
            // From here on, callback and monitor are never null, so the rest of the method can
            // call them without checks.
            callback = new NullCallback();
        }

        // Convert a null monitor into a non-null monitor.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        // Validate the command. Bail on errors.
        if (!cmd.validate(callback)) {
            // A failed validation has already reported its errors to the callback.
            return;
        }

        // The 100 ticks are handed out by split(): 10 for preparation, and for each workspace
        // build, 20 for the pre-build notifications and 70 for the build itself.
        SubMonitor progress = SubMonitor.convert(monitor, ProjectCoreMessages.projectBuilder_task_buildingProjects, 100);
        // INCREMENTAL is the default and also covers UNKNOWN and a null build type.
        int buildType = IncrementalProjectBuilder.INCREMENTAL_BUILD;
        if (cmd.buildType == BuildType.FULL) {
            buildType = IncrementalProjectBuilder.FULL_BUILD;
        } else if (cmd.buildType == BuildType.CLEAN) {
            buildType = IncrementalProjectBuilder.CLEAN_BUILD;
        }

        /*
         * Generate the list of all projects that reachable from the projects in the build list (i.e. the projects that
         * are referenced from the projects of the build list).
         */
        Set<IProject> allReachableProjects = new LinkedHashSet<IProject>();

        // Traverse the list in what we hope is build order.
        this.collectAllReachableProjects(cmd.projects, allReachableProjects);

        {
            /*
             * Force a refresh of the file system so that Eclipse's local cache of resources notices any changes made
             * outside of Eclipse.
             */
            SubMonitor progress_prepare = progress.split(10);

            // There is one tick per reachable project, matching the split(1) in the loop below.
            progress_prepare.beginTask(ProjectCoreMessages.projectBuilder_task_preparingForBuild,
                    allReachableProjects.size());

            for (final IProject project : allReachableProjects) {
                progress_prepare.split(1);
                // Referenced projects are refreshed too, not only the requested ones, because the
                // workspace build may also visit them.
                project.refreshLocal(IResource.DEPTH_INFINITE, null);

                // If the project is a CCS project make sure that is has loaded its CDT build information before trying
                // to build.
                if (ProjectCoreUtils.isCCSProject(project)) {
                    IManagedBuildInfo bi = CTIProjectCoreUtils.getBuildInfo(project);

                    // Can't get a hold of build info? Bail on the build!
                    if (bi == null) {
                        callback.handleError(NLS.bind(ProjectCoreMessages.projectBuilder_msg_badProject,
                                project.getName()), 0);
                        // Without build info the load check is skipped. The loop still goes on so
                        // that every bad project is reported before the build is abandoned.
                        continue;
                    }

                    // The second argument is the wait limit passed to the state monitor. A false
                    // result means the project could not be confirmed as loaded.
                    if (!ProjectStateMonitor.INSTANCE.ensureIsLoaded(project, 300000)) {
                        callback.handleError(NLS.bind(ProjectCoreMessages.projectBuilder_msg_badProject,
                                project.getName()), 0);
                    }
                }
            }
        }

        // This is the only early exit after validation. Errors raised later in the configuration
        // loop skip just the affected project and do not stop the build.
        if (callback.hasErrors()) {
            // Couldn't verify that we've got enough CDT build information, so don't even start the build at this point.
            return;
        }

        // The linked maps keep the request order, so the pre-build, nested-build and post-build
        // loops handle system projects in the same order.
        List<IBuildConfiguration> allConfigurationsToBuild = new LinkedList<IBuildConfiguration>();
        List<IBuildConfiguration> optiShareSystemConfigurationsToBuild = new LinkedList<IBuildConfiguration>();
        Map<IProject, SystemProjectValidator> validatedSystemProjectsToValidators = new LinkedHashMap<IProject, SystemProjectValidator>();
        Map<IProject, SystemProjectValidator> validatedOptiShareSystemProjectsToValidators = new LinkedHashMap<IProject, SystemProjectValidator>();

        /*
         * Collect the build configurations to build and validate the CCS system projects among the projects to build.
         */
        for (final IProject project : cmd.projects) {
            // Active configurations are recorded in request order, and that order is later passed
            // to the workspace build.
            IBuildConfiguration activeConfiguration = project.getActiveBuildConfig();

            // Active build configuration doesn't exist? Bail on this one.
            if (activeConfiguration == null) {
                callback.handleError(NLS.bind(ProjectCoreMessages.projectBuilder_msg_badProject, project.getName()), 0);
                continue;
            }

            // Select the build configuration to build (keeping in mind that they're both Eclipse and CCS notions of the
            // build configuration).
            if (cmd.configurationName != null && !cmd.configurationName.equals(activeConfiguration.getName())) {
                // The switch only happens when the requested name differs from the current active
                // configuration, so an equal name costs no model update.
                IConfiguration configuration = CTIProjectCoreUtils.findBuildConfigurationByName(cmd.configurationName,
                        project);

                if (configuration == null) {
                    callback.handleError(NLS.bind(ProjectCoreMessages.projectBuilder_msg_noBuildConfig,
                            cmd.configurationName, project.getName()), 0);
                    continue;
                }

                // Make the requested configuration the active CDT build configuration.
                CTIProjectCoreUtils.getBuildInfo(project).setDefaultConfiguration(configuration);

                // Ensure Eclipse side of the model gets updated.
                ProjectStateMonitor.updateProjectCoreModel_fullAndSlow(project);
            }

            // Re-acquired the build configuration because it may have been just changed as a result of a
            // configuration name in the project build command.
            activeConfiguration = project.getActiveBuildConfig();
            // The active configuration is read again because setDefaultConfiguration may have just
            // changed it.
            allConfigurationsToBuild.add(activeConfiguration);

            // Marking the CDT configuration for rebuild lets the underlying builder treat this as
            // a full rebuild.
            if (buildType == IncrementalProjectBuilder.FULL_BUILD) {
                // Mark the active configuration for a rebuild.
                CTIProjectCoreUtils.getActiveBuildConfiguration(project).setRebuildState(true);
            }

            // System project handling is skipped for clean builds. A cleaned system project is
            // just cleaned like any other project, with no pre-build steps, nested builds or
            // post-build steps.
            if (ProjectCoreUtils.isSystemProject(project)
                    && (buildType == IncrementalProjectBuilder.FULL_BUILD || buildType == IncrementalProjectBuilder.INCREMENTAL_BUILD)) {
                IProject systemProject = project;
                IConfiguration systemBuildConfiguration = CTIProjectCoreUtils.getActiveBuildConfiguration(systemProject);

                // Read in the CCS system project settings; problems are reported by the validator below.
                SystemProjectSettings systemProjectSettings = SystemProjectSettings.loadSystemProjectSettings(project);

                // The validator is cached before it runs, so nested builds triggered below use
                // this same instance.
                SystemProjectValidator systemProjectValidator = new SystemProjectValidator(systemProjectSettings,
                        systemBuildConfiguration);

                // Add the validator to the cache such that any builds that triggered below will use this validator.
                SystemProjectSettings.cacheSystemProjectValidator(systemProject, systemProjectValidator);

                IStatus status = systemProjectValidator.run();

                // Only OK and INFO pass. With a warning or error the configuration is still built
                // in the workspace build, but its pre-build steps, nested builds, OptiShare passes
                // and post-build steps are skipped.
                if (status.getSeverity() < IStatus.WARNING) {
                    // Record the system project config build information for the next step.
                    validatedSystemProjectsToValidators.put(project, systemProjectValidator);

                    if (ProjectCoreUtils.isOptiShareEnabledProject(systemProject)) {
                        optiShareSystemConfigurationsToBuild.add(activeConfiguration);
                        validatedOptiShareSystemProjectsToValidators.put(project, systemProjectValidator);
                    }
                }
            }
        }

        /*
         * Execute the pre-build steps of all validated system projects.
         */
        for (final Map.Entry<IProject, SystemProjectValidator> e : validatedSystemProjectsToValidators.entrySet()) {
            // Pre-build steps run as a separate "system-pre-build" make target before the
            // workspace build, and only when the system project defines some.
            IProject systemProject = e.getKey();
            SystemProjectValidator systemProjectValidator = e.getValue();
            SystemProjectSettings systemProjectSettings = systemProjectValidator.systemProjectSettings;

            // If the system project has pre build steps, build to run these pre build steps.
            if (!systemProjectSettings.getPreBuildSteps().isEmpty()) {
                // Invoke the build once to run the pre-build step.
                systemProject.build(buildType, CommonBuilder.BUILDER_ID, Collections.singletonMap(
                        IMakeBuilderInfo.BUILD_TARGET_INCREMENTAL, "system-pre-build"), //$NON-NLS-1$   // Default pre build make target name
                        null);
            }
        }

        // Send all the configurations off to be built as a single Eclipse workspace build request.
        if (!allConfigurationsToBuild.isEmpty()) {

            // Dispatch all the pre-build notification calls for the configurations that are being built as part of this
            // request.
            ProjectStateMonitor.INSTANCE.interceptBuildEvent(allConfigurationsToBuild, buildType, progress.split(20));

            // The array keeps the order of allConfigurationsToBuild, which is the request order.
            IBuildConfiguration[] allValidConfigurationsToBuild = allConfigurationsToBuild.toArray(
                    new IBuildConfiguration[0]);

            // Invoke the build.
            boolean buildReferencedProjects = shouldUseEclipseProjectReferences(allConfigurationsToBuild);

            // Configure all OptiShare based projects with the OptiShare tool suppressed.
            for (final Map.Entry<IProject, SystemProjectValidator> e : validatedOptiShareSystemProjectsToValidators.entrySet()) {
                // In this first pass, OptiShare system projects build without the OptiShare tool.
                // That tool runs in its own pass after the referenced projects are built.
                IProject systemProject = e.getKey();
                SystemProjectValidator systemProjectValidator = e.getValue();
                IConfiguration systemBuildConfiguration = systemProjectValidator.systemBuildConfiguration;

                ITool optiShareTool = CTIProjectCoreUtils.getOptiShareTool(systemBuildConfiguration.getToolChain());
                SystemProjectSettings.setSuppressedTools(systemProject, new ITool[] { optiShareTool });
            }

            try {
                // Listeners get the exact array about to be built. This event fires once per
                // workspace build, so twice when an OptiShare pass follows.
                callback.handleEvent(EVENT__STARTING_BUILD, allValidConfigurationsToBuild);
                ResourcesPlugin.getWorkspace().build(allValidConfigurationsToBuild, buildType, buildReferencedProjects,
                        progress.split(70));
            } finally {
                // Remove the suppressed tools from the OptiShare based projects again.
                for (final Map.Entry<IProject, SystemProjectValidator> e : validatedOptiShareSystemProjectsToValidators.entrySet()) {
                    IProject systemProject = e.getKey();

                    // The finally block clears the suppression even when the build throws, so the
                    // project settings are not left modified.
                    SystemProjectSettings.setSuppressedTools(systemProject, null);
                }
            }
        }

        // Build the projects referenced by each validated system project in the system project's build order.
        for (final Map.Entry<IProject, SystemProjectValidator> e : validatedSystemProjectsToValidators.entrySet()) {
            IProject systemProject = e.getKey();
            SystemProjectValidator systemProjectValidator = e.getValue();
            IConfiguration systemBuildConfiguration = systemProjectValidator.systemBuildConfiguration;

            // Referenced projects are built one at a time, in the order given by the validator,
            // each in the configuration resolved from the system configuration. References that do
            // not resolve are skipped.
            for (final SystemProjectSettings.ProjectConfiguration projectConfiguration : systemProjectValidator.getBuildOrder()) {
                IProject referencedProject = projectConfiguration.project;
                IConfiguration referencedConfiguration = projectConfiguration.resolveBuildConfiguration(
                        systemBuildConfiguration);

                if (referencedConfiguration == null) {
                    continue;
                }

                // Is the referenced project within the scope of the system project and its requested build?
                Set<IProject> applicationProjectScope = cmd.systemProjectScope.get(systemProject);
                // With no scope entry the system project was requested directly, so every
                // referenced project is built. Otherwise only the application projects that led to
                // this system project are built.
                if (applicationProjectScope != null && !applicationProjectScope.contains(referencedProject)) {
                    continue;
                }

                // Set the bindings required to rebuild this referenced project.
                projectConfiguration.applyBindings(systemBuildConfiguration);

                // Dynamically set the linker tool flag to generate XML link info file.
                if (ProjectCoreUtils.isOptiShareEnabledProject(systemProject)) {

                    // Extend (NOT override) tool flags for the linker tool.
                    ITool linkerTool = CTIProjectCoreUtils.getLinkerTool(referencedConfiguration.getToolChain());
                    if (linkerTool != null) {
                        // The GEN_XML_FUNC_HASH flag is added to the linker flags of the
                        // referenced project for this nested build only. The finally block below
                        // removes it again.
                        projectConfiguration.setAdditionalToolFlags("linkerID", //$NON-NLS-1$
                                new String[] { CTIProjectCoreUtils.getOptionByTag(linkerTool,
                                        "GEN_XML_FUNC_HASH").getCommand() }); //$NON-NLS-1$
                    }

                }

                try {
                    // Ask to rebuild the project configuration.
                    ProjectBuildCommand subCmd = new ProjectBuildCommand(referencedProject);
                    subCmd.buildType = cmd.buildType;
                    subCmd.configurationName = referencedConfiguration.getName();
                    // The nested command keeps the referenced project as given instead of
                    // redirecting it to this system project, so the recursion stops at one level.
                    subCmd.assumeSystemProjectBuilt = true;

                    // The nested build runs through the full pipeline again, including the
                    // refresh, its own hasErrors check and configuration switching, and shares
                    // this callback.
                    this.buildProjects(subCmd, callback);
                } finally {
                    // Un-set the tool flag used for OptiShare.
                    projectConfiguration.setAdditionalToolFlags("linkerID", //$NON-NLS-1$
                            null);
                    projectConfiguration.removeBindings();
                }
            }

        }

        /*
         * Process all OptiShare based system projects
         */
        if (!optiShareSystemConfigurationsToBuild.isEmpty()) {
            // Dispatch all the pre-build notification calls for the configurations that are being built as part of this
            // request.
            ProjectStateMonitor.INSTANCE.interceptBuildEvent(optiShareSystemConfigurationsToBuild, buildType,
                    progress.split(20));

            IBuildConfiguration[] allValidConfigurationsToBuild = optiShareSystemConfigurationsToBuild.toArray(
                    new IBuildConfiguration[0]);

            // Invoke the build.
            boolean buildReferencedProjects = shouldUseEclipseProjectReferences(optiShareSystemConfigurationsToBuild);

            // Configure the OptiShare based system projects so that only the OptiShare tool is run.
            for (final Map.Entry<IProject, SystemProjectValidator> e : validatedOptiShareSystemProjectsToValidators.entrySet()) {
                // Second OptiShare pass: pre- and post-build steps are off, and only the OptiShare
                // tool runs, with extra artifact dependencies and a secondary link command.
                IProject systemProject = e.getKey();
                SystemProjectValidator systemProjectValidator = e.getValue();
                IConfiguration systemBuildConfiguration = systemProjectValidator.systemBuildConfiguration;

                // Suppress the pre-build steps.
                SystemProjectSettings.suppressPreBuildSteps(systemProject, true);

                // Suppress the post-build steps.
                SystemProjectSettings.suppressPostBuildSteps(systemProject, true);

                // Define additional dependencies to tell the build system about.
                ITool optiShareTool = CTIProjectCoreUtils.getOptiShareTool(systemBuildConfiguration.getToolChain());
                SystemProjectSettings.setAdditionalBuildArtifactDependencies(systemProject,
                        OptiShareCommandLineGenerator.getAllDependencies(optiShareTool));

                SystemProjectSettings.setSecondaryTargetToolCommand(systemProject,
                        OptiShareCommandLineGenerator.generateSecondaryLinkCommand(optiShareTool));

                // Suppress all tools except for the OptiShare tool.
                Set<ITool> suppressedTools = new LinkedHashSet<ITool>();
                // Tools are compared by identity, so only the exact ITool instance returned for
                // OptiShare stays active.
                for (final ITool tool : systemBuildConfiguration.getToolChain().getTools()) {
                    if (tool != optiShareTool) {
                        suppressedTools.add(tool);
                    }
                }

                SystemProjectSettings.setSuppressedTools(systemProject, suppressedTools.toArray(new ITool[0]));
            }

            try {
                callback.handleEvent(EVENT__STARTING_BUILD, allValidConfigurationsToBuild);
                ResourcesPlugin.getWorkspace().build(allValidConfigurationsToBuild, buildType, buildReferencedProjects,
                        progress.split(70));
            } finally {
                // Un-configure the projects for OptiShare sequential linking.
                for (final Map.Entry<IProject, SystemProjectValidator> e : validatedOptiShareSystemProjectsToValidators.entrySet()) {
                    // Every override set above is reset to null, even when the build fails.
                    IProject systemProject = e.getKey();

                    SystemProjectSettings.suppressPreBuildSteps(systemProject, null);
                    SystemProjectSettings.suppressPostBuildSteps(systemProject, null);
                    SystemProjectSettings.setAdditionalBuildArtifactDependencies(systemProject, null);
                    SystemProjectSettings.setSecondaryTargetToolCommand(systemProject, null);
                    SystemProjectSettings.setSuppressedTools(systemProject, null);
                }
            }

            // Link the referenced projects against the OptiShare generated SSO binary.
            for (final Map.Entry<IProject, SystemProjectValidator> e : validatedOptiShareSystemProjectsToValidators.entrySet()) {
                // Third pass: each referenced project is relinked against the SSO binary. Unlike
                // the earlier nested builds, no scope filter applies here, so every resolved
                // project in the build order is relinked.
                SystemProjectValidator systemProjectValidator = e.getValue();
                IConfiguration systemBuildConfiguration = systemProjectValidator.systemBuildConfiguration;

                ITool optiShareTool = CTIProjectCoreUtils.getOptiShareTool(systemBuildConfiguration.getToolChain());
                IPath ssoBinaryFileLocation = OptiShareOutputNameProvider.getOutputSSOBinaryFileLocation(optiShareTool);
                // The value of this option becomes the build artifact override of each relinked
                // project.
                IOption optOptimizedOutputFile = CTIProjectCoreUtils.getOptionByTag(optiShareTool,
                        "OPTIMIZED_OUTPUT_FILE"); //$NON-NLS-1$
                IOption optOptimizedLinkInfoFile = CTIProjectCoreUtils.getOptionByTag(optiShareTool,
                        "OPTIMIZED_LINK_INFO_FILE"); //$NON-NLS-1$

                for (final SystemProjectSettings.ProjectConfiguration projectConfiguration : systemProjectValidator.getBuildOrder()) {
                    IProject referencedProject = projectConfiguration.project;
                    IConfiguration referencedConfiguration = projectConfiguration.resolveBuildConfiguration(
                            systemBuildConfiguration);

                    if (referencedConfiguration == null) {
                        continue;
                    }

                    // Set the bindings required to rebuild his referenced project configuration.
                    projectConfiguration.applyBindings(systemBuildConfiguration);

                    // Extend (NOT override) the needed project settings.

                    ITool linkerTool = CTIProjectCoreUtils.getLinkerTool(referencedConfiguration.getToolChain());
                    if (linkerTool != null) {
                        // Only projects with a linker tool get these overrides. A project without
                        // one is still rebuilt below with only the bindings applied.
                        projectConfiguration.suppressPreBuildSteps(true);
                        projectConfiguration.suppressPostBuildSteps(true);
                        projectConfiguration.setBuildArtifactOverride((String) optOptimizedOutputFile.getValue());
                        projectConfiguration.setAdditionalBuildArtifactDependencies(new IPath[] {
                                ssoBinaryFileLocation });
                        // The configured XML link info flag is suppressed so that line 728 can
                        // supply it again with the optimized file pattern. When the pattern is
                        // null or empty, no XML link info flag is passed.
                        projectConfiguration.setSuppressedToolFlags("linkerID", //$NON-NLS-1$
                                new String[] { ProjectCoreUtils.getXMLLinkInfoOption(linkerTool).getCommand() });

                        // A LinkedHashSet keeps the import flag first and drops an identical
                        // duplicate flag.
                        Set<String> additionalLinkerFlags = new LinkedHashSet<String>();

                        // Add the command to import the OptiShare generated SSO binary.
                        additionalLinkerFlags.add(CTIProjectCoreUtils.getOptionByTag(linkerTool,
                                "IMPORT_SSO").getCommand() //$NON-NLS-1$
                                + CTIProjectCoreUtils.quote(ssoBinaryFileLocation.toString()));

                        // Add the command to override location of the XML linking info file location.

                        String optimizedLinkInfoFilePattern = (String) optOptimizedLinkInfoFile.getValue();
                        if (optimizedLinkInfoFilePattern != null && !optimizedLinkInfoFilePattern.isEmpty()) {
                            additionalLinkerFlags.add(ProjectCoreUtils.getXMLLinkInfoOption(linkerTool).getCommand()
                                    + CTIProjectCoreUtils.quote(optimizedLinkInfoFilePattern));
                        }

                        projectConfiguration.setAdditionalToolFlags("linkerID", //$NON-NLS-1$
                                additionalLinkerFlags.toArray(new String[0]));

                        // Temporarily suppress all the tools except for the linker.

                        Set<ITool> suppressedTools = new LinkedHashSet<ITool>();
                        for (final ITool tool : referencedConfiguration.getToolChain().getTools()) {
                            if (tool != linkerTool) {
                                suppressedTools.add(tool);
                            }
                        }

                        // Only the linker runs, so the relink reuses the objects from the earlier
                        // build and only produces a new artifact.
                        projectConfiguration.setSuppressedTools(suppressedTools.toArray(new ITool[0]));
                    }

                    try {
                        // Ask to rebuild the project configuration.
                        ProjectBuildCommand subCmd = new ProjectBuildCommand(referencedProject);
                        subCmd.buildType = cmd.buildType;
                        subCmd.configurationName = referencedConfiguration.getName();
                        subCmd.assumeSystemProjectBuilt = true;

                        // This runs with the same build type as the request. For FULL, the nested
                        // command marks the configuration for rebuild again.
                        this.buildProjects(subCmd, callback);
                    } finally {
                        // Un-set the project settings

                        projectConfiguration.suppressPreBuildSteps(null);
                        // Every override set above is reset inside the finally block so that a
                        // failed relink does not leave the project configured for OptiShare.
                        projectConfiguration.suppressPostBuildSteps(null);
                        projectConfiguration.setBuildArtifactOverride(null);
                        projectConfiguration.setAdditionalBuildArtifactDependencies(null);
                        projectConfiguration.setSuppressedToolFlags("linkerID", null); //$NON-NLS-1$
                        projectConfiguration.setAdditionalToolFlags("linkerID", null); //$NON-NLS-1$
                        projectConfiguration.setSuppressedTools(null);
                        projectConfiguration.removeBindings();
                    }
                }
            }
        }

        // Execute the post-build steps.
        for (Iterator<Map.Entry<IProject, SystemProjectValidator>> iterator = validatedSystemProjectsToValidators.entrySet().iterator(); iterator.hasNext();) {
            // Post-build steps run last, after the nested and OptiShare builds, as the
            // "system-post-build" make target, and only when the system project defines some.
            Map.Entry<IProject, SystemProjectValidator> e = iterator.next();
            IProject systemProject = e.getKey();
            SystemProjectValidator systemProjectValidator = e.getValue();
            SystemProjectSettings systemProjectSettings = systemProjectValidator.systemProjectSettings;

            // If the system project has post build steps, build to run these post build steps.
            if (!systemProjectSettings.getPostBuildSteps().isEmpty()) {
                systemProject.build(buildType, CommonBuilder.BUILDER_ID, Collections.singletonMap(
                        IMakeBuilderInfo.BUILD_TARGET_INCREMENTAL, "system-post-build"), //$NON-NLS-1$   // Default post build make target name
                        null);
            }
        }
    }

    /**
     * Collects all the projects that would referenced from any of the projects present in the list. The list is
     * traversed in both a recursive and depth-first manner.
     *
     * <p>
     * It will assimilate the projects in the given collection.
     * </p>
     *
     * @param projects The collection of projects to consider. The references of non-accessible projects in the list
     *            are not followed. These are projects that are declared to exist, but are in an unusual state. For
     *            example, a project may have been deleted or closed.
     * @param out_allProjects The set of all projects found in project.
     */
    private void collectAllReachableProjects(Collection<IProject> projects, Set<IProject> out_allProjects)
        throws CoreException {
        for (IProject project : projects) {
            // Checking before adding stops the recursion on reference cycles and on projects
            // shared by several roots.
            if (out_allProjects.contains(project)) {
                continue;
            }

            // The result is in pre-order: each project comes before the projects it references.
            // Inaccessible projects are listed but their references are not followed.
            out_allProjects.add(project);

            // Only follow the references of accessible projects.
            if (project.isAccessible()) {
                this.collectAllReachableProjects(Arrays.asList(project.getReferencedProjects()), out_allProjects);
            }
        }
    }

    /**
     * Determines whether Eclipse should also build the projects referenced by the given build configurations.
     *
     * @param buildCfgs A non-null, potentially empty list of build configurations to build. This list shall be
     *            considered to be the desired build order for the set of desired builds.
     * @return Returns true if some configuration is reached more than once through the given configurations and their
     *         dependencies, false otherwise.
     */
    private static boolean shouldUseEclipseProjectReferences(List<IBuildConfiguration> buildCfgs) {
        // A HashSet drops configurations requested twice. Names that do not resolve to a CDT
        // configuration are left out of the check.
        Set<IConfiguration> cfgs = new HashSet<IConfiguration>();

        for (IBuildConfiguration buildCfg : buildCfgs) {
            IConfiguration cfg = CTIProjectCoreUtils.findBuildConfigurationByName(buildCfg.getName(),
                    buildCfg.getProject());
            if (cfg != null) {
                cfgs.add(cfg);
            }
        }

        // One map is shared across the whole recursion, so a configuration reached through two
        // different paths counts as reached twice. A reference cycle also returns true, which ends
        // the recursion.
        return haveConfigurationWithMultipleReferencingProjects(cfgs, new HashMap<IProject, Set<String>>());
    }

    /**
     * Determines whether some configuration is reached more than once through the configurations in the set and their
     * dependencies.
     *
     * @param cfgs The non-null set of configurations to inspect. It can be empty.
     * @param out_buildDependencies The data mapping of projects to the ids of the configurations already seen for the
     *            project. It is modified as a by product of filtering. A non-null value is expected.
     * @return Returns true if at least one configuration has been seen before, false otherwise.
     */
    private static boolean haveConfigurationWithMultipleReferencingProjects(Set<IConfiguration> cfgs,
            Map<IProject, Set<String>> out_buildDependencies) {
        // Drop the configurations that have already been seen.
        Set<IConfiguration> cfgs_filtered = filterConfigsToBuild(cfgs, out_buildDependencies);

        // The sizes differ only when some configuration was already recorded. For example, with
        // {A.Debug, B.Debug} where B.Debug depends on A.Debug, the recursive call for {A.Debug}
        // filters to an empty set, 0 != 1, so the result is true.
        if (cfgs_filtered.size() != cfgs.size()) {
            // At least one of the configurations is reached more than once.
            return true;
        }

        // For each of the configurations, check its referenced configurations.
        for (IConfiguration cfg : cfgs) {
            // A null result means the configuration has no dependencies to follow.
            Map<IProject, AConfigurationSettings.ConfigurationReference> cfgDependencies = CTIProjectCoreUtils.getDependencies(cfg);

            if (cfgDependencies != null) {
                // Yes, there are dependencies on some project.
                Set<IConfiguration> referencedCfgs = new HashSet<IConfiguration>();
                for (Map.Entry<IProject, AConfigurationSettings.ConfigurationReference> e : cfgDependencies.entrySet()) {
                    // References that cannot be resolved in the target project are ignored.
                    IConfiguration referencedCfg = e.getValue().resolve(e.getKey());

                    if (referencedCfg != null) {
                        referencedCfgs.add(referencedCfg);
                    }
                }

                // Check the referenced configurations recursively.
                if (haveConfigurationWithMultipleReferencingProjects(referencedCfgs, out_buildDependencies)) {
                    // The search stops at the first repeated configuration and does not check the
                    // rest.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Filters out the configurations that are already recorded in the given mapping and records the others.
     *
     * @param cfgs The non-null set of configurations to filter. It can be empty.
     * @param out_buildDependencies Maps each project to the ids of the configurations already seen for it. A non-null
     *            value is expected, but it can be empty when first given to this method.
     * @return The set of configurations not seen before, or an empty set if all of them were seen.
     */
    private static Set<IConfiguration> filterConfigsToBuild(Set<IConfiguration> cfgs,
            Map<IProject, Set<String>> out_buildDependencies) {
        Set<IConfiguration> cfgs_filtered = new HashSet<IConfiguration>();

        for (IConfiguration cfg : cfgs) {
            // Configurations are keyed by owning project and id, so two configurations with the
            // same id in different projects are not treated as the same.
            IProject project = cfg.getOwner().getProject();
            Set<String> set = out_buildDependencies.get(project);
            if (set == null) {
                out_buildDependencies.put(project, set = new HashSet<String>());
            }
            // Set.add returns false for an id already recorded, and that is what marks a
            // configuration as already seen.
            if (set.add(cfg.getId())) {
                // The configuration hasn't been seen before.
                cfgs_filtered.add(cfg);
            }
        }

        return cfgs_filtered;
    }
}
