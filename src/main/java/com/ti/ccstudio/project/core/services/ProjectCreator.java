/*
 * Builds Eclipse CDT projects in the workspace from a mutable command object: managed-build CCS
 * projects through CCSProjectCreationCommand, and plain make projects through the deprecated
 * StandardMakeProjectCreationCommand. A caller fills a command with a name or a project
 * specification, a device, build settings and files or variables to add.
 * CCSProjectCreationCommand.validate then fills unset attributes from the device and the installed
 * code generation tools. A specification-based command instead spawns one child command per
 * project to create. createCCSProject validates, then creates the project, its build
 * configurations, the ProjectModifier changes, copied and linked files and variables in one
 * workspace operation, and finally refreshes the project and fires the new-project event.
 * composeProjectName and composeUniqueProjectName turn device or title text into project names.
 */
package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.devicemodel.ACPUProperties;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.core.internal.services.ProjectSpecParser;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationUtils;
import com.ti.common.core.CommonCoreConstants;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.core.XTIPath;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.services.AProjectCreationService;
import com.ti.common.project.core.internal.services.AProjectService.NullCallback;
import com.ti.common.project.core.internal.services.IProjectCreationCommand;
import com.ti.common.project.core.internal.services.IServiceCommand;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection.IProjectTemplateCollectionVisitor;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.templates.IProjectTemplate.BuildVariableData;
import com.ti.common.project.core.templates.IProjectTemplate.EnvVariableData;
import com.ti.common.project.core.templates.IProjectTemplate.FileData;
import com.ti.common.project.core.templates.IProjectTemplate.FileData.Action;
import com.ti.common.project.core.templates.IProjectTemplate.PathVariableData;
import com.ti.common.project.core.templates.ProjectTemplateGroup;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.ICDescriptor;
import org.eclipse.cdt.core.ICDescriptorOperation;
import org.eclipse.cdt.make.core.IMakeBuilderInfo;
import org.eclipse.cdt.make.core.MakeBuilder;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.make.core.MakeProjectNature;
import org.eclipse.cdt.make.core.scannerconfig.ScannerConfigNature;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.core.ManagedBuilderCorePlugin;
import org.eclipse.cdt.managedbuilder.core.ManagedCProjectNature;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * <p>
 * Services for creating CCS projects.
 * </p>
 * <p>
 * This class handles the creation of project resources, spawning of sub-projects, settings of build options and other
 * built-in services.
 * </p>
 * 
 * @see IServiceCommand
 * 
 */
public final class ProjectCreator extends AProjectCreationService
{
    /** Singleton instance. */
    public static final ProjectCreator INSTANCE = new ProjectCreator();

    /** Hide the constructor. */
    private ProjectCreator()
    {
    }

    /**
     * Event type: CCS project creation is in progress.
     */
    public static final int EVENT__CREATING_PROJECT = 100;

    /** Format of the managed build project type id; {0} is the ISA family id. */
    private static final String FMT__PROJECT_TYPE = "com.ti.ccstudio.buildDefinitions.{0}.ProjectType"; //$NON-NLS-1$

    /**
     * Mutable description of one CCS project to create, or of a group of projects when it wraps a
     * project specification. Callers set public fields and call the define, copy and link methods
     * before handing it to ProjectCreator. validate rewrites several inherited fields (device,
     * toolVersion, outputType and others) with defaults, so a command is not left as the caller
     * built it; newUnvalidatedClone hands back copies of the state from before the first
     * validation.
     */
    public static class CCSProjectCreationCommand
            extends ProjectModifier.CCSProjectModificationCommand
            implements IProjectCreationCommand
    {
        // -- Flag Values --

        /** Flag: Prompt the user before creating the project, using wizard UI if possible. */
        public static final int FLAG__LAUNCH_WIZARD = 0x01;

        /** Flag: Do not allow the user to change the project's name in the project creation wizard. */
        public static final int FLAG__DISALLOW_NAME_EDIT = 0x02;

        /** Flag: Do not allow the user to change the project type in the project creation wizard. */
        public static final int FLAG__DISALLOW_TYPE_EDIT = 0x04;

        /** Flag: Do not allow the user to change the device in the project creation wizard. */
        public static final int FLAG__DISALLOW_DEVICE_EDIT = 0x08;

        /** Flag: Do not allow the user to change the project's location in the project creation wizard. */
        public static final int FLAG__DISALLOW_LOCATION_EDIT = 0x10;

        /** Flag: Do not allow the user to change the selected template in the project creation wizard. */
        public static final int FLAG__DISALLOW_TEMPLATE_CHANGE = 0x20;

        // -- Members --

        public final List<CCSProjectCreationCommand> subCommands;

        // Identity

        public String name;

        /**
         * When true, validate replaces name with composeUniqueProjectName(name, device), so the
         * device name (and for heterogeneous-CPU devices the ISA name) is appended.
         */
        public boolean autoAppendDeviceName;

        /**
         * When non-null, validate parses this file into child commands rather than checking a
         * device, and createCCSProject creates the children instead of a project for this command.
         */
        public File projectSpec;

        /**
         * Custom project directory; when null the project goes to the workspace root location plus
         * the project name, both for the existing-file check in validate and for creation.
         */
        public IPath location;

        // Build Settings

        public Set<String> configurationNames;

        /**
         * Name of the build configuration to make default after creation; matched by
         * CTIProjectCoreUtils.findBuildConfigurationByName and ignored when no configuration
         * matches.
         */
        public String defaultConfigurationName;

        /**
         * Applied to every build configuration when non-null; null keeps whatever the base
         * configuration defines.
         */
        public String artifactName;

        /**
         * Applied to every build configuration when non-null, like artifactName.
         */
        public String artifactExtension;

        /**
         * Set as the output prefix of each configuration's target tool's primary output;
         * configurations without a target tool are skipped.
         */
        public String outputPrefix;

        /**
         * When false, managed makefile generation is turned off in every configuration and
         * buildLocation, if set, becomes the builder's build path.
         */
        public boolean autoGenerateMakefiles = true;

        /**
         * Relative paths not starting with "${" are rewritten by validate to sit under the
         * PROJECT_ROOT macro reference.
         */
        public IPath buildLocation;

        /**
         * Replaces the builder command of every configuration when non-null.
         */
        public String buildCommand;

        /**
         * Joined into one argument string, each flag followed by a space, for every
         * configuration's builder.
         */
        public Set<String> buildCommandFlags;

        /**
         * Stored as both the auto and the incremental make target attribute of each builder.
         */
        public String buildTarget;

        /**
         * Stored as the clean make target attribute of each builder.
         */
        public String cleanTarget;

        // Other Settings

        public int wizardFlags;

        /**
         * Passed to the project initializer through getInitializerData.
         */
        public Set<Device> deviceRange;

        /**
         * Recorded as the project's origin setting and passed to handleNewProject when creation
         * finishes.
         */
        public String origin;

        /**
         * When true and a project with this name already exists, JIT validation succeeds early and
         * createCCSProject returns the existing project.
         */
        public boolean ignoreIfExists;

        /**
         * Set by the specification constructors when the caller supplies a device, marking that it
         * should win over the device named in the specification.
         */
        public boolean overrideProjectspecDevice;

        // Transient Variables

        private CCSProjectCreationCommand unvalidatedClone;

        /**
         * Managed build project type chosen by validate from the device's ISA family; used when
         * the managed project is created.
         */
        private IProjectType projectType;

        /**
         * Status collecting validation results; taken from a CommonServiceCallback's context
         * status on first validation, otherwise a fresh MultiStatus, and later put back into the
         * callback's context during creation.
         */
        private MultiStatus status;

        /**
         * Insertion-ordered sets for path, build and environment variables, so defining an equal
         * entry twice keeps one copy and definition order is kept.
         */
        private final Set<PathVariableData> pathVariables = new LinkedHashSet<IProjectTemplate.PathVariableData>();

        private final Set<BuildVariableData> buildVariables = new LinkedHashSet<IProjectTemplate.BuildVariableData>();

        private final Set<EnvVariableData> envVariables = new LinkedHashSet<IProjectTemplate.EnvVariableData>();

        /**
         * Files copied into the project after creation; validate marks every entry to overwrite
         * existing files.
         */
        private final List<FileData> filesToCopy = new LinkedList<IProjectTemplate.FileData>();

        /**
         * Files linked into the project after creation, in the order they were added.
         */
        private final List<FileData> filesToLink = new LinkedList<IProjectTemplate.FileData>();

        /**
         * Ids of slave project directives, passed to the initializer through getInitializerData.
         */
        private final Set<String> slaveProjectsToCreate = new LinkedHashSet<String>();

        // -- Constructors --

        public CCSProjectCreationCommand(String name, Device device)
        {
            // The project handle is looked up by name before the null assertion below runs, so a
            // null name is passed to the workspace first.
            super(ResourcesPlugin.getWorkspace().getRoot().getProject(name),
                    device);

            Assert.isNotNull(name);

            this.name = name;

            subCommands = new LinkedList<CCSProjectCreationCommand>();
        }

        /**
         * Name and device come from a quick parse of the specification.
         */
        public CCSProjectCreationCommand(File projectSpec)
        {
            this(projectSpec, null);
        }

        public CCSProjectCreationCommand(File projectSpec, Device device)
        {
            this(projectSpec, null, device);
        }

        /**
         * Any null name or device is filled from a quick parse of the specification; if the parse
         * returns null they stay null and validate reports the problem later.
         */
        public CCSProjectCreationCommand(File projectSpec, String projectName,
                Device device)
        {
            super(device);

            Assert.isNotNull(projectSpec);

            // An explicitly passed device marks that the specification's own device should be
            // overridden.
            if (device != null)
            {
                overrideProjectspecDevice = true;
            }

            // The quick parse runs only when something is missing, so passing both name and device
            // avoids reading the file here.
            if (projectName == null || device == null)
            {
                ProjectSpecParser.ProjectSpecDescriptor psd =
                                          new ProjectSpecParser(projectSpec).quickParse();
                if (psd != null)
                {
                    if (projectName == null)
                    {
                        projectName = psd.projectName;
                    }
                    if (device == null)
                    {
                        device = Device.getInstance(psd.deviceId);
                    }
                }
            }

            // The fields are assigned after super(device), which received the device as passed, so
            // the device looked up from the specification is only placed into the field here.
            this.projectSpec = projectSpec;
            this.name = projectName;
            this.device = device;

            subCommands = new LinkedList<CCSProjectCreationCommand>();
        }

        /**
         * Builds a child command for one project of a project specification and registers it with
         * its parent; the parent's accumulated variables, files and slave directives are copied in
         * so each child starts from the parent's definitions.
         */
        protected CCSProjectCreationCommand(String name, Device device,
                CCSProjectCreationCommand overridingCommand, boolean isPrimaryProject)
        {
            this(name, device);

            this.overridingCommand = overridingCommand;
            // The primary project is inserted at the front, so createCCSProject creates it first
            // and returns it as the resulting project.
            if (isPrimaryProject)
            {
                overridingCommand.subCommands.add(0, this);
            }
            else
            {
                overridingCommand.subCommands.add(this);
            }

            // Copies are taken at construction time; entries the parent receives afterwards are
            // merged again only for path, build and environment variables, during validate.
            pathVariables.addAll(overridingCommand.pathVariables);
            buildVariables.addAll(overridingCommand.buildVariables);
            envVariables.addAll(overridingCommand.envVariables);
            filesToCopy.addAll(overridingCommand.filesToCopy);
            filesToLink.addAll(overridingCommand.filesToLink);

            slaveProjectsToCreate.addAll(overridingCommand.slaveProjectsToCreate);
        }

        public String getName()
        {
            return name;
        }

        public IProjectType getProjectType()
        {
            return projectType;
        }

        public void setLocation(IPath location)
        {
            this.location = location;
        }

        public IPath getLocation()
        {
            return location;
        }

        /**
         * Sets or clears only the FLAG__LAUNCH_WIZARD bit, leaving the other wizard flags as they
         * were; for example flags 0x06 with true become 0x07, and 0x07 with false become 0x06.
         */
        public void setLaunchWizard(boolean value)
        {
            if (value)
            {
                wizardFlags |= FLAG__LAUNCH_WIZARD;
            }
            else
            {
                wizardFlags &= ~FLAG__LAUNCH_WIZARD;
            }
        }

        public boolean getLaunchWizard()
        {
            if ((wizardFlags & FLAG__LAUNCH_WIZARD) != 0)
            {
                return true;
            }
            return false;
        }

        // -- Project Settings --

        public boolean isOverridingCommand()
        {
            // True once at least one child command has been registered, which happens when a
            // project specification is parsed into sub-projects.
            return !subCommands.isEmpty();
        }

        /**
         * Collects this command's own copy entries, then the template's files whose action is
         * COPY, then each child's result recursively, in that order; it is a list, so the same
         * file can appear more than once.
         */
        public List<FileData> getFilesToCopy()
        {
            List<FileData> filesToCopy = new LinkedList<FileData>();
            if (this.filesToCopy != null)
            {
                filesToCopy.addAll(this.filesToCopy);
            }
            if (template != null)
            {
                for (FileData fd : template.getFiles())
                {
                    if (fd.action == Action.COPY)
                    {
                        filesToCopy.add(fd);
                    }
                }
            }
            for (CCSProjectCreationCommand subCmd : subCommands)
            {
                filesToCopy.addAll(subCmd.getFilesToCopy());
            }
            return filesToCopy;
        }

        /**
         * Gathers entries flagged openOnCreation whose target resource is an IFile, from copied
         * files, linked files, template files and then children recursively; the linked set drops
         * repeats while keeping first-seen order.
         */
        public Set<IFile> getFilesToOpen()
        {
            Set<IFile> filesToOpen = new LinkedHashSet<IFile>();
            if (filesToCopy != null)
            {
                for (FileData fd : filesToCopy)
                {
                    if (fd.openOnCreation && fd.targetResource instanceof IFile)
                    {
                        filesToOpen.add((IFile) fd.targetResource);
                    }
                }
            }
            if (filesToLink != null)
            {
                for (FileData fd : filesToLink)
                {
                    if (fd.openOnCreation && fd.targetResource instanceof IFile)
                    {
                        filesToOpen.add((IFile) fd.targetResource);
                    }
                }
            }
            if (template != null)
            {
                for (FileData fd : template.getFiles())
                {
                    if (fd.openOnCreation && fd.targetResource instanceof IFile)
                    {
                        filesToOpen.add((IFile) fd.targetResource);
                    }
                }
            }
            for (CCSProjectCreationCommand subCmd : subCommands)
            {
                filesToOpen.addAll(subCmd.getFilesToOpen());
            }
            return filesToOpen;
        }

        public void definePathVariable(String name, String value,
                boolean isProjectScope)
        {
            pathVariables.add(new PathVariableData(name, value, isProjectScope));
        }

        public void defineBuildVariable(String name, String value, int type,
                int contextType, Set<String> applicableConfigurations)
        {
            buildVariables.add(new BuildVariableData(name, value, type,
                    contextType, applicableConfigurations));
        }

        /**
         * Same effect as defineBuildVariable.
         */
        @Deprecated
        public void defineBuildMacro(String name, String value, int type,
                int contextType, Set<String> applicableConfigurations)
        {
            buildVariables.add(new BuildVariableData(name, value, type,
                    contextType, applicableConfigurations));
        }

        public void defineEnvVariable(String name, String value, String scope)
        {
            envVariables.add(new EnvVariableData(name, value, scope));
        }

        /**
         * Passes a null target name, so the target name is left to FileData.
         */
        public void copyFile(URI location, IPath targetDirectory,
                Set<String> applicableConfigurations)
        {
            copyFile(location, targetDirectory, null, applicableConfigurations);
        }

        public void copyFile(URI location, IPath targetDirectory,
                String targetName, Set<String> applicableConfigurations)
        {
            filesToCopy.add(new FileData(location, targetDirectory, targetName,
                    Action.COPY, applicableConfigurations));
        }

        /**
         * Like the other linkFile overloads, but also records whether virtual folders may be
         * created for the target directory.
         */
        public void linkFile(URI location, IPath targetDirectory,
                boolean createVirtualFolders,
                Set<String> applicableConfigurations)
        {
            linkFile(location, targetDirectory, null, createVirtualFolders,
                    applicableConfigurations);
        }

        public void linkFile(URI location, IPath targetDirectory,
                String targetName, boolean createVirtualFolders,
                Set<String> applicableConfigurations)
        {
            FileData fd = new FileData(location, targetDirectory, targetName,
                    Action.LINK, applicableConfigurations);
            fd.createVirtualFolders = createVirtualFolders;
            filesToLink.add(fd);
        }

        public void linkFile(URI location, IPath targetDirectory,
                Set<String> applicableConfigurations)
        {
            linkFile(location, targetDirectory, null, applicableConfigurations);
        }

        public void linkFile(URI location, IPath targetDirectory,
                String targetName, Set<String> applicableConfigurations)
        {
            filesToLink.add(new FileData(location, targetDirectory, targetName,
                    Action.LINK, applicableConfigurations));
        }

        /**
         * Only the directive's id is kept; a second directive with the same id is ignored by the
         * set.
         */
        public void createSlaveProject(ACPUProperties.SlaveProjectDirective directive)
        {
            slaveProjectsToCreate.add(directive.id);
        }

        // -- Overrides --

        @Override
        public boolean validate(IServiceCallback callback)
        {
            // In JIT mode a stored result is returned at once; createCCSProject stores each
            // child's result before recursing, so a child validated once is not validated again.
            if (inJITValidationMode && jitValidationResult != null)
            {
                return jitValidationResult;
            }

            // The snapshot is taken on the first call, before any of the defaulting below changes
            // fields, so newUnvalidatedClone can rebuild the caller's original settings.
            if (unvalidatedClone == null)
            {
                unvalidatedClone = newClone();
            }

            // A null callback is replaced so errors can still be counted and hasErrors checked.
            if (callback == null)
            {
                callback = new CommonServiceCallback();
            }

            // The status and the creation event are set up only on the first validation of this
            // command.
            if (status == null)
            {
                // A specification-based command fires no creating-project event; its children do,
                // as each is validated.
                if (projectSpec == null)
                {
                    callback.handleEvent(EVENT__CREATING_PROJECT, name);
                }

                if (callback instanceof CommonServiceCallback)
                {
                    status =
                            ((CommonServiceCallback) callback).getContextStatus();
                }
                else
                {
                    status = new MultiStatus("com.ti.ccstudio.project.core", 0, //$NON-NLS-1$
                            null);
                }
            }

            // Marks validation in progress for the inherited logic; the finally block resets it on
            // every return path.
            isValidating = true;
            try
            {
                // -- Parse the Project Specification --
                if (projectSpec != null)
                {
                    // A missing specification file or a path naming a directory is an error.
                    if (!projectSpec.isFile())
                    {
                        callback.handleError(
                                NLS.bind(ProjectCoreMessages.projectCreator_msg_projectSpecNotFound,
                                        projectSpec.getAbsolutePath()), 0);
                        return false;
                    }

                    // The specification's path is registered with the product discovery manager
                    // before parsing.
                    ProductDiscoveryManager.INSTANCE.registerOwnerProduct(Path.fromOSString(projectSpec.getAbsolutePath()));

                    // Parsing runs only while no children exist, so validating the same command
                    // again does not spawn a second set of child commands.
                    if (subCommands.isEmpty())
                    {
                        new ProjectSpecParser(projectSpec).parse(this, callback);
                        if (callback.hasErrors())
                        {
                            return false;
                        }
                    }

                    // A specification command passes without the device and tool checks below; its
                    // children get those checks when createCCSProject validates them.
                    return true;
                }

                // -- Validate the Device --

                if (device == null)
                {
                    // A null device with no deviceId means none was requested; with a deviceId it
                    // means the id matched no known device, and the two cases get different
                    // messages.
                    if (deviceId == null)
                    {
                        callback.handleError(ProjectCoreMessages.projectModifier_msg_nullDevice,
                                1);
                        return false;
                    }

                    callback.handleError(
                            NLS.bind(ProjectCoreMessages.projectModifier_msg_unrecognizedDevice,
                                    deviceId),
                            1);
                    return false;
                }
                else if (device.getId().equals("Cortex M.MSP432P401R")) //$NON-NLS-1$
                {
                    // Cortex M.MSP432P401R is treated as MSP432P401R
                    device = Device.getInstance("MSP432P401R"); //$NON-NLS-1$
                }

                // Runs after the device substitution above, so the appended name comes from the
                // substituted device.
                if (autoAppendDeviceName)
                {
                    name = composeUniqueProjectName(name, device);
                }

                // The ISA family id fills FMT__PROJECT_TYPE; an id "X" gives
                // "com.ti.ccstudio.buildDefinitions.X.ProjectType".
                ISAFamily isaFamily = device.getISAFamily();

                // -- Determine the Project Type --

                projectType =
                            ManagedBuildManager.getProjectType(MessageFormat.format(FMT__PROJECT_TYPE,
                                    isaFamily.getId()));

                // -- Check for Existing Files --

                if (inJITValidationMode)
                {
                    // Workspace and disk checks run only in JIT mode, the mode createCCSProject
                    // sets just before creating.
                    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

                    // Makes sure the project doesn't already exist in the workspace
                    IProject existingProject = root.getProject(name);
                    if (existingProject.exists())
                    {
                        // An existing project counts as success only with ignoreIfExists; the
                        // defaulting below is then skipped and createCCSProject hands back the
                        // existing project.
                        if (ignoreIfExists)
                        {
                            return true;
                        }
                        callback.handleError(
                                NLS.bind(ProjectCoreMessages.projectCreator_msg_projectExists,
                                        name), 0);
                        return false;
                    }

                    // Makes sure there won't be any file conflicts
                    File projectDir = null;
                    // The directory checked is the custom location, or the workspace root location
                    // plus the project name.
                    if (location != null)
                    {
                        projectDir = location.toFile();
                    }
                    else
                    {
                        projectDir = root.getLocation().append(name).toFile();
                    }
                    // Only a directory already holding a .project file blocks creation; an
                    // existing directory without one is accepted.
                    if (projectDir != null && projectDir.exists())
                    {
                        // Does .project file exist?
                        if (new File(projectDir, ".project").isFile())
                        {
                            callback.handleError(
                                    NLS.bind(ProjectCoreMessages.projectCreator_msg_fileExists,
                                            projectDir), 0);
                            return false;
                        }
                    }
                }

                // -- Default Build Attributes --

                if (outputType == null)
                {
                    // A missing output type defaults to an executable and the default is reported
                    // as info.
                    outputType = OutputType.EXECUTABLE.createReference();
                    callback.handleInfo(NLS.bind(ProjectCoreMessages.projectCreator_msg_defaultingTo,
                                    ProjectCoreMessages.projectCreator_msg_noOutputType,
                                    outputType),
                            -100);
                }
                // An explicit DEFAULT output type becomes an executable as well, without an info
                // message.
                if (outputType.getReference() == OutputType.DEFAULT)
                {
                    outputType = OutputType.EXECUTABLE.createReference();
                }

                // Tool chain resolution: the requested tool version's chain, else the TI chain.
                if (toolChain == null && toolVersion != null)
                {
                    toolChain = toolVersion.toolChain;
                }
                if (toolChain == null)
                {
                    toolChain = ToolChain.TI;
                }

                // A null result or Version.ZERO both mean no installed code generation tool fits
                // this device and chain, which fails validation.
                Version highestSupportedToolVersion =
                                                    CodegenToolDiscoveryManager.INSTANCE.getHighestSupportedPreferredToolVersion(device,
                                                            toolChain);
                if (highestSupportedToolVersion == null
                        || highestSupportedToolVersion == Version.ZERO)
                {
                    callback.handleError(
                            NLS.bind(ProjectCoreMessages.projectCreator_msg_noCGT,
                                    new Object[] {toolChain, device.getISAFamily().getBuildToolFamilyName(), device.getName()}),
                            0);
                    return false;
                }
                // Without a requested version the highest supported installed one is used and
                // reported as info.
                if (toolVersion == null)
                {
                    toolVersion = highestSupportedToolVersion;
                    callback.handleInfo(NLS.bind(ProjectCoreMessages.projectCreator_msg_defaultingTo,
                                    ProjectCoreMessages.projectCreator_msg_noToolVersion,
                                    toolVersion),
                            -100);
                }
                else
                {
                    // A TI-chain version requested together with a different tool chain is rebuilt
                    // as the chain's enum name, an underscore and the version's text, then parsed
                    // again.
                    if (toolVersion.toolChain == ToolChain.TI &&
                            toolChain != null
                            && toolChain != ToolChain.TI)
                    {
                        // Create a new toolVersion object with the requested code gen tool
                        toolVersion =
                                    Version.parse(new StringBuilder(
                                            toolChain.name()).append('_').append(toolVersion).toString());
                    }

                    // The device must accept the requested version before looking for an installed
                    // match.
                    if (!device.isSupportedBy(toolVersion))
                    {
                        callback.handleError(
                                NLS.bind(ProjectCoreMessages.projectCreator_msg_badCGT_notSupported,
                                        toolVersion, device.getName()), 0);
                        return false;
                    }

                    // A null result means no installed tool satisfies the request and fails
                    // validation; a different non-null version replaces the request, with an info
                    // message naming both.
                    Version supportedToolVersion =
                                                 CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device,
                                                         toolVersion);
                    if (supportedToolVersion == null)
                    {
                        callback.handleError(
                                NLS.bind(ProjectCoreMessages.projectCreator_msg_badCGT_notInstalled,
                                        toolVersion), 0);
                        return false;

                    }
                    if (!supportedToolVersion.equals(toolVersion))
                    {
                        callback.handleInfo(NLS.bind(ProjectCoreMessages.projectCreator_msg_defaultingTo,
                                        NLS.bind(ProjectCoreMessages.projectCreator_msg_badCGT_notInstalled,
                                                toolVersion),
                                        supportedToolVersion),
                                -100);
                        toolVersion = supportedToolVersion;
                    }
                }

                // Endianness and output format are defaulted only for output types with compile
                // capability, and only when the device gives a value.
                if (endianness == null && outputType.supportsCompileCapability())
                {
                    endianness = device.getDefaultEndianness();
                    if (endianness != null)
                    {
                        callback.handleInfo(NLS.bind(ProjectCoreMessages.projectCreator_msg_defaultingTo,
                                        ProjectCoreMessages.projectCreator_msg_noEndianness,
                                        endianness),
                                -100);
                    }
                }

                // The device default format is used if the ISA family and tool version support it;
                // a COFF default falls back to ELF when only ELF is supported; otherwise
                // outputFormat stays null.
                if (outputFormat == null && outputType.supportsCompileCapability())
                {
                    OutputFormat defaultOutputFormat = device.getDefaultOutputFormat();
                    if (defaultOutputFormat != null)
                    {
                        boolean supportedDefaultFound = false;
                        if (ProjectCoreUtils.supportsOutputFormat(isaFamily,
                                toolVersion, defaultOutputFormat))
                        {
                            supportedDefaultFound = true;
                        }
                        else if (defaultOutputFormat == OutputFormat.COFF
                                && ProjectCoreUtils.supportsOutputFormat(isaFamily,
                                        toolVersion, OutputFormat.ELF))
                        {
                            defaultOutputFormat = OutputFormat.ELF;
                            supportedDefaultFound = true;
                        }

                        if (supportedDefaultFound)
                        {
                            outputFormat = defaultOutputFormat;
                            callback.handleInfo(NLS.bind(ProjectCoreMessages.projectCreator_msg_defaultingTo,
                                            ProjectCoreMessages.projectCreator_msg_noOutputFormat,
                                            outputFormat),
                                    -100);
                        }
                    }
                }

                // Attribute context built from the initializer data, used below to ask the device
                // for tool, linker file and runtime library defaults.
                ProjectAttributes context =
                                          ProjectAttributes.createFrom(getInitializerData());

                // Hex and objcopy tools are switched on only when the device's default is exactly
                // Boolean.TRUE; a false or null default leaves the field null.
                if (enableHexTool == null)
                {
                    Boolean defaultEnableHexTool =
                                                 device.getEnableHexTool(context);
                    if (defaultEnableHexTool == Boolean.TRUE)
                    {
                        enableHexTool = true;
                    }
                }
                if (enableObjcopyTool == null)
                {
                    Boolean defaultEnableObjcopyTool =
                                                     device.getEnableObjcopyTool(context);
                    if (defaultEnableObjcopyTool == Boolean.TRUE)
                    {
                        enableObjcopyTool = true;
                    }
                }

                // Linker command file and runtime library defaults apply to executable output
                // types only; the command file is copied into the project while the runtime
                // library is linked.
                if (outputType.isSubTypeOf(OutputType.EXECUTABLE))
                {
                    if (linkerCommandFile == null)
                    {
                        IPath defaultFilePath =
                                              device.getDefaultLinkerCommandFile(context);
                        if (defaultFilePath != null)
                        {
                            linkerCommandFile =
                                              new FileData(CTIProjectCoreUtils.asURI(defaultFilePath),
                                                      Action.COPY);
                            callback.handleInfo(NLS.bind(ProjectCoreMessages.projectCreator_msg_defaultingTo,
                                            ProjectCoreMessages.projectCreator_msg_noCmdFile,
                                            defaultFilePath),
                                    -100);
                        }
                    }
                    if (runtimeSupportLibrary == null)
                    {
                        // Whether the tool version can pick the runtime library automatically is
                        // passed to the device, which may choose a different default library.
                        boolean supportsAutoRts =
                                                ProjectCoreUtils.supportsAutoRts(device.getISAFamily(),
                                                        toolVersion);
                        IPath defaultFilePath =
                                              device.getDefaultRuntimeSupportLibrary(context,
                                                      supportsAutoRts);
                        if (defaultFilePath != null)
                        {
                            runtimeSupportLibrary =
                                                  new FileData(CTIProjectCoreUtils.asURI(defaultFilePath),
                                                          Action.LINK);
                            callback.handleInfo(NLS.bind(ProjectCoreMessages.projectCreator_msg_defaultingTo,
                                            ProjectCoreMessages.projectCreator_msg_noRTSLibrary,
                                            defaultFilePath),
                                    -100);
                        }
                    }
                    // After the device defaults, any still-null linker command file or runtime
                    // library gets a FileData on CommonCoreConstants.EMPTY_URI, so both fields are
                    // non-null for executables past this point.
                    if (linkerCommandFile == null)
                    {
                        linkerCommandFile =
                                          new FileData(CommonCoreConstants.EMPTY_URI,
                                                  Action.COPY);
                    }
                    if (runtimeSupportLibrary == null)
                    {
                        runtimeSupportLibrary =
                                              new FileData(CommonCoreConstants.EMPTY_URI,
                                                      Action.LINK);
                    }
                }

                // Gather file extensions for later
                Set<String> sourceFileExtensions = new HashSet<String>();
                // Collects the distinct extensions of copied and linked files for the template
                // choice below; copied files are also marked to overwrite existing targets.
                if (!filesToCopy.isEmpty())
                {
                    for (FileData fd : filesToCopy)
                    {
                        fd.overwriteExisting = true;
                        sourceFileExtensions.add(Path.fromOSString(fd.getRawLocation().getPath()).getFileExtension());
                    }
                }
                if (!filesToLink.isEmpty())
                {
                    for (FileData fd : filesToLink)
                    {
                        sourceFileExtensions.add(Path.fromOSString(fd.getRawLocation().getPath()).getFileExtension());
                    }
                }

                // A relative build location such as "Debug" becomes the PROJECT_ROOT macro
                // reference followed by "Debug"; absolute paths and ones starting with "${" are
                // kept.
                if (buildLocation != null
                        && !buildLocation.isAbsolute()
                        && !buildLocation.toString().startsWith("${")) //$NON-NLS-1$
                {
                    // Make relative to project
                    buildLocation =
                                  XTIPath.fromOSString(CTIProjectCoreUtils.createMacroRef("PROJECT_ROOT")).append(buildLocation); //$NON-NLS-1$
                }

                // Variables the parent gained after this child was constructed are merged here;
                // the sets keep one copy of entries already present.
                if (overridingCommand != null)
                {
                    pathVariables.addAll(overridingCommand.pathVariables);
                    buildVariables.addAll(overridingCommand.buildVariables);
                    envVariables.addAll(overridingCommand.envVariables);
                }

                // Template variables are added after the command's own, so in the ordered sets
                // they come later.
                if (template != null)
                {
                    pathVariables.addAll(template.getPathVariables());
                    buildVariables.addAll(template.getBuildVariables());
                    envVariables.addAll(template.getEnvVariables());
                }

                // If an empty template is being implicitly selected,
                // then replace it with one that matches the content
                // type of the one and only file being created in the
                // project.

                if (template == null && templateId == null
                        && sourceFileExtensions.size() == 1)
                {
                    // Reached only when no template is given and every copied or linked file
                    // shares one extension; for example a single ".asm" file whose name maps to
                    // the CDT assembly content type.
                    String uniformSourceFileExtension =
                                                      sourceFileExtensions.iterator().next();

                    // The content type is decided from a made-up file name with that extension,
                    // since only the extension matters to the lookup.
                    if (CommonCorePlugin.isFileOfContentType("dummy."+uniformSourceFileExtension, //$NON-NLS-1$
                            "org.eclipse.cdt.core.asmSource"))
                    {
                        ProjectTemplateCollection templates =
                                                            CommonProjectCorePlugin.getDefault().getProjectTemplates(context,
                                                                    false, true);

                        // Select the template

                        final ProjectTemplateReference foundTemplate[] =
                                                                       new ProjectTemplateReference[1];
                        // The visitor enters only the empty-project template group and keeps the
                        // first reference whose id starts with the assembly-only empty fragment
                        // id; returning false after a match stops further visits.
                        templates.accept(new IProjectTemplateCollectionVisitor()
                        {
                            @Override
                            public boolean visit(ProjectTemplateGroup group,
                                    ProjectTemplateGroup parentGroup)
                            {
                                if (group.getId().equals("com.ti.common.project.core.emptyProjectTemplates")) //$NON-NLS-1$
                                {
                                    return true;
                                }
                                return false;
                            }

                            @Override
                            public boolean visit(
                                    ProjectTemplateReference template,
                                    ProjectTemplateGroup parentGroup)
                            {
                                if (template.getId().startsWith(
                                        "com.ti.ccstudio.project.templates.fragment.emptyAssemblyOnly")) //$NON-NLS-1$
                                {
                                    foundTemplate[0] = template;
                                }

                                if (foundTemplate[0] == null)
                                {
                                    return true;
                                }
                                return false;
                            }
                        });

                        // Stays null when no matching template is found, since template was null
                        // on entry to this branch.
                        template = foundTemplate[0];
                    }
                }

                // -- Do Remaining Validation --

                return super.validate(callback);
            }
            finally
            {
                isValidating = false;
            }
        }

        /**
         * Returns null instead of throwing when cloning is not supported.
         */
        public CCSProjectCreationCommand newClone()
        {
            try
            {
                return (CCSProjectCreationCommand) clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }

        /**
         * Returns a fresh copy of the pre-validation snapshot each call, so changes to the
         * returned command do not affect the snapshot; null if cloning fails.
         */
        public CCSProjectCreationCommand newUnvalidatedClone()
        {
            try
            {
                if (unvalidatedClone == null)
                {
                    unvalidatedClone = newClone();
                }
                return (CCSProjectCreationCommand) unvalidatedClone.clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }

        /**
         * The template choice is also applied to the pre-validation snapshot, so clones made later
         * keep it.
         */
        @Override
        public void setTemplate(ProjectTemplateReference template)
        {
            super.setTemplate(template);

            if (unvalidatedClone != null)
            {
                unvalidatedClone.setTemplate(template);
            }
        }

        /**
         * Adds the device range and the slave project ids to the inherited initializer data; both
         * validate and project initialization use this map.
         */
        @Override
        protected Map<String, Object> getInitializerData()
        {
            Map<String, Object> initializerData = super.getInitializerData();

            CCSInitializerCommand.setDeviceRange(deviceRange, initializerData);
            CCSInitializerCommand.setCreateSlaveProjects(slaveProjectsToCreate,
                    initializerData);

            return initializerData;
        }

    }

    /**
     * Starts a new command from an existing project's device, output type, endianness, code
     * generation version and output format; returns null when that project is not a CCS project.
     */
    public IProjectCreationCommand createCommand(String newProjectName,
            IProject existingProject)
    {
        if (!ProjectCoreUtils.isCCSProject(existingProject))
        {
            return null;
        }

        CCSProjectCreationCommand cmd =
                                      new CCSProjectCreationCommand(newProjectName,
                                              ProjectCoreUtils.getDevice(existingProject));

        cmd.outputType = CTIProjectCoreUtils.getOutputType(existingProject);
        cmd.endianness = CTIProjectCoreUtils.getEndianness(existingProject);
        cmd.toolVersion =
                        ProjectCoreUtils.getCodegenVersion(existingProject);
        cmd.outputFormat = CTIProjectCoreUtils.getOutputFormat(existingProject);

        return cmd;
    }

    /*
     * ************************************************************** * * IMPLEMENT METHODS: AProjectCreationService * *
     * **************************************************************
     */

    @Override
    public IProject run(IServiceCommand cmd, IServiceCallback callback,
            IProgressMonitor monitor) throws CoreException
    {
        // Only CCS creation commands are accepted; other command types fail the assertion.
        Assert.isTrue(cmd instanceof CCSProjectCreationCommand);
        return createCCSProject((CCSProjectCreationCommand) cmd, callback,
                monitor);
    }

    public IProject createCCSProject(CCSProjectCreationCommand cmd,
            IServiceCallback callback) throws CoreException
    {
        return createCCSProject(cmd, callback, null);
    }

    /**
     * Synchronized on the singleton, so creations through this instance run one at a time. Returns
     * the new project, the existing one when the name is taken, or null when validation fails,
     * nothing was spawned or the wizard takes over.
     */
    public synchronized IProject createCCSProject(
            final CCSProjectCreationCommand cmd, IServiceCallback callback,
            IProgressMonitor monitor) throws CoreException
    {
        if (callback == null)
        {
            callback = new NullCallback();
        }
        if (monitor == null)
        {
            monitor = new NullProgressMonitor();
        }

        monitor.beginTask(ProjectCoreMessages.projectCreator_task_creatingProjects,
                100);

        try
        {
            // -- Handle MULTI-PROJECTS --

            // A command with a project specification is validated first;
            // the validation fills its subCommands list with one project
            // creation command per project to create, the primary
            // project's command coming first.

            if (cmd.projectSpec != null)
            {
                // Validating a specification command parses the file and spawns the child
                // commands.
                if (!cmd.validate(callback))
                {
                    return null;
                }

                if (cmd.subCommands.isEmpty())
                {
                    // No sub-commands were spawned from the validation of the
                    // project specification.
                    return null;
                }

                // Every child is validated even after one fails, because validate runs before the
                // && test, so all errors reach the callback; results are stored so the recursive
                // call below reuses them.
                boolean areAllSubCommandsValid = true;

                // Make sure that all are valid

                for (CCSProjectCreationCommand subCmd : cmd.subCommands)
                {
                    subCmd.inJITValidationMode = true;
                    areAllSubCommandsValid =
                                           ((subCmd.jitValidationResult =
                                                                        subCmd.validate(callback)) && areAllSubCommandsValid);
                }

                if (!areAllSubCommandsValid)
                {
                    return null;
                }

                // Create them

                int subProgressTicks = 100 / cmd.subCommands.size();
                IProject firstProject = null;

                for (CCSProjectCreationCommand subCmd : cmd.subCommands)
                {
                    IProject project =
                                     createCCSProject(subCmd, callback,
                                             new SubProgressMonitor(monitor,
                                                     subProgressTicks));
                    // Children are created in list order and the first non-null project is
                    // returned, normally the primary one placed at the front.
                    if (firstProject == null && project != null)
                    {
                        firstProject = project;
                    }
                }

                return firstProject;
            }

            // -- Create and Modify the Project --
            cmd.inJITValidationMode = true;
            // JIT mode adds the workspace and disk checks and stores the result for later validate
            // calls.
            if (!(cmd.jitValidationResult = cmd.validate(callback)))
            {
                return null;
            }

            // Put the status in context so that anyone answering the event
            // will be able to add errors and warnings to it.

            if (callback instanceof CommonServiceCallback)
            {
                ((CommonServiceCallback) callback).setContextStatus(cmd.status);
            }

            IWorkspace ws = ResourcesPlugin.getWorkspace();
            IWorkspaceRoot root = ws.getRoot();
            // Reached for an existing project when validation allowed it through ignoreIfExists;
            // it is returned untouched.
            IProject existingProject = root.getProject(cmd.name);

            // Project already exists
            if (existingProject.exists())
            {
                return existingProject;
            }

            // With the wizard flag and a UI delegate, the command goes to the delegate and nothing
            // is created here; without a delegate creation continues as normal.
            if ((cmd.wizardFlags & CCSProjectCreationCommand.FLAG__LAUNCH_WIZARD) != 0)
            {
                IServicesUIDelegate uiDelegate =
                                               ProjectCorePlugin.getDefault().getServicesUIDelegate();
                if (uiDelegate != null)
                {
                    uiDelegate.run(this, cmd);
                    return null;
                }
            }
            final CCSProjectCreationCommand fCmd = cmd;
            final IServiceCallback fCallback = callback;
            final IProgressMonitor fMonitor = monitor;
            final IProject pProject[] = new IProject[1];

            // Runs all steps as one workspace operation under the build rule, with AVOID_UPDATE so
            // resource change notifications are batched until it ends.
            ws.run(new IWorkspaceRunnable()
            {
                @Override
                public void run(IProgressMonitor arg0) throws CoreException
                {
                    // NOTE: Keep in mind that *anything* done after this will
                    // possibly need to handled, along with reverting/undoing
                    // changes already made, etc. if an exception is thrown.

                    // Create the project in Eclipse
                    pProject[0] =
                                internalCreateCCSProject(fCmd,
                                        new SubProgressMonitor(fMonitor, 60));
                    // A null project stops the steps below, leaving nothing to modify.
                    if (pProject[0] == null)
                    {
                        return;
                    }

                    // Modify the newly created project
                    ProjectModifier.INSTANCE.modifyCCSProject(fCmd, fCallback,
                            new SubProgressMonitor(fMonitor, 40));

                    // Post-Creation Stuff
                    initializeBuildConfigurations(pProject[0], fCmd);
                    addCopiedResources(fCmd.filesToCopy, pProject[0],
                            fCallback);
                    // Called after the copied resources are added.
                    ProjectServiceUtils.migrateMacrosIniFile(pProject[0]);
                    definePathVariables(fCmd.pathVariables, pProject[0],
                            fCallback);
                    defineBuildVariables(fCmd.buildVariables, pProject[0],
                            fCallback);
                    defineEnvVariables(fCmd.envVariables, pProject[0],
                            fCallback);
                    addLinkedResources(fCmd.filesToLink, pProject[0], fCallback);

                    // Save all the build info
                    CTIProjectCoreUtils.saveBuildInfo(pProject[0]);

                    // Set other settings
                    CCSProjectSettings.setOrigin(pProject[0], fCmd.origin,
                            false);
                    CCSProjectSettings.setFilesToOpen(pProject[0],
                            fCmd.getFilesToOpen(), true);

                }
            }, ws.getRuleFactory().buildRule(),
                    IWorkspace.AVOID_UPDATE, null);

            // -- Return the New Project --

            IProject project = pProject[0];

            if (project != null)
            {
                // Refreshed after the workspace operation has ended, so the workspace picks up
                // files written on disk.
                project.refreshLocal(IResource.DEPTH_INFINITE, null);

                ProjectServiceUtils.makePortable(project);

                // Set the first found target configuration as active
                TargetConfigurationUtils.setFirstFoundTargetConfigToActive(project);

                // Fire event to notify that a new project has finished creation
                callback.handleNewProject(project, cmd.origin);

                // The context status set before creation is cleared only on success; on failure it
                // remains on the callback.
                if (callback instanceof CommonServiceCallback)
                {
                    ((CommonServiceCallback) callback).setContextStatus(null);
                }
            }
            return project;
        }
        finally
        {
            monitor.done();
        }
    }

    /**
     * Creates the CDT project with managed-build natures, the build info and managed project of
     * the validated project type, and the build configurations, then runs the project initializer
     * with the command's initializer data. Ticks: sub-monitors of 5, 2, 1, 1 and 1, plus one
     * worked(1).
     */
    private static IProject internalCreateCCSProject(
            CCSProjectCreationCommand cmd, IProgressMonitor monitor)
            throws CoreException
    {
        monitor.beginTask("", 12); //$NON-NLS-1$

        try
        {
            // Get the workspace and project
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IProject projectHandle = workspace.getRoot().getProject(cmd.name);

            // Create the project description
            IProjectDescription projectDescription =
                                                   workspace.newProjectDescription(cmd.name);

            // Set the project location
            if (cmd.location != null)
            {
                // Without a location the description keeps the workspace default location.
                projectDescription.setLocationURI(cmd.location.toFile().toURI());
            }

            // Creating the project in the workspace
            IProject project =
                             CCorePlugin.getDefault().createCProject(projectDescription, projectHandle,
                                     new SubProgressMonitor(monitor, 5),
                                     ManagedBuilderCorePlugin.MANAGED_MAKE_PROJECT_ID);
            project.refreshLocal(IResource.DEPTH_INFINITE,
                    new SubProgressMonitor(monitor, 2));
            ManagedCProjectNature.addManagedNature(project,
                    new SubProgressMonitor(monitor, 1));
            ManagedCProjectNature.addManagedBuilder(project,
                    new SubProgressMonitor(monitor, 1));

            // Create the build information for the new project
            IManagedBuildInfo buildInfo =
                                        ManagedBuildManager.createBuildInfo(project);
            IManagedProject managedProject =
                                           ManagedBuildManager.createManagedProject(project,
                                                   cmd.projectType);
            // The build configurations are created after the managed project exists, so they can
            // come from its project type.
            ManagedBuildManager.setNewProjectVersion(project);

            // Create the build configurations for the new project
            createBuildConfigurations(managedProject, buildInfo, cmd);
            monitor.worked(1);

            // Update the model
            ManagedBuildManager.initBuildInfoContainer(project);
            CCorePlugin.getDefault().convertProjectFromCtoCC(project,
                    new SubProgressMonitor(monitor, 1));

            // Initialize the project
            CommonProjectCorePlugin.getDefault().getProjectInitializer(managedProject).initialize(cmd.getInitializerData());

            return project;
        }
        catch (BuildException bx)
        {
            // Build errors are turned into a CoreException with an error status that keeps the
            // original exception.
            throw new CoreException(ProjectCorePlugin.createStatus(
                    IStatus.ERROR, 0, bx.getLocalizedMessage(), bx));
        }
        finally
        {
            monitor.done();
        }
    }

    /**
     * Resolves configuration names (command, then template, then defaults) and creates one
     * configuration per name from the project type, marking the first created as default when none
     * is set yet. Default names are "Default" for output types that are not executables, static
     * libraries or system types, otherwise "Debug" and "Release".
     */
    private static void createBuildConfigurations(IManagedProject project,
            IManagedBuildInfo buildInfo, CCSProjectCreationCommand cmd) throws CoreException
    {
        if (cmd.configurationNames == null)
        {
            // The template's names are used only when the command gives none; a template returning
            // null still falls through to the defaults.
            if (cmd.getTemplate() != null)
            {
                cmd.configurationNames =
                                       cmd.getTemplate().getConfigurationNames();
            }
            if (cmd.configurationNames == null)
            {
                if (!cmd.outputType.isSubTypeOf(OutputType.EXECUTABLE)
                        && !cmd.outputType.isSubTypeOf(OutputType.STATIC_LIBRARY)
                        && !cmd.outputType.isSubTypeOf(OutputType.SYSTEM))
                {
                    cmd.configurationNames =
                                           new LinkedHashSet<String>(Arrays.asList(new String[]
                                                   {"Default"})); //$NON-NLS-1$
                }
                else
                {
                    cmd.configurationNames =
                                           new LinkedHashSet<String>(Arrays.asList(new String[]
                                                   {"Debug", "Release"})); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        for (String buildConfigurationName : cmd.configurationNames)
        {
            // The project type's first configuration is the base unless one matches the wanted
            // name ignoring case; for example "release" picks a base named "Release".
            IConfiguration baseConfiguration = project.getProjectType().getConfigurations()[0];

            for (IConfiguration c : project.getProjectType().getConfigurations())
            {
                if (c.getName().equalsIgnoreCase(buildConfigurationName))
                {
                    baseConfiguration = c;
                    break;
                }
            }

            IConfiguration newConfiguration =
                                            project.createConfiguration(baseConfiguration,
                                                    CTIProjectCoreUtils.generateChildId(baseConfiguration));
            // The new configuration takes the requested spelling even when matched
            // case-insensitively.
            newConfiguration.setName(buildConfigurationName);

            // Only the first configuration created becomes default here;
            // initializeBuildConfigurations may change it by name later.
            if (buildInfo.getDefaultConfiguration() == null)
            {
                buildInfo.setDefaultConfiguration(newConfiguration);
            }
        }

        buildInfo.setValid(true);
    }

    /**
     * Applies the command's per-configuration settings to every configuration of the managed
     * project, then sets the default configuration by name. Each setting is applied only when
     * non-null, so unset fields keep the base configuration's values.
     */
    @SuppressWarnings("deprecation")
    private static void initializeBuildConfigurations(IProject project,
            CCSProjectCreationCommand cmd) throws CoreException
    {
        // Now, for each build configuration...
        for (IConfiguration configuration : CTIProjectCoreUtils.getManagedProject(project).getConfigurations())
        {
            // ...set the artifact name...
            if (cmd.artifactName != null)
            {
                configuration.setArtifactName(cmd.artifactName);
            }

            // ...set the artifact extension...
            if (cmd.artifactExtension != null)
            {
                configuration.setArtifactExtension(cmd.artifactExtension);
            }

            // ... set the output prefix
            if (cmd.outputPrefix != null)
            {
                ITool targetTool = configuration.getTargetTool();
                if (targetTool != null)
                {
                    targetTool.setOutputPrefixForPrimaryOutput(cmd.outputPrefix);
                }
            }

            // ...set whether makefiles are generated...
            if (!cmd.autoGenerateMakefiles)
            {
                // Turning off managed builds and setting the build path happen together, only when
                // makefile generation is disabled.
                configuration.getEditableBuilder().setManagedBuildOn(false);
                if (cmd.buildLocation != null)
                {
                    configuration.getEditableBuilder().setBuildPath(cmd.buildLocation.toString());
                }
            }

            // ...set the build command...
            if (cmd.buildCommand != null)
            {
                configuration.getEditableBuilder().setCommand(cmd.buildCommand);
            }

            // ...set the build command flags...
            if (cmd.buildCommandFlags != null)
            {
                // Flags {"-k", "-j"} give "-k -j ", with a trailing space; order follows the set's
                // iteration order.
                StringBuilder buildArguments = new StringBuilder();
                for (String flag : cmd.buildCommandFlags)
                {
                    buildArguments.append(flag + ' ');
                }
                configuration.getEditableBuilder().setArguments(buildArguments.toString());
            }

            // ...set the build target...
            if (cmd.buildTarget != null)
            {
                // The same target serves automatic and incremental builds.
                configuration.getEditableBuilder().setBuildAttribute("org.eclipse.cdt.make.core.build.target.auto", //$NON-NLS-1$
                        cmd.buildTarget);
                configuration.getEditableBuilder().setBuildAttribute("org.eclipse.cdt.make.core.build.target.inc", //$NON-NLS-1$
                        cmd.buildTarget);
            }

            // ...set the clean target...
            if (cmd.cleanTarget != null)
            {
                configuration.getEditableBuilder().setBuildAttribute("org.eclipse.cdt.make.core.build.target.clean", //$NON-NLS-1$
                        cmd.cleanTarget);
            }
        }

        // Next, set the default build configuration by name
        if (cmd.defaultConfigurationName != null)
        {
            IConfiguration defaultConfiguration =
                                                CTIProjectCoreUtils.findBuildConfigurationByName(cmd.defaultConfigurationName,
                                                        project);

            // A name that matches no configuration leaves the default chosen during creation; a
            // match is stored both in the project settings and in the build info.
            if (defaultConfiguration != null)
            {
                CCSProjectSettings.setDefaultBuildConfiguration(project,
                        defaultConfiguration, true);
                CTIProjectCoreUtils.getBuildInfo(project).setDefaultConfiguration(defaultConfiguration);
            }
        }
    }

    /**
     * Older command for a standard make project: name, location, build command and targets,
     * referenced projects, path variables and files to copy or link.
     */
    @Deprecated
    public static class StandardMakeProjectCreationCommand
            extends AServiceCommand
    {
        public final String name;

        public IPath location;

        public IPath buildLocation;

        public String buildCommand;

        public Set<String> buildCommandFlags;

        public String makefileName;

        public String buildTarget;

        public String cleanTarget;

        public Set<String> referencedProjectNames;

        private final Set<PathVariableData> pathVariables = new LinkedHashSet<IProjectTemplate.PathVariableData>();

        private final List<FileData> filesToCopy = new LinkedList<IProjectTemplate.FileData>();

        private final List<FileData> filesToLink = new LinkedList<IProjectTemplate.FileData>();

        public StandardMakeProjectCreationCommand(String name)
        {
            Assert.isNotNull(name);

            this.name = name;
        }

        public void definePathVariable(String name, String value,
                boolean isProjectScope)
        {
            pathVariables.add(new PathVariableData(name, value, isProjectScope));
        }

        public void copyFile(URI location, IPath targetDirectory)
        {
            filesToCopy.add(new FileData(location, targetDirectory, null,
                    Action.COPY, null));
        }

        public void linkFile(URI location, IPath targetDirectory)
        {
            filesToLink.add(new FileData(location, targetDirectory, null,
                    Action.LINK, null));
        }
    }

    /**
     * Creates a standard make project in one workspace operation: the project itself, project
     * references, copied files, path variables and linked files, then activates the first target
     * configuration found.
     */
    @Deprecated
    public synchronized IProject createStandardMakeProject(
            final StandardMakeProjectCreationCommand cmd,
            IServiceCallback callback) throws CoreException
    {
        if (callback == null)
        {
            callback = new NullCallback();
        }

        final StandardMakeProjectCreationCommand fCmd = cmd;
        final IServiceCallback fCallback = callback;
        final IProgressMonitor fMonitor = new NullProgressMonitor();
        final IProject pProject[] = new IProject[1];
        final IWorkspace ws = ResourcesPlugin.getWorkspace();

        ws.run(new IWorkspaceRunnable()
        {
            @Override
            public void run(IProgressMonitor arg0) throws CoreException
            {
                // Create project in workspace
                pProject[0] =
                            internalCreateStandardMakeProject(fCmd, fMonitor);
                if (pProject[0] == null)
                {
                    return;
                }

                // Set project references
                if (fCmd.referencedProjectNames != null)
                {
                    ProjectModifier.setProjectReferences(fCmd.referencedProjectNames,
                            pProject[0], fCallback);
                }

                // Other post-creation tasks...
                addCopiedResources(fCmd.filesToCopy, pProject[0], fCallback);
                ProjectServiceUtils.migrateMacrosIniFile(pProject[0]);

                if (fCmd.pathVariables != null)
                {
                    definePathVariables(fCmd.pathVariables, pProject[0],
                            fCallback);
                }
                addLinkedResources(fCmd.filesToLink, pProject[0], fCallback);
            }
        }, ws.getRuleFactory().buildRule(),
                IWorkspace.AVOID_UPDATE, null);

        TargetConfigurationUtils.setFirstFoundTargetConfigToActive(pProject[0]);

        return pProject[0];
    }

    /**
     * Creates and opens a plain project, converts it to a C/C++ make project with make and
     * scanner-config natures, fills its make builder settings and sets the binary parser.
     */
    private static IProject internalCreateStandardMakeProject(
            StandardMakeProjectCreationCommand cmd, IProgressMonitor monitor)
            throws CoreException
    {
        monitor.beginTask("", 2); //$NON-NLS-1$

        try
        {
            // Get the workspace
            IWorkspace workspace = ResourcesPlugin.getWorkspace();

            // create the project in the workspace
            IProject project = workspace.getRoot().getProject(cmd.name);

            IProjectDescription projectDescription =
                                                   workspace.newProjectDescription(cmd.name);
            if (cmd.location != null)
            {
                projectDescription.setLocationURI(cmd.location.toFile().toURI());
            }
            project.create(projectDescription, null);
            project.open(null);

            project.refreshLocal(IResource.DEPTH_INFINITE, null);
            CCorePlugin.getDefault().convertProjectToCC(project,
                    new SubProgressMonitor(monitor, 1),
                    MakeCorePlugin.MAKE_PROJECT_ID);
            MakeProjectNature.addNature(project, new SubProgressMonitor(
                    monitor, 1));
            ScannerConfigNature.addScannerConfigNature(project);

            // Create build information for Make project
            IMakeBuilderInfo buildInfo =
                                       MakeCorePlugin.createBuildInfo(project,
                                               MakeBuilder.BUILDER_ID);

            // Build location defaults to the project's workspace path made relative, for example
            // "foo" for a project named foo.
            IPath buildLocation = project.getFullPath().makeRelative();
            if (cmd.buildLocation != null)
            {
                // An absolute path or one whose first segment starts with "$" is used as given; a
                // relative "out" becomes "foo/out" for project foo.
                if (cmd.buildLocation.isAbsolute()
                        || (cmd.buildLocation.segmentCount() > 0 && cmd.buildLocation.segment(0).startsWith("$"))) //$NON-NLS-1$
                {
                    buildLocation = cmd.buildLocation;
                }
                else
                {
                    buildLocation = buildLocation.append(cmd.buildLocation);
                }
            }

            String buildCommand = "${eclipse_home}/../utils/gmake/gmake"; //$NON-NLS-1$
            if (cmd.buildCommand != null)
            {
                buildCommand = cmd.buildCommand;
            }

            // Without explicit flags the arguments are "-k", plus " -f " and the makefile name
            // when one is set, for example "-k -f Makefile"; explicit flags replace this default
            // and the makefile name is then ignored.
            StringBuilder buildArguments = new StringBuilder();
            if (cmd.buildCommandFlags != null)
            {
                for (String flag : cmd.buildCommandFlags)
                {
                    buildArguments.append(flag + ' ');
                }
            }
            else
            {
                buildArguments.append("-k"); //$NON-NLS-1$
                if (cmd.makefileName != null)
                {
                    buildArguments.append(" -f " + cmd.makefileName); //$NON-NLS-1$
                }
            }

            // Default build command use is turned off so the command and arguments set here take
            // effect.
            buildInfo.setUseDefaultBuildCmd(false);
            buildInfo.setBuildAttribute(IMakeBuilderInfo.BUILD_LOCATION,
                    buildLocation.toString());
            buildInfo.setBuildAttribute(IMakeBuilderInfo.BUILD_COMMAND,
                    buildCommand);
            buildInfo.setBuildAttribute(IMakeBuilderInfo.BUILD_ARGUMENTS,
                    buildArguments.toString());
            buildInfo.setErrorParsers(new String[]
                    {
                            "com.ti.ccstudio.errorparser.CoffErrorParser", "com.ti.ccstudio.errorparser.AsmErrorParser", "com.ti.ccstudio.errorparser.LinkErrorParser"
                    });

            if (cmd.buildTarget != null)
            {
                buildInfo.setBuildAttribute(IMakeBuilderInfo.BUILD_TARGET_INCREMENTAL,
                        cmd.buildTarget);
            }
            if (cmd.cleanTarget != null)
            {
                buildInfo.setBuildAttribute(IMakeBuilderInfo.BUILD_TARGET_CLEAN,
                        cmd.cleanTarget);
            }

            // Set binary parser
            ICDescriptorOperation op = new ICDescriptorOperation()
            {
                @Override
                public void execute(ICDescriptor descriptor,
                        IProgressMonitor monitor) throws CoreException
                {
                    // Any existing binary parser entry is removed before the COFF parser is added,
                    // leaving it as the only one.
                    descriptor.remove(CCorePlugin.BINARY_PARSER_UNIQ_ID);
                    descriptor.create(CCorePlugin.BINARY_PARSER_UNIQ_ID,
                            "com.ti.ccstudio.binaryparser.CoffParser"); //$NON-NLS-1$
                }
            };
            CCorePlugin.getDefault().getCDescriptorManager().runDescriptorOperation(project,
                    op, null);

            return project;
        }
        finally
        {
            monitor.done();
        }
    }

    /**
     * @param baseProjectName
     *        the base name of the project
     * @param device
     *        information about the device
     * 
     * @return the resulting project name
     */
    public static String composeUniqueProjectName(String baseProjectName,
            Device device)
    {
        // Appends an underscore and the device name made name-safe; for base "blinky" and device
        // name "MSP432P401R" the result is "blinky_MSP432P401R". Devices with heterogeneous CPUs
        // also get an underscore and the ISA name.
        String uniqueName =
                          baseProjectName
                                  + '_'
                                  + composeProjectName(
                                          device.getName(), false);
        boolean hasHeterogeneousCPUs =
                                     device.isReal()
                                             && ((RealDevice) device).hasHeterogeneousCPUs();
        if (hasHeterogeneousCPUs)
        {
            uniqueName +=
                    '_' + composeProjectName(device.getISA().getName(), false);
        }
        return uniqueName;
    }

    /**
     * @param title
     *        the title or name to compose a project name from
     * @param forceLowerCaseStart
     *        whether the generated project name should start with a lower
     *        case letter or number
     * 
     * @return the resulting project name
     */
    public static String composeProjectName(String title,
            boolean forceLowerCaseStart)
    {
        // A null title is treated as "project".
        if (title == null)
        {
            title = "project"; //$NON-NLS-1$
        }

        StringBuilder sb = new StringBuilder();
        title = title.replaceAll("\\(.*separate config.*\\)", ""); //$NON-NLS-1$ //$NON-NLS-2$
        title = title.replaceAll("\\s-\\s", "_"); //$NON-NLS-1$ //$NON-NLS-2$
        char[] chars = title.trim().toCharArray();

        boolean toUpperCase = false;
        boolean toLowerCase = false;
        boolean lowered = false;

        for (int i = 0; i < chars.length; i++)
        {
            char c = chars[i];

            // Whitespace is never copied; it only makes the next kept character upper case.
            if (Character.isWhitespace(c))
            {
                toUpperCase = true;
            }
            else
            {
                if (!Character.isJavaIdentifierPart(c))
                {
                    // Dropped characters: a ')' or ']' at the very end, and any '-', '/' or '\'';
                    // for example the final ')' of "(C++)".
                    if ((c == ')' || c == ']') && i == chars.length - 1
                            || c == '-' || c == '/' || c == '\'')
                    {
                        continue;
                    }
                    if (c == '+')
                    {
                        c = 'p';
                    }
                    else
                    {
                        c = '_';
                    }
                }

                // With forceLowerCaseStart an underscore starts a lowered run, so "ab_CD" becomes
                // "ab_cd".
                if (c == '_' && forceLowerCaseStart)
                {
                    toLowerCase = true;
                }

                // While lowered is set, capitals are lowered and the run continues; the first
                // non-capital ends it, so "ABCd" with forceLowerCaseStart becomes "abcd" and
                // "ABcD" becomes "abcD".
                if (Character.isUpperCase(c) && lowered)
                {
                    c = Character.toLowerCase(c);
                }
                else
                {
                    lowered = false;
                }

                if (toUpperCase)
                {
                    c = Character.toUpperCase(c);
                    toUpperCase = false;
                }
                if (toLowerCase)
                {
                    c = Character.toLowerCase(c);
                    toLowerCase = false;
                    lowered = true;
                }

                // The first kept character is lowered when forceLowerCaseStart is set, and it
                // starts a lowered run, so "My Project" becomes "myProject".
                if (sb.length() == 0 && forceLowerCaseStart)
                {
                    c = Character.toLowerCase(c);
                    lowered = true;
                }

                sb.append(c);
            }
        }

        return sb.toString();
    }
}
