package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.legacy.LegacyProjectImporter;
import com.ti.ccstudio.project.core.internal.legacy.LegacyProjectImporter.ImportException;
import com.ti.ccstudio.project.core.internal.legacy.PJTFileParser;
import com.ti.ccstudio.project.core.internal.services.ImportSpecParser;
import com.ti.ccstudio.project.core.internal.services.ImportSpecParser.ImportSpecDescriptor;
import com.ti.ccstudio.project.core.internal.services.ProjectSpecParser;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings.SystemProjectDescriptor;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.XTIPath;
import com.ti.common.project.core.internal.services.AProjectService;
import com.ti.common.project.core.internal.services.AProjectService.AServiceCommand;
import com.ti.common.project.core.internal.services.IServiceCommand;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate.FileData;
import com.ti.common.project.core.templates.IProjectTemplate.PathVariableData;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.projectconverter.UpdateManagedProjectManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.IOverwriteQuery;

/**
 * Basic service to import CCS projects
 */
public final class ProjectImporter extends AProjectService {

    /** Name of the project location variable. */
    public static final String VAR__PROJECT_LOC = "PROJECT_LOC";

    /** Name of the project root variable. */
    public static final String VAR__PROJECT_ROOT = "PROJECT_ROOT";

    /** Name of the variable pointing to the original location of a copied project. */
    public static final String VAR__ORIGINAL_PROJECT_ROOT = "ORIGINAL_PROJECT_ROOT";

    /**
     * Command to import a project.
     */
    public static class ProjectImportCommand extends AServiceCommand {

        /**
         * Location of the project to be imported. This is either the directory of an existing CCS
         * project (containing a '.project' file), a project spec file (i.e. '.projectspec'), or an
         * import spec file (i.e. '.importspec').
         */
        public final IPath location;

        /**
         * Whether to make an internal copy of the project.
         * 
         * If set, the project contents will be copied, and linked resources will be converted to
         * path variables.
         */
        public boolean copyIntoWorkspace;

        /**
         * Whether to make an external copy of the project.
         * 
         * If set to a directory location, the project contents will be copied and referenced
         * against the provided directory. The associated path variables always reference the
         * original project location.
         * 
         * If set, the workspace location of the project will be adjusted to the new location.
         */
        public IPath copyIntoExternalLocation;

        /**
         * Whether to automatically import referenced projects.
         */
        public boolean autoImportReferencedProjects;

        /**
         * If setting the "automatically import referenced projects" option is enabled, you may
         * specify an alternate project search location.
         */
        public IPath referencedProjectSearchDirectory;

        // /////////////////////////////////////////////////////////////////
        // Queried parameters
        // /////////////////////////////////////////////////////////////////

        /**
         * The defined path variables for the project.
         */
        private final Set<PathVariableData> pathVariables = new LinkedHashSet<>();

        /** The project description of the project at the provided location. */
        private IProjectDescription projectDescription;

        /** The project import specification for the project at the provided location. */
        private ImportSpecParser.ImportSpecDescriptor projectImportSpec;

        /**
         * Create a new project import command.
         * 
         * @param location
         *            The {@link IPath} to the location of the project to be imported. See
         *            {@link ProjectImportCommand#location}.
         */
        public ProjectImportCommand(IPath location) {
            this.location = location;
        }

        /**
         * Define a path variable to be inserted into the imported project.
         * 
         * @param name
         *            The name of the path variable.
         * @param value
         *            The value of the path variable.
         * @param isProjectScope
         *            Whether this variable should be defined at the project scope only (true) or at
         *            the global scope (false).
         */
        public void definePathVariable(String name, String value, boolean isProjectScope) {
            // Variables are applied in the order they were defined.
            pathVariables.add(new PathVariableData(name, value, isProjectScope));
        }

        /**
         * Validates the application state for this command to execute. See
         * {@link ProjectImporter#importProject(ProjectImportCommand, IServiceCallback, IProgressMonitor)}.
         * 
         * @param callback
         *            the {@link IServiceCallback} instance, used to notify state.
         * @return true if the command may execute or false otherwise.
         */
        private boolean validate(IServiceCallback callback) {

            try {
                IWorkspaceRoot wr = ResourcesPlugin.getWorkspace().getRoot();

                File projectDescriptionFile = location.append(IProjectDescription.DESCRIPTION_FILE_NAME).toFile();

                // Only a directory with a .project file passes. Spec files must already have been
                // dispatched by importProject.
                if (!projectDescriptionFile.isFile()) {
                    callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_notValidProject, location), 0);
                    return false;
                }

                // The project name comes from the .project file, not from the directory name.
                String projectName = getProjectDescription().getName();

                if (wr.getProject(projectName).exists()) {
                    callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_projectExists, projectName), 0);
                    return false;
                }

                // if an import spec file exists, default to copying and referencing projects
                File importspecFile = ImportSpecParser.findProjectImportSpecFile(location);
                // An import spec file overrides the caller's options: copy mode and auto-import
                // are switched on even if the caller cleared them.
                if (importspecFile != null) {
                    copyIntoWorkspace = true;
                    autoImportReferencedProjects = true;
                }

                // workspace copy mode:
                if (copyIntoWorkspace && getProjectDescription().getLocationURI() != null) {
                    // The workspace copy target is <workspace root>/<project name>, and any
                    // existing file or directory there blocks the import.
                    File projectFile = wr.getLocation().append(getProjectDescription().getName()).toFile();
                    if (projectFile.exists()) {
                        callback.handleError(
                                NLS.bind(ProjectCoreMessages.projectImporter_msg_fileExists, getProjectDescription().getName(), projectFile),
                                0);
                        return false;
                    }
                }
                // external copy mode:
                else if (copyIntoExternalLocation != null && getProjectDescription().getLocationURI() != null) {
                    // The external target itself must not exist yet; the copy creates it.
                    File projectFile = copyIntoExternalLocation.toFile();
                    if (projectFile.exists()) {
                        callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_fileExists,
                                copyIntoExternalLocation.lastSegment(), projectFile), 0);
                        return false;
                    }
                }

                // register the owner product
                ProductDiscoveryManager.INSTANCE.registerOwnerProduct(location);

                return true;

            } catch (Exception x) {
                // Any exception, including a .project that cannot be loaded, is reported with code
                // -1 and fails validation.
                callback.handleError(x.getLocalizedMessage(), -1, x);
            }

            return false;
        }

        /**
         * Returns the project description for the project at the provided location.
         * 
         * @return The {@link IProjectDescription} instance of the project at the provided location.
         *         Should the project have a base location URI, then the former value is not
         *         specified.
         * 
         * @throws CoreException
         *             Should there be problems accessing the project description.
         */
        private IProjectDescription getProjectDescription() throws CoreException {
            // The description is loaded once and cached. internalImportProject changes its
            // location, so later callers see the adjusted value.
            if (projectDescription == null) {
                projectDescription = ResourcesPlugin.getWorkspace().loadProjectDescription(location.append(IProjectDescription.DESCRIPTION_FILE_NAME));
            }
            return projectDescription;
        }

        /**
         * Returns the project import specification for the project at the provided location.
         * 
         * @return The {@link ImportSpecDescriptor} instance of the project at the provided
         *         location, or null if no valid project import spec file exists.
         */
        public ImportSpecDescriptor getProjectImportSpec() {
            // Only a successful parse is cached. With no spec file the search runs again on every
            // call and null is returned each time.
            if (projectImportSpec == null) {
                File importspecFile = ImportSpecParser.findProjectImportSpecFile(location);
                if (importspecFile != null) {
                    projectImportSpec = new ImportSpecParser(importspecFile).parse();
                }
            }
            return projectImportSpec;
        }
    }

    /**
     * Command to import a legacy code composer 3.x project.
     */
    public static class LegacyProjectImportCommand {

        /**
         * The location of the project file ("*.pjt") of the project to be imported.
         */
        public final IPath pjtFile;

        /**
         * The location of the common root. All file references will be substituted with this single
         * "${XXX}/path" reference, where "${XXX}" is a path variable name, pointing to the common
         * root location .
         */
        public Map<String, IPath> commonRoot;

        /**
         * Whether to make an internal copy of the project.
         * 
         * If set, the project contents will be copied, and linked resources will be converted to
         * path variables.
         */
        public boolean copyIntoWorkspace;

        /**
         * Indicates whether a convenience sub-directory should be created with the name of the
         * project. If set, places all project content and all content references into this
         * sub-directory.
         */
        public boolean createSubdirectory;

        /**
         * Indicates whether an existing conversion log (or location file, or other output) should
         * be overwritten if exists.
         */
        public boolean overwrite;

        /**
         * The defined path variables for the project.
         */
        private final Set<PathVariableData> pathVariables = new LinkedHashSet<>();

        /**
         * Create a new project import command.
         * 
         * @param pjtFile
         *            The {@link IPath} to the location of "*.pjt" file of the project to be
         *            imported. See {@link LegacyProjectImportCommand#pjtFile}.
         */
        public LegacyProjectImportCommand(IPath pjtFile) {
            this.pjtFile = pjtFile;
        }

        /**
         * Define a path variable to be inserted into the imported project.
         * 
         * @param name
         *            The name of the path variable.
         * @param value
         *            The value of the path variable.
         * @param isProjectScope
         *            Whether this variable should be defined at the project scope only (true) or at
         *            the global scope (false).
         */
        public void definePathVariable(String name, String value, boolean isProjectScope) {
            pathVariables.add(new PathVariableData(name, value, isProjectScope));
        }

        /**
         * Validates the application state for this command to execute. See
         * {@link ProjectImporter#importLegacyProject(LegacyProjectImportCommand, IServiceCallback)}.
         * 
         * @param callback
         *            the {@link IServiceCallback} instance, used to notify state.
         * @return true if the command may execute or false otherwise.
         */
        private boolean validate(IServiceCallback callback) {
            // Only the .pjt file is checked here; name clashes and copy targets are left to
            // LegacyProjectImporter.
            if (!PJTFileParser.isPJTFile(pjtFile.toFile())) {
                callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_fileNotPJT, pjtFile), 0);
                return false;
            }
            return true;
        }
    }

    /**
     * Path variable referencing the {@link #VAR__PROJECT_LOC}.
     */
    private static final String REF__PROJECT_LOC = CTIProjectCoreUtils.createMacroRef(VAR__PROJECT_LOC);

    /**
     * Path variable referencing the {@link #VAR__PROJECT_ROOT}.
     */
    private static final String REF__PROJECT_ROOT = CTIProjectCoreUtils.createMacroRef(VAR__PROJECT_ROOT);

    /**
     * Path variable referencing the {@link #VAR__ORIGINAL_PROJECT_ROOT}.
     */
    private static final String REF__ORIGINAL_PROJECT_ROOT = CTIProjectCoreUtils.createMacroRef(VAR__ORIGINAL_PROJECT_ROOT);

    /**
     * The singleton {@link ProjectImporter} instance.
     */
    public static final ProjectImporter INSTANCE = new ProjectImporter();

    /**
     * Private constructor.
     */
    private ProjectImporter() {
        // prevent instantiation
    }

    /**
     * Only ProjectImportCommand is accepted. LegacyProjectImportCommand is not a service command
     * and is run only through importLegacyProject.
     */
    @Override
    public Object run(IServiceCommand cmd, IServiceCallback callback, IProgressMonitor monitor) throws CoreException {
        // validate the type of the command
        Assert.isTrue(cmd instanceof ProjectImportCommand);
        return importProject((ProjectImportCommand) cmd, callback, monitor);
    }

    public IProject importProject(ProjectImportCommand cmd, IServiceCallback callback) throws CoreException {
        return importProject(cmd, callback, null);
    }

    /**
     * Import the CCS project at the provided location.
     * 
     * @param cmd
     *            The import project command.
     * @param callback
     *            The callback.
     * @param monitor
     *            The progress monitor.
     * @return The imported CCS project if successful, or null otherwise.
     * @throws CoreException
     *             If the project cannot be imported.
     */
    public synchronized IProject importProject(final ProjectImportCommand cmd, IServiceCallback callback, IProgressMonitor monitor) throws CoreException {
        // Null arguments are replaced so the rest of the method never needs null checks.
        if (callback == null) {
            callback = new NullCallback();
        }
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        // handle different project descriptor types
        if (ProjectSpecParser.PROJECTSPEC_FILE_EXTENSION.equals(cmd.location.getFileExtension())) {
            // A project spec is handed to ProjectCreator unchanged. The copy flags, auto-import
            // settings and path variables of this command are not passed on.
            return ProjectCreator.INSTANCE.createCCSProject(new ProjectCreator.CCSProjectCreationCommand(cmd.location.toFile()), callback, monitor);
        } else if ("importspec".equals(cmd.location.getFileExtension())) {

            // parse the import spec
            ImportSpecDescriptor isd = new ImportSpecParser(cmd.location.toFile()).parse();

            // Each project in the spec gets 10 ticks of the total work.
            monitor.beginTask(ProjectCoreMessages.projectImporter_task_importingProject, 10 * isd.projectLocations.size());
            IProject firstImportedProject = null;
            try {

                // import every project in the import spec
                for (Map.Entry<IPath, FileData.Action> e : isd.projectLocations.entrySet()) {
                    IPath projectLocation = e.getKey();
                    FileData.Action action = e.getValue();

                    // create a sub-command, copying the affected attributes
                    ProjectImportCommand subCmd = new ProjectImportCommand(projectLocation);
                    // Sub-imports inherit only the copy flag from each entry's action. Auto-import
                    // and the search directory stay unset unless that project's own import spec
                    // switches them on in validate.
                    subCmd.copyIntoWorkspace = (action == FileData.Action.COPY);

                    // import the referenced project
                    IProject importedProject = importProject(subCmd, callback, new SubProgressMonitor(monitor, 10));
                    // The first non-null result is kept, so an earlier entry that fails with null
                    // does not hide later successes.
                    if (firstImportedProject == null) {
                        firstImportedProject = importedProject;
                    }
                }

                return firstImportedProject;

            } finally {
                monitor.done();
            }
        }

        // ensure command is in valid state
        if (!cmd.validate(callback)) {
            return null;
        }

        final IServiceCallback importCallback = callback;

        List<IPath> referencedProjectLocations = findReferencedProjectLocations(cmd, callback);

        // 10 ticks cover the main project and 10 more each referenced project.
        monitor.beginTask(ProjectCoreMessages.projectImporter_task_importingProject, 10 + 10 * referencedProjectLocations.size());
        try {
            final ProjectImportCommand importCmd = cmd;
            final IProject[] projectHolder = new IProject[1];

            IWorkspace ws = ResourcesPlugin.getWorkspace();
            // The build rule plus AVOID_UPDATE keep builders and change notifications out while
            // the project is created and its path variables defined. Referenced projects are
            // imported afterwards, outside this runnable.
            ws.run(new IWorkspaceRunnable() {
                @Override
                public void run(IProgressMonitor monitor) throws CoreException {
                    projectHolder[0] = internalImportProject(importCmd, importCallback, monitor);

                    if (projectHolder[0] == null) {
                        return;
                    }

                    if (importCmd.pathVariables != null) {
                        definePathVariables(importCmd.pathVariables, projectHolder[0], importCallback);
                    }
                }
            }, ws.getRuleFactory().buildRule(), IWorkspace.AVOID_UPDATE, new SubProgressMonitor(monitor, 10));

            final IProject project = projectHolder[0];
            if (project != null) {
                // makePortable runs only after the workspace operation completes, and before
                // listeners hear about the new project.
                ProjectServiceUtils.makePortable(project);
                callback.handleNewProject(project, cmd.location.toString());

                // import referenced projects
                for (IPath referencedProjectLocation : referencedProjectLocations) {
                    ProjectImportCommand subCmd = new ProjectImportCommand(referencedProjectLocation);
                    // Referenced imports reuse the parent's options, so the search can cascade
                    // through further references.
                    subCmd.copyIntoWorkspace = cmd.copyIntoWorkspace;
                    subCmd.autoImportReferencedProjects = cmd.autoImportReferencedProjects;
                    subCmd.referencedProjectSearchDirectory = cmd.referencedProjectSearchDirectory;
                    try {
                        importProject(subCmd, callback, new SubProgressMonitor(monitor, 10));
                    } catch (CoreException e) {
                        callback.handleWarning(
                                NLS.bind(ProjectCoreMessages.projectImporter_msg_referencedProjectImportFailed, referencedProjectLocation, project.getName()),
                                0);
                    }
                }
            }

            return project;

        } finally {
            monitor.done();
        }
    }

    /**
     * Internal method performing the actual import of a project. This will be called by
     * {@link #importProject(ProjectImportCommand, IServiceCallback, IProgressMonitor)} as an action
     * configured to acquire the entire workspace in order to prevent unwanted builder jobs from
     * interfering with the import process.
     * 
     * @param cmd
     *            The import project command.
     * @param callback
     *            The callback.
     * @param monitor
     *            The progress monitor.
     * @return The imported CCS project if successful, or null otherwise.
     * @throws CoreException
     *             If the project cannot be imported.
     */
    private IProject internalImportProject(final ProjectImportCommand cmd, final IServiceCallback callback, IProgressMonitor monitor) throws CoreException {
        IProjectDescription pd = cmd.getProjectDescription();

        IWorkspace ws = ResourcesPlugin.getWorkspace();
        final IProject project = ws.getRoot().getProject(pd.getName());

        // if the user cancelled the read-only MBS conversion, the non-UI import
        // should be cancelled as well
        final boolean[] hasMBSConversionBeenCancelled = new boolean[1];

        // register a query object to prevent the MBS conversion from complaining if the metadata
        // files are read-only
        UpdateManagedProjectManager.setUpdateProjectQuery(new IOverwriteQuery() {
            @Override
            public String queryOverwrite(String pathString) {
                Set<IFile> metadataFiles = new LinkedHashSet<IFile>();
                for (String fileName : new String[] { IProjectDescription.DESCRIPTION_FILE_NAME, ".cproject" }) {
                    metadataFiles.add(project.getFile(fileName));
                }

                if (!CTIProjectCoreUtils.ensureFilesWritable(metadataFiles)) {
                    hasMBSConversionBeenCancelled[0] = true;
                    return IOverwriteQuery.CANCEL;
                }

                return IOverwriteQuery.YES;
            }
        });

        try {
            monitor.beginTask(NLS.bind(ProjectCoreMessages.projectImporter_task_creatingProject, pd.getName()), 10);

            // by default only project meta resources will be deleted if an error occurs during the
            // import process
            int projectContentDeletionFlag = IProject.NEVER_DELETE_PROJECT_CONTENT;

            // copied resources will be physically placed inside the workspace
            if (cmd.copyIntoWorkspace && pd.getLocationURI() != null) {
                // The whole source tree is copied with OVERWRITE and then made writable, so
                // read-only source files do not stay read-only in the copy.
                IFileStore sourceStore = EFS.getStore(pd.getLocationURI());
                IFileStore targetStore = EFS.getStore(ws.getRoot().getLocation().append(project.getName()).toFile().toURI());
                sourceStore.copy(targetStore, EFS.OVERWRITE, new SubProgressMonitor(monitor, 3));
                makeFilesWriteable(targetStore);

                // adjust the project location to null
                pd.setLocation(null);
                project.create(pd, new SubProgressMonitor(monitor, 2));

                // if an error occurs we must delete the project contents
                projectContentDeletionFlag = IProject.ALWAYS_DELETE_PROJECT_CONTENT;

                // for copied resources external to the workspace, we adjust the location...
            } else if (cmd.copyIntoExternalLocation != null && pd.getLocationURI() != null) {
                IFileStore sourceStore = EFS.getStore(pd.getLocationURI());
                IFileStore targetStore = EFS.getStore(cmd.copyIntoExternalLocation.toFile().toURI());
                sourceStore.copy(targetStore, EFS.OVERWRITE, new SubProgressMonitor(monitor, 3));
                makeFilesWriteable(targetStore);

                // adjust the project location to the new root location
                pd.setLocation(cmd.copyIntoExternalLocation);
                project.create(pd, new SubProgressMonitor(monitor, 2));

                // if an error occurs we must delete the project contents
                projectContentDeletionFlag = IProject.ALWAYS_DELETE_PROJECT_CONTENT;

                // otherwise, we create the project as is...
            } else {
                project.create(pd, new SubProgressMonitor(monitor, 5));
            }

            // If create left no project behind, null is returned without any error being reported
            // through the callback.
            if (!project.exists()) {
                return null;
            }

            // the rest of the configuration work requires the project to be opened
            project.open(new SubProgressMonitor(monitor, 2));

            // regenerate missing tool definitions
            Set<String> errors = BuildModelLoader.INSTANCE.preGenerateDynamicBuildDefinitions(project);
            // Any non-null result aborts the import, even an empty set. Each entry is reported and
            // the project is deleted using the current deletion flag.
            if (errors != null) {
                for (String error : errors) {
                    callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_toolDefinitionMissing, project.getName(), error), 0);
                }

                project.delete(projectContentDeletionFlag, null);

                return null;
            }
            // Progress across the branches adds up to 10: 5 for copy and create, 2 for open, then
            // 1 after each of three later stages.
            monitor.worked(1);

            // ensure the .cdtbuild file indicates a valid managed project
            try {
                IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
                if (buildInfo == null || !buildInfo.isValid() || !buildInfo.getManagedProject().isValid()) {
                    callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_projectInvalid, project.getName()), 0);
                    project.delete(projectContentDeletionFlag, null);
                    return null;
                }
            } catch (IllegalStateException iisx) {

                // An IllegalStateException is turned into a "metadata read-only" error, and the
                // project deleted, only when there is no workbench and the conversion query
                // cancelled. In every other case it propagates and the project is left in place.
                if (!PlatformUI.isWorkbenchRunning() && hasMBSConversionBeenCancelled[0]) {
                    callback.handleError(NLS.bind(ProjectCoreMessages.projectImporter_msg_metadataReadOnly, project.getName()), 0);
                    project.delete(projectContentDeletionFlag, null);
                    return null;
                } else {
                    throw iisx;
                }
            }

            // Import spec files are copied in before variables are processed, so the copied
            // content is visited as well.
            processProjectImportSpec(cmd, project, callback);
            monitor.worked(1);

            // perform migration of custom path variable definitions
            ProjectServiceUtils.migrateMacrosIniFile(project);

            processVariables(cmd, project);
            monitor.worked(1);

            ProjectCoreUtils.disableCodan(project);

            // if a copy was made into or outside of the workspace, store the origin file
            if (cmd.copyIntoWorkspace || cmd.copyIntoExternalLocation != null) {
                // The origin always records the command's source location, for either kind of
                // copy.
                CCSProjectSettings.setOrigin(project, cmd.location.toString(), true);

                // if this project was copied into the workspace and the import spec for the project
                // has been processed, *the project import spec file should be deleted*.
                if (projectContentDeletionFlag == IProject.ALWAYS_DELETE_PROJECT_CONTENT) {
                    IFile importspecFile = ImportSpecParser.findProjectImportSpecFile(project);
                    if (importspecFile != null) {
                        importspecFile.delete(true, null);
                    }
                }
            }

            // project should be fully created and configured at this point
            return project;

        } finally {

            // unregister the update project query
            UpdateManagedProjectManager.setUpdateProjectQuery(null);

            monitor.done();
        }
    }

    /**
     * Import a code composer 3.x legacy project.
     * 
     * @param cmd
     *            The command specifying location of the code composer 3.x project (.pjt file) to
     *            import as well as the import options
     * @param callback
     *            The {@link IServiceCallback} instance, used to notify individual command phases as
     *            well as completion of the overall command execution.
     * @return The newly available {@link IProject} or null if the import cannot be
     *         completed or if there were errors during the import.
     * @throws CoreException
     *             Should failures within the service occur. These may include failures of the
     *             underlying subsystems.
     */
    public synchronized IProject importLegacyProject(final LegacyProjectImportCommand cmd, IServiceCallback callback) throws CoreException {

        if (callback == null) {
            callback = new NullCallback();
        }

        if (!cmd.validate(callback)) {
            return null;
        }

        final IServiceCallback importCallback = callback;
        final LegacyProjectImportCommand importCmd = cmd;
        final IProject[] projectHolder = new IProject[1];

        IWorkspace ws = ResourcesPlugin.getWorkspace();
        ws.run(new IWorkspaceRunnable() {
            @Override
            public void run(IProgressMonitor monitor) throws CoreException {
                projectHolder[0] = internalImportLegacyProject(importCmd, importCallback);

                if (projectHolder[0] == null) {
                    return;
                }

                if (importCmd.pathVariables != null) {
                    definePathVariables(importCmd.pathVariables, projectHolder[0], importCallback);
                }
            }
        }, ws.getRuleFactory().buildRule(), IWorkspace.AVOID_UPDATE, null);

        return projectHolder[0];
    }

    /**
     * Internal method performing the actual import of a legacy code composer 3.x project. This will
     * be called by
     * {@link #importLegacyProject(LegacyProjectImportCommand, IServiceCallback)}
     * as an action configured to acquire the entire workspace in order to prevent unwanted builder
     * jobs from interfering with the import process.
     * 
     * @param cmd
     *            The command specifying location of the code composer 3.x project (.pjt file) to
     *            import as well as the import options
     * @param callback
     *            The {@link IServiceCallback} instance, used to notify individual command phases as
     *            well as completion of the overall command execution.
     * @return The newly available {@link IProject} or null if the import cannot be
     *         completed or if there were errors during the import.
     */
    private IProject internalImportLegacyProject(LegacyProjectImportCommand cmd, IServiceCallback callback) throws CoreException {
        String commonRootVarName = null;
        IPath commonRoot = null;
        // A common root is used only when exactly one entry is given; otherwise none is passed.
        if (cmd.commonRoot != null && cmd.commonRoot.size() == 1) {
            commonRootVarName = cmd.commonRoot.keySet().iterator().next();
            commonRoot = cmd.commonRoot.values().iterator().next();
        }

        LegacyProjectImporter importer = new LegacyProjectImporter(
                new File[] { cmd.pjtFile.toFile() }, null, commonRootVarName, commonRoot,
                cmd.copyIntoWorkspace, cmd.createSubdirectory, cmd.overwrite);

        boolean success = true;
        try {
            success = importer.run(null);
        } catch (ImportException ix) {
            // Import errors report their own message; anything else is logged and reported with a
            // generic message, and null is returned.
            callback.handleError(ix.getLocalizedMessage(), 0);
            return null;
        } catch(Exception x) {
            ProjectCorePlugin.log(x);
            callback.handleError(ProjectCoreMessages.projectImporter_msg_unexpectedError, 0);
            return null;
        }

        // A migration that ran with failures still returns the migrated project, only with a
        // warning pointing at the log.
        if (!success) {
            callback.handleWarning(NLS.bind(ProjectCoreMessages.projectImporter_msg_migrationFailed, "project.log"), 0);
        }

        return importer.getMigratedProject();
    }

    /**
     * Return the locations of projects that the specified project references. For each
     * referenced project that is not currently in the current workspace, a search is conducted in
     * the parent folder of the specified project, searching all the subfolders for the referenced
     * project description. Only the first match to a referenced project will be returned, resulting
     * in a collection of between 0 and N project locations, where N is the number of referenced
     * projects.
     * 
     * @param cmd
     *            The project import command
     * @param callback
     *            Callback to notify plug-in state
     * @return List of project locations
     * @throws CoreException
     *             When loading a project reference fails
     */
    private List<IPath> findReferencedProjectLocations(ProjectImportCommand cmd, IServiceCallback callback) throws CoreException {

        List<IPath> locations = new LinkedList<IPath>();

        if (cmd.autoImportReferencedProjects) {

            // scan for referenced project names in the importspec file
            Set<String> projectNamesToFind = new LinkedHashSet<String>();
            Map<String, File> referenceIndex = new LinkedHashMap<String, File>();

            ImportSpecDescriptor projectImportSpec = cmd.getProjectImportSpec();
            if (projectImportSpec != null) {

                // With an import spec, each location string serves as both the wanted name and its
                // index key, so no directory search is needed.
                for (IPath referencedProjectLocation : projectImportSpec.projectLocations.keySet()) {
                    projectNamesToFind.add(referencedProjectLocation.toString());

                    // resolve the project location directly
                    referenceIndex.put(referencedProjectLocation.toString(), referencedProjectLocation.toFile());
                }

            } else {

                // scan for project references in the .project file
                for (IProject referencedProject : cmd.getProjectDescription().getReferencedProjects()) {
                    // Only references missing from the workspace are searched for.
                    if (!referencedProject.exists()) {
                        projectNamesToFind.add(referencedProject.getName());
                    }
                }

                // scan for additional project names in the system file, if it exists
                URI projectLocationURI = cmd.getProjectDescription().getLocationURI();
                if (projectLocationURI == null) {
                    // typically if the import is a CCS project, then this URI will be null
                    projectLocationURI = cmd.location.toFile().toURI();
                }
                if (projectLocationURI != null) {
                    File systemProjectFile = SystemProjectSettings.findSystemFile(projectLocationURI);
                    if (systemProjectFile != null) {
                        SystemProjectDescriptor spd = SystemProjectSettings.quickParse(systemProjectFile);
                        if (spd != null) {
                            projectNamesToFind.addAll(spd.projectNames);
                        }
                    }
                }

                // locate reference projects
                File mainProjectDirectory = cmd.location.toFile();
                File rootSearchDirectory = mainProjectDirectory.getParentFile();
                // The alternate search root is used only if it is an existing directory other than
                // the project itself; otherwise the project's parent directory is searched.
                if (cmd.referencedProjectSearchDirectory != null
                        && cmd.referencedProjectSearchDirectory.toFile().isDirectory()
                        && !cmd.referencedProjectSearchDirectory.equals(cmd.location)) {
                    rootSearchDirectory = cmd.referencedProjectSearchDirectory.toFile();
                }

                // largely breadth-first search, limited to 20 levels below the root search directory
                List<File> searchDirectories = new LinkedList<File>(Arrays.asList(rootSearchDirectory));
                int originalDepth = Path.fromOSString(rootSearchDirectory.getAbsolutePath()).segmentCount();
                // Breadth-first walk: directories are taken from the head and children appended at
                // the tail. The walk stops once every wanted name has a match (referenceIndex as
                // large as projectNamesToFind) or the queue runs out. An unmatched name therefore
                // makes the walk cover the whole tree down to the depth limit.
                while (!searchDirectories.isEmpty() && referenceIndex.size() < projectNamesToFind.size()) {
                    File searchDirectory = searchDirectories.remove(0);
                    File[] children = searchDirectory.listFiles();
                    if (children == null) {
                        // directory cannot be read
                        continue;
                    }
                    for (File child : children) {

                        // first, check the current directory, then search the next directory level
                        if (child.equals(mainProjectDirectory) || !child.isDirectory()) {
                            continue;
                        }

                        File projectFile = new File(child, IProjectDescription.DESCRIPTION_FILE_NAME);
                        if (projectFile.isFile()) {
                            // A .project that fails to load is skipped quietly. Its directory is
                            // also not searched deeper, because the else-branch below is not
                            // taken.
                            try {
                                IProjectDescription projectDescription = ResourcesPlugin.getWorkspace()
                                        .loadProjectDescription(Path.fromOSString(projectFile.getAbsolutePath()));

                                if (projectNamesToFind.contains(projectDescription.getName())) {
                                    referenceIndex.put(projectDescription.getName(), child);
                                }
                            } catch (CoreException x) {
                                // ignore
                            }
                        } else if (Path.fromOSString(child.getAbsolutePath()).segmentCount() - originalDepth <= 20) {
                            searchDirectories.add(child);
                        }
                    }
                }
            }

            // Locations come back in the order names were collected. Names with no match, or whose
            // match is not a directory, only produce a warning.
            for (String referencedProjectName : projectNamesToFind) {
                File referencedProjectDirectory = referenceIndex.get(referencedProjectName);
                if (referencedProjectDirectory == null || !referencedProjectDirectory.isDirectory()) {
                    callback.handleWarning(NLS.bind(ProjectCoreMessages.projectImporter_msg_referencedProjectNotFound,
                                                    referencedProjectName, cmd.getProjectDescription().getName()), 0);
                } else {
                    locations.add(Path.fromOSString(referencedProjectDirectory.getAbsolutePath()));
                }
            }
        }

        return locations;
    }

    /**
     * For all {@link FileData} attributes in the import spec descriptor, perform the requested
     * action (copy).
     * 
     * @param cmd
     *            The project import command
     * @param project
     *            The newly formed project, where resources will be copied into
     * @param callback
     *            The callback
     * @throws CoreException
     *             Should any error occur
     */
    private void processProjectImportSpec(ProjectImportCommand cmd, IProject project, IServiceCallback callback)
                                                                                                                throws CoreException {
        ImportSpecDescriptor projectImportSpec = cmd.getProjectImportSpec();
        if (projectImportSpec == null) {
            return;
        }

        // process files by physically copying them into the new project
        addCopiedResources(projectImportSpec.filesToCopy, project, callback);
    }

    /**
     * Process a project to either remove linked resources (referencing files in their current
     * locations) or to replace project (and workspace) location references with variables
     * representing the original location of the project.
     * 
     * @param cmd
     *            The {@link ProjectImportCommand} instance.
     * @param project
     *            The {@link IProject} instance with the affected project.
     * @throws CoreException
     *             Should any error occur.
     */
    private static void processVariables(ProjectImportCommand cmd, final IProject project) throws CoreException {

        // Only copies need their references redirected to the original location.
        if (!cmd.copyIntoWorkspace && cmd.copyIntoExternalLocation == null) {
            // only copied projects reference the original location
            return;
        }

        final IPathVariableManager pathVars = project.getPathVariableManager();
        IUserVarSupplier buildVars = CCorePlugin.getUserVarSupplier();

        // If ORIGINAL_PROJECT_ROOT already has a value, no references at all are rewritten, so an
        // existing definition is never redirected to this import's source.
        if (pathVars.getURIValue(VAR__ORIGINAL_PROJECT_ROOT) != null) {
            // ORIGINAL_PROJECT_ROOT is already in use
            return;
        }

        final boolean[] needOriginalProjectRootVariable = new boolean[1];

        // substitute project location references with original project root references
        for (String name : pathVars.getPathVariableNames()) {
            URI uriValue = pathVars.getURIValue(name);
            if (uriValue != null) {
                // Path variable values are compared in their non-location form, which starts with
                // the reference form of a variable (REF__PROJECT_LOC). Example: REF__PROJECT_LOC +
                // "/../lib" becomes REF__ORIGINAL_PROJECT_ROOT + "/../lib".
                String pathValue = pathVars.convertToUserEditableFormat(
                                                                        Path.fromOSString(uriValue.getPath()).toOSString(), false);
                if (pathValue.startsWith(REF__PROJECT_LOC)) {
                    needOriginalProjectRootVariable[0] = true;
                    pathValue = REF__ORIGINAL_PROJECT_ROOT + pathValue.substring(REF__PROJECT_LOC.length());
                    pathValue = Path.fromOSString(pathVars.convertFromUserEditableFormat(pathValue,
                                                                                         false)).toString();
                    try {
                        // The rebuilt URI keeps only scheme, host, rewritten path and fragment;
                        // any port, user info or query of the old value is dropped. If the URI
                        // cannot be built, the error is logged and the variable keeps its old
                        // value.
                        pathVars.setURIValue(name, new URI(uriValue.getScheme(), uriValue.getHost(),
                                                           pathValue, uriValue.getFragment()));
                    } catch (URISyntaxException x) {
                        ProjectCorePlugin.log(x);
                    }
                }
            }
        }

        // visit all resources, first we process the encountered linked resources, and then we
        // process encountered folders

        project.accept(new IResourceProxyVisitor() {
            @Override
            public boolean visit(IResourceProxy proxy) throws CoreException {
                if (proxy.isLinked()) {
                    IResource resource = proxy.requestResource();
                    if (resource == null) {
                        return false;
                    }

                    URI locationURI = resource.getRawLocationURI();
                    if (locationURI == null) {
                        return false;
                    }

                    // Link locations use the location format, whose first segment is the bare
                    // variable name. That is why the test uses VAR__PROJECT_LOC here rather than
                    // REF__PROJECT_LOC. Example: PROJECT_LOC/../src becomes
                    // ORIGINAL_PROJECT_ROOT/../src.
                    String pathValue = pathVars.convertToUserEditableFormat(
                                                                            Path.fromOSString(locationURI.getPath()).toOSString(), true);
                    if (pathValue.startsWith(VAR__PROJECT_LOC)) {
                        needOriginalProjectRootVariable[0] = true;
                        pathValue = VAR__ORIGINAL_PROJECT_ROOT + pathValue.substring(VAR__PROJECT_LOC.length());
                        pathValue = Path.fromOSString(pathVars.convertFromUserEditableFormat(pathValue,
                                                                                             true)).toString();

                        try {
                            URI adjustedURI = new URI(locationURI.getScheme(), locationURI.getHost(),
                                                      pathValue, locationURI.getFragment());

                            // The link is recreated in place with REPLACE. ALLOW_MISSING_LOCAL
                            // lets it be created even when the new target does not exist on disk.
                            // Resources that are neither files nor folders are left unchanged.
                            if (resource.getType() == IResource.FILE) {
                                ((IFile) resource).createLink(adjustedURI, IResource.REPLACE
                                                              | IResource.ALLOW_MISSING_LOCAL, null);
                            } else if (resource.getType() == IResource.FOLDER) {
                                ((IFolder) resource).createLink(adjustedURI, IResource.REPLACE
                                                                             | IResource.ALLOW_MISSING_LOCAL, null);
                            }
                        } catch (URISyntaxException x) {
                            ProjectCorePlugin.log(x);
                        }
                    }

                    // Linked resources are never descended into, so content behind a linked folder
                    // is not rewritten.
                    return false;
                }

                // Only the project and folders are descended into; returning false for a file ends
                // the visit at that file.
                return proxy.getType() == IResource.PROJECT || proxy.getType() == IResource.FOLDER;
            }
        }, IResource.DEPTH_INFINITE, 16);

        // perform build macro substitution
        ICProjectDescription pd = CoreModel.getDefault().getProjectDescription(project);
        for (ICConfigurationDescription cd : pd.getConfigurations()) {

            // process path variables defined on a project-level
            for (ICdtVariable var : buildVars.getMacros(cd)) {
                // Project-level build macros are rewritten for each configuration in turn.
                String pathValue = var.getStringValue();
                String[] out_pathValue = new String[1];
                if (processBuildVariableValue(pathValue, out_pathValue)) {
                    needOriginalProjectRootVariable[0] = true;
                    buildVars.createMacro(var.getName(), var.getValueType(), out_pathValue[0], cd);
                }
            }

            // process path variables defined in the tool values
            IConfiguration c = ManagedBuildManager.getConfigurationForDescription(cd);
            if (c != null) {
                for (ITool tool : c.getTools()) {
                    if (processBuildVariables(tool)) {
                        needOriginalProjectRootVariable[0] = true;
                    }
                }

                for (IResourceConfiguration rc : c.getResourceConfigurations()) {
                    for (ITool tool : rc.getTools()) {
                        if (processBuildVariables(tool)) {
                            needOriginalProjectRootVariable[0] = true;
                        }
                    }
                }
            }
        }
        

        // if the source project root variable has been used and encountered, set the
        // "ORIGINAL_PROJECT_ROOT" variable
        if (needOriginalProjectRootVariable[0]) {
            pathVars.setURIValue(VAR__ORIGINAL_PROJECT_ROOT, CTIProjectCoreUtils.asURI(cmd.location));
        }

        // persist project properties
        CoreModel.getDefault().setProjectDescription(project, pd);
    }

    /**
     * Iterate over all {@link IOption} elements in the provided tool, and determine if any of them
     * represent path values referencing content in the original project, but referenced using
     * variables set to the temporary project location. Should such options be encountered, then the
     * reference is adjusted to target the new ORIGINAL_PROJECT_ROOT variable.
     * 
     * @param tool
     *            The {@link ITool} instance.
     * @return True if any path option has been modified or false otherwise.
     * @throws CoreException
     *             Should any error occur.
     */
    private static boolean processBuildVariables(ITool tool) throws CoreException {
        boolean changesMade = false;
        for (IOption option : tool.getOptions()) {
            // Only options held by this tool itself, and browsable as a directory or file, are
            // treated as paths. Options reached through other holders are skipped.
            if (option.getOptionHolder() == tool
                && (option.getBrowseType() == IOption.BROWSE_DIR || option.getBrowseType() == IOption.BROWSE_FILE)) {

                try {
                    if (option.getBasicValueType() == IOption.STRING) {
                        // The value is unquoted before processing. A rewritten value is therefore
                        // stored without its surrounding quotes.
                        String pathValue = CTIProjectCoreUtils.unquote(option.getStringValue());
                        String[] out_pathValue = new String[1];
                        if (processBuildVariableValue(pathValue, out_pathValue)) {
                            changesMade = true;
                            CTIProjectCoreUtils.setBuildOption(tool, option, out_pathValue[0]);
                        }

                    } else if (option.getBasicValueType() == IOption.STRING_LIST) {
                        String[] listValue = option.getBasicStringListValue();
                        if (listValue != null) {
                            boolean listChangesMade = false;
                            for (int i = 0; i < listValue.length; i++) {
                                String pathValue = CTIProjectCoreUtils.unquote(listValue[i]);
                                String[] out_pathValue = new String[1];
                                if (processBuildVariableValue(pathValue, out_pathValue)) {
                                    // Only entries that match are replaced. The option is written
                                    // back once, and only if at least one entry changed.
                                    listChangesMade = true;
                                    listValue[i] = out_pathValue[0];
                                }
                            }

                            if (listChangesMade) {
                                changesMade = true;
                                CTIProjectCoreUtils.setBuildOption(tool, option, listValue);
                            }
                        }
                    }
                } catch (BuildException x) {
                    // ignore
                }
            }
        }

        return changesMade;
    }

    /**
     * Process the given tool option value and determine whether it is a relative path leading
     * outside the project, either directly or via the PROJECT_ROOT or PROJECT_LOC variable.
     * 
     * @param pathValue
     *            The tool option value.
     * @param out_pathValue
     *            The first element of this array will hold the modified value on output, if
     *            modification occurred.
     * @return True if the path value has been rewritten to reference ORIGINAL_PROJECT_ROOT.
     */
    private static boolean processBuildVariableValue(String pathValue, String[] out_pathValue) {
        if (pathValue == null) {
            return false;
        }

        IPath path = XTIPath.fromOSString(CTIProjectCoreUtils.unquote(pathValue));
        if (path.isEmpty()) {
            return false;
        }

        boolean changesMade = false;
        // A value is rewritten only if it starts with "..", or if its first segment is the
        // PROJECT_ROOT or PROJECT_LOC reference and its second is "..". Absolute paths and paths
        // that stay inside the project are left alone.
        if (path.segment(0).equals("..")
            || (path.segmentCount() > 1 && path.segment(1).equals("..")
                && (path.segment(0).equals(REF__PROJECT_ROOT) || path.segment(0).equals(
                                                                                       REF__PROJECT_LOC)))) {
            changesMade = true;

            if (path.segment(0).equals("..")) {
                // A bare relative path is made relative to the original root. Example: "../inc"
                // becomes REF__ORIGINAL_PROJECT_ROOT + "/../inc".
                pathValue = REF__ORIGINAL_PROJECT_ROOT + '/' + pathValue;
            } else if (path.segment(0).equals(REF__PROJECT_ROOT)) {
                // Only the leading reference is swapped and the remainder is kept. Example:
                // REF__PROJECT_ROOT + "/../inc" becomes REF__ORIGINAL_PROJECT_ROOT + "/../inc".
                pathValue = REF__ORIGINAL_PROJECT_ROOT + pathValue.substring(REF__PROJECT_ROOT.length());
            } else if (path.segment(0).equals(REF__PROJECT_LOC)) {
                pathValue = REF__ORIGINAL_PROJECT_ROOT + pathValue.substring(REF__PROJECT_LOC.length());
            }

            // The output slot is written only when the result is true, so callers must not read it
            // on false.
            out_pathValue[0] = pathValue;
        }

        return changesMade;
    }
}
