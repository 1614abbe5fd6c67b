package com.ti.ccstudio.project.core.util;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.core.internal.ide.CCSIDEServices;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISA;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.devicemodel.Target;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.build.ACommandLineGenerator;
import com.ti.ccstudio.project.core.internal.build.CompilerCommandLineGenerator;
import com.ti.ccstudio.project.core.internal.build.LinkerCommandLineGenerator;
import com.ti.ccstudio.project.core.internal.build.SysConfigCommandLineGenerator;
import com.ti.ccstudio.project.core.internal.legacy.LegacyProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings.MappingConfiguration;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings.ProjectConfiguration;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.system.setup.DefaultSystemSetupGenerator;
import com.ti.ccstudio.system.setup.SystemSetupEditor;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.ccstudio.system.setup.internal.TargetConfigurationManager;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.initializer.CTIInitializerCommand;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildfileMacroSubstitutor;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableSubstitutor;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.views.tasklist.ITaskListResourceAdapter;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Static functions that a developer may find useful when developing functionality that integrates with MBS.
 *
 */
public class ProjectCoreUtils extends CTIProjectCoreUtils {

    /**
     * Prefix for all MBS tool `ID` attributes.
     */
    public static final String TI_BUILD_DEFINITIONS = "com.ti.ccstudio.buildDefinitions"; //$NON-NLS-1$

    /**
     * Unique MBS project type `ID` attribute format.
     */
    public static final String FMT__PROJECT_TYPE_ID = TI_BUILD_DEFINITIONS + ".{0}.ProjectType"; //$NON-NLS-1$

    /**
     * Unique MBS tool-chain format.
     */
    public static final String FMT__TOOL_CHAIN_ID = TI_BUILD_DEFINITIONS + ".{0}.{1}"; //$NON-NLS-1$

    /**
     * Unique MBS tool `ID` attribute format.
     */
    public static final String FMT__TOOL_ID = TI_BUILD_DEFINITIONS + ".{0}.{1}"; //$NON-NLS-1$

    /**
     * MBS tool `ID` backwards compatibility tag for the compiler.
     */
    public static final String TOOLTAG__COMPILER = "compilerID"; //$NON-NLS-1$

    /**
     * MBS tool `ID` backwards compatibility tag for the linker.
     */
    public static final String TOOLTAG__LINKER = "linkerID"; //$NON-NLS-1$

    /**
     * MBS tool `ID` backwards compatibility tag for the archiver.
     */
    public static final String TOOLTAG__ARCHIVER = "archiverID"; //$NON-NLS-1$

    /**
     * Managed version of the "{@code targetConfigs}" project sub-folder where the target configuration `.ccxml` file
     * should live.
     */
    public static final String MANAGED_TARGET_CONFIG_FOLDERNAME = "targetConfigs"; //$NON-NLS-1$

    /**
     * The name of an imaging creation script that TI protocol compliant SOCs support to specify how an image file 
     * should be generated.
     */
    public static final String IMAGE_CREATOR_SCRIPT_FILENAME = "image.syscfg"; //$NON-NLS-1$

    /**
     * Patterns matched against the error stream of the canonicalize options command, mapped to the status severity
     * they indicate.
     */
    public static final Map<String, Integer> CANONICALIZE_OPTIONS_COMMAND__ERROR_STREAM_PATTERNS = new LinkedHashMap<String, Integer>();

    static {
        Map<String, Integer> map = CANONICALIZE_OPTIONS_COMMAND__ERROR_STREAM_PATTERNS;
        // Insertion order matters here: the error pattern is put first because the first matching
        // pattern sets the severity. Leading '>' and whitespace are tolerated and "fatal" is
        // optional. So "  >> fatal error: bad flag" and "error bad flag" both map to ERROR, and
        // the text after the keyword is captured in group 1.
        map.put("(?i)^[>\\s]*(?:fatal\\s*)?error[\\s\\:]*(.*)$", IStatus.ERROR); //$NON-NLS-1$
        // This pattern is checked only after the error pattern. A line such as "warning: option
        // ignored" yields WARNING, which does not make the settings check fail.
        map.put("(?i)^[>\\s]*warning[\\s\\:]*(.*)$", IStatus.WARNING); //$NON-NLS-1$
    }

    /**
     * Determines the project set containing given projects and projects they reference directly or indirectly in
     * discovery order.
     * 
     * @param projects
     *            projects to compute the complete project set around
     */
    public static Set<IProject> getCompleteProjectSet(Collection<IProject> projects) {
        return getCompleteProjectSet(projects, false);
    }

    /**
     * Determines the project set containing given projects and projects they reference directly or indirectly in
     * discovery order.
     * 
     * @param projects
     *            projects to compute the complete project set around
     * @param excludeInaccessible
     *            flag that indicates whether to exclude inaccessible projects from the result
     */
    public static Set<IProject> getCompleteProjectSet(Collection<IProject> projects, boolean excludeInaccessible) {
        // A LinkedHashSet keeps the discovery order promised by the public overloads.
        return collectCompleteProjectSet(projects, new LinkedHashSet<IProject>(), excludeInaccessible);
    }

    /**
     * This is a depth-first walk. Each project is added before the projects it references and, for
     * a System Project, before its child projects, so the set keeps discovery order.
     */
    private static Set<IProject> collectCompleteProjectSet(
        Collection<IProject> projects,
        Set<IProject> out_completeProjectSet,
        boolean excludeInaccessible) {

        for (IProject project : projects) {
            // Base of the following insurance to make sure that we do not fall into an infinite loop
            if (out_completeProjectSet.contains(project)) {
                continue;
            }

            // With excludeInaccessible set, an inaccessible project is left out of the result, but
            // its references are still tried below.
            if (!excludeInaccessible || project.isAccessible()) {
                out_completeProjectSet.add(project);
            }

            // Reading references or the system file throws for projects that are closed or
            // missing. Such a project adds nothing further and the walk goes on with the next one.
            try {
                // Add projects that this project references
                collectCompleteProjectSet(Arrays.asList(project.getReferencedProjects()), out_completeProjectSet,
                    excludeInaccessible);

                if (isSystemProject(project)) {
                    SystemProjectSettings.SystemProjectDescriptor spd =
                        SystemProjectSettings.quickParse(SystemProjectSettings.findSystemFile(project));
                    if (spd != null) {
                        // Add all child projects of this System Project to the complete project set
                        Set<IProject> childProjects = new LinkedHashSet<IProject>();
                        // Child projects are looked up by name. A name with no matching project
                        // still yields a handle, which is walked like any other.
                        for (String childProjectName : spd.projectNames) {
                            childProjects.add(ResourcesPlugin.getWorkspace().getRoot().getProject(childProjectName));
                        }
                        collectCompleteProjectSet(childProjects, out_completeProjectSet, excludeInaccessible);
                    }
                }
            } catch (CoreException x) {
                // Inaccessible projects are skipped
            }
        }

        return out_completeProjectSet;
    }

    /**
     * Enumerates all System Projects in the workspace.
     */
    public static Set<IProject> findSystemProjects() {
        Set<IProject> systemProjects = new LinkedHashSet<IProject>();

        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (isSystemProject(project)) {
                systemProjects.add(project);
            }
        }

        // The returned set is unmodifiable and follows workspace enumeration order.
        return Collections.unmodifiableSet(systemProjects);
    }

    /**
     * Finds all System Projects that reference given Application Project.
     * 
     * @param project
     *            The Application Project to find related System Projects for.
     */
    public static Set<IProject> findReferencingSystemProjects(IProject project) {
        Set<IProject> referencingSystemProjects = new LinkedHashSet<IProject>();

        for (IProject systemProject : findSystemProjects()) {
            SystemProjectSettings.SystemProjectDescriptor spd =
                SystemProjectSettings.quickParse(SystemProjectSettings.findSystemFile(systemProject));
            if (spd != null) {
                // Membership is decided by project name as listed in each System Project's file.
                if (spd.projectNames.contains(project.getName())) {
                    referencingSystemProjects.add(systemProject);
                }
            }
        }

        return referencingSystemProjects;
    }

    /**
     * Finds all collaborating projects of given project, i.e., the related System Project and all other child projects
     * of that System Project.
     * <p>
     * If given project is a System Project itself the collaborating projects would be that System Project followed by
     * its child projects. If given project is an Application Project the collaborating projects would be the System
     * Project referencing it followed by the aforementioned child projects.
     * 
     * @param project
     *            The project to find collaborating projects for, must not be {@code null}.
     * 
     * @return The collaborating projects. It is guaranteed that if given project is referenced by a System Project it's
     *         containing System Project occurs <B>first</B> in the returned set. Descendant projects are always ordered
     *         by their "joining order" into the System Project.
     */
    public static Set<IProject> findAllCollaboratingProjects(IProject project) {
        IProject systemProject = null;

        // Check to see if project is a system project itself
        if (isSystemProject(project)) {
            systemProject = project;
        } else {
            // Find one system project that we might be included in
            Set<IProject> referencingSystemProjects = findReferencingSystemProjects(project);
            if (!referencingSystemProjects.isEmpty()) {
                // When several System Projects reference the project, the first one in workspace
                // enumeration order is used.
                systemProject = referencingSystemProjects.iterator().next();
            }
        }

        // Compute the project set we are interested in
        Set<IProject> collaboratingProjects = new LinkedHashSet<IProject>();
        if (systemProject != null) {
            // The System Project is added first so it leads the set. Its children follow in the
            // order their names appear in the system file.
            collaboratingProjects.add(systemProject);

            SystemProjectSettings.SystemProjectDescriptor spd =
                SystemProjectSettings.quickParse(SystemProjectSettings.findSystemFile(systemProject));
            if (spd != null) {
                for (String applicationProjectName : spd.projectNames) {
                    collaboratingProjects.add(
                        ResourcesPlugin.getWorkspace().getRoot().getProject(applicationProjectName));
                }
            }
        } else {
            // A project outside any System Project collaborates only with itself.
            collaboratingProjects.add(project);
        }

        return collaboratingProjects;
    }

    /**
     * Finds all SysConfig scripts collaborating with given SysConfig script.
     * <p>
     * If given SysConfig script lives inside a project that is not part of a System Project then only given script is
     * returned. Otherwise all SysConfig scripts in the System Project and in all its child projects are returned.
     *
     * @param contextSysConfigScriptFile
     *            The SysConfig script file to find collaborating SysConfig scripts for, must not be {@code null}.
     *
     * @return The collaborating SysConfig scripts. Each map entry is keyed on the build configuration of the project
     *         containing it and maps a list of SysConfig script files in that build configuration. The entry for the
     *         System Project occurs <B>first</B>. Descendant projects are always ordered by their "joining order" into
     *         the System Project.
     */
    public static Map<IConfiguration, Set<IFile>> findAllCollaboratingSysConfigScripts(IFile contextSysConfigScriptFile) {

        // A file that is not a SysConfig script gets an empty, immutable map.
        if (!CommonCorePlugin.isFileOfContentType(contextSysConfigScriptFile.getName(),
            "com.ti.common.core.sysConfigScript")) { //$NON-NLS-1$
            return Collections.emptyMap();
        }

        IProject project = contextSysConfigScriptFile.getProject();
        IProject systemProject = null;

        // Check to see if project is a system project itself
        if (isSystemProject(project)) {
            systemProject = project;
        } else {
            // Find one system project that we might be included in
            Set<IProject> referencingSystemProjects = findReferencingSystemProjects(project);
            if (!referencingSystemProjects.isEmpty()) {
                systemProject = referencingSystemProjects.iterator().next();
            }
        }

        Map<IConfiguration, Set<IFile>> collaboratingScripts = new LinkedHashMap<IConfiguration, Set<IFile>>();

        if (systemProject != null) {
            SystemProjectSettings sps = SystemProjectSettings.loadSystemProjectSettings(systemProject);
            if (sps != null) {

                Set<IConfiguration> collaboratingConfigurations = new LinkedHashSet<IConfiguration>();
                // Add the active build configuration of the System Project
                collaboratingConfigurations.add(getActiveBuildConfiguration(systemProject));

                // Add mapping project configurations to the list
                for (ProjectConfiguration pc : sps.getProjectConfigurations()) {
                    // Duplicates collapse in the set, so a configuration mapped several times is
                    // searched only once.
                    collaboratingConfigurations.add(pc.resolveBuildConfiguration());
                }

                // Iterate through all collaborating configuration searching for SysConfig scripts
                for (IConfiguration collaboratingConfiguration : collaboratingConfigurations) {
                    if (collaboratingConfiguration == null) {
                        continue;
                    }

                    IProject collaboratingProject = collaboratingConfiguration.getOwner().getProject();

                    // Configurations without a SysConfig tool contribute no entry.
                    ITool collaboratingTool = getSysConfigTool(collaboratingConfiguration.getToolChain());
                    if (collaboratingTool == null) {
                        continue;
                    }

                    for (IFile collaboratingScriptFile : findAllFilesOfContentType("com.ti.common.core.sysConfigScript", //$NON-NLS-1$
                        collaboratingProject)) {

                        // Scripts excluded from build in that configuration are left out. A
                        // configuration whose scripts are all excluded gets no entry.
                        if (isExcludedFromBuild(collaboratingScriptFile, collaboratingConfiguration)) {
                            continue;
                        }

                        Set<IFile> collaboratingConfigurationScripts =
                            collaboratingScripts.get(collaboratingConfiguration);

                        // Entries are created lazily, so only configurations with at least one
                        // script appear.
                        if (collaboratingConfigurationScripts == null) {
                            collaboratingScripts.put(collaboratingConfiguration,
                                collaboratingConfigurationScripts = new LinkedHashSet<IFile>());
                        }

                        collaboratingConfigurationScripts.add(collaboratingScriptFile);
                    }
                }

                // Reached only when the system settings loaded. If they could not be loaded, the
                // empty map below is returned instead.
                return collaboratingScripts;
            }
        } else {
            // Outside a System Project only the given script is returned, keyed on the active
            // configuration, which is null if the project has none. No exclusion check is made,
            // and the singleton set is immutable.
            collaboratingScripts.put(getActiveBuildConfiguration(project),
                Collections.singleton(contextSysConfigScriptFile));
        }

        return collaboratingScripts;
    }

    /**
     * Finds the project in the workspace that is designated to produce given build artifact.
     * 
     * @param buildArtifactPath
     *            The build artifact path to find owner Project for. The path is expected to be in an absolute format.
     * 
     * @return the Project that is willing to produce given build artifact or null, if no such Project is known.
     */
    public static IProject findBuildArtifactOwner(IPath buildArtifactPath) {
        // A relative path fails this assertion instead of returning null.
        Assert.isTrue(buildArtifactPath.isAbsolute());

        IWorkspaceRoot ws = ResourcesPlugin.getWorkspace().getRoot();

        // First find the project that we might be able to map the file path to
        for (IProject project : ws.getProjects()) {
            if (isCCSProject(project)) {
                IManagedProject mProject = getManagedProject(project);

                if (mProject != null) {
                    // Every configuration of the project counts, not only the active one.
                    for (IConfiguration configuration : mProject.getConfigurations()) {
                        if (buildArtifactPath.equals(getBuildArtifactLocation(configuration))) {
                            return project;
                        }
                    }
                }
            }
        }

        // Try mapping to workspace purely using physical file name
        IFile[] workspaceFiles =
            ws.findFilesForLocationURI(buildArtifactPath.toFile().toURI(), IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS);
        // The fallback matches by file system location only, team-private members included. When
        // several files share the location, the first one's project wins.
        if (workspaceFiles.length != 0) {
            // If multiple project claim the same file location we won't discriminate
            return workspaceFiles[0].getProject();
        }

        return null;
    }

    /**
     * Finds a project that given configuration references.
     * 
     * @param configuration
     *            The configuration to find the reference on.
     * @param ordinal
     *            The desired reference ordinal number, starting at 1.
     * 
     * @return The referenced project at given ordinal position or null, if no such project exists.
     */
    public static IProject findReferencedProject(IConfiguration configuration, int ordinal) {
        Map<IProject, AConfigurationSettings.ConfigurationReference> dependencies = getDependencies(configuration);
        if (dependencies != null) {
            // Counting starts at 1 in dependency order. An ordinal of 1 or less returns the first
            // project, and an ordinal past the end returns null.
            int c = 1;
            for (IProject referencedProject : dependencies.keySet()) {
                if (c++ >= ordinal) {
                    return referencedProject;
                }
            }
        }
        return null;
    }

    /**
     * Finds the first file matching given content type.
     * 
     * @param contentTypeId
     *            ID of content type to search for.
     * @param project
     *            The project to find the file in.
     * @param recurse
     *            Whether to descend into sub-directories.
     * 
     * @return The first resource matching given content type or null, if no such file is found.
     */
    public static IFile findFirstFileOfContentType(final String contentTypeId, IProject project, boolean recurse) {
        // The one-element array lets the anonymous visitor hand its result back.
        final IFile[] file = new IFile[1];

        try {
            // Member flags 0 leave out team-private and hidden resources, and DEPTH_ONE limits the
            // search to the project's direct members. Excluded and generated folders are pruned
            // together with their content.
            project.accept(new IResourceVisitor() {
                @Override
                public boolean visit(IResource r) throws CoreException {

                    // Skip resources excluded from build and generated resources
                    if (isExcludedFromBuild(r) || isGeneratedResource(r)) {
                        return false;
                    }

                    // Once a file is found, later visits leave it untouched, so the result is the
                    // first match in visit order.
                    if (file[0] == null && r.getType() == IResource.FILE
                        && CommonCorePlugin.isFileOfContentType(r.getName(), contentTypeId)) {
                        file[0] = (IFile) r;
                    }

                    // After a match, containers are no longer descended into. Resources still
                    // visited on the way out do not change the result.
                    return file[0] == null && r.getType() != IResource.FILE;
                }
            }, recurse ? IResource.DEPTH_INFINITE : IResource.DEPTH_ONE, 0);
        } catch (CoreException e) {
            // Return whatever was found so far
        }

        return file[0];
    }

    /**
     * Finds all files matching given content type.
     * 
     * @param contentTypeId
     *            ID of content type to search for.
     * @param project
     *            The project to find the file in.
     * 
     * @return The set of resources matching the content type.
     */
    public static Set<IFile> findAllFilesOfContentType(final String contentTypeId, IProject project) {
        final Set<IFile> files = new LinkedHashSet<IFile>();

        try {
            // Pruning works as in findFirstFileOfContentType. Files are kept in visit order, and a
            // failure part way through returns the files found so far.
            project.accept(new IResourceVisitor() {
                @Override
                public boolean visit(IResource r) throws CoreException {
                    // Skip resources excluded from build and generated resources
                    if (isExcludedFromBuild(r) || isGeneratedResource(r)) {
                        return false;
                    }

                    if (r.getType() == IResource.FILE && CommonCorePlugin.isFileOfContentType(r.getName(), contentTypeId)) {
                        files.add((IFile) r);
                    }

                    return r.getType() != IResource.FILE;
                }
            }, IResource.DEPTH_INFINITE, 0);
        } catch (CoreException e) {
            // Return whatever was found so far
        }

        return files;
    }

    /**
     * Finds project problem markers.
     * 
     * @param project
     *            The project to find the markers in.
     * @param severity
     *            The severity to filter the markers by.
     * 
     * @return The list of markers of the given severity. Returned list is empty in case of any error.
     */
    public static List<IMarker> findProblemMarkers(IProject project, int severity) {
        List<IMarker> markers = new LinkedList<IMarker>();

        try {
            for (IMarker m : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
                // The severity attribute is compared as an Integer object, so markers with no
                // severity set never match.
                if (Integer.valueOf(severity).equals(m.getAttribute(IMarker.SEVERITY))) {
                    markers.add(m);
                }
            }
        } catch (CoreException x) {
            // Recovering from this
        }

        return markers;
    }

    /**
     * @return The {@code Version} of the CCS MBS that was used to configure given build configuration.
     */
    public static Version getCCSMBSVersionTag(IConfiguration configuration) {
        return new CCSConfigurationSettings(configuration).getCCSMBSVersionTag();
    }

    /**
     * Tags given build configuration with the current CCS MBS version.
     */
    public static void tagWithCurrentCCSMBSVersion(IConfiguration configuration) {
        new CCSConfigurationSettings(configuration).tagWithCurrentCCSMBSVersion();
    }

    /**
     * Checks if given project is CCS targeted based on it's configuration data.
     * 
     * @param project
     *            The project to check.
     */
    public static boolean isCCSProject(IProject project) {
        return CCSIDEServices.isCCSProject(project);
    }

    /**
     * Checks if given project is a CCS System Project by determining it's Output Type.
     * 
     * @param project
     *            The project to check.
     */
    public static boolean isSystemProject(IProject project) {
        if (!isCCSProject(project)) {
            return false;
        }

        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration != null) {
            // Only the active build configuration decides, and subtypes of SYSTEM count too. The
            // same rule applies to the executable and static library checks below.
            return getOutputType(configuration).isSubTypeOf(OutputType.SYSTEM);
        }

        return false;
    }

    /**
     * Checks if given project is a CCS Executable Project by determining it's Output Type.
     * 
     * @param project
     *            The project to check.
     */
    public static boolean isExecutableProject(IProject project) {
        if (!isCCSProject(project)) {
            return false;
        }

        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration != null) {
            return getOutputType(configuration).isSubTypeOf(OutputType.EXECUTABLE);
        }

        return false;
    }

    /**
     * Checks if given project is a CCS Static Library Project by determining it's Output Type.
     * 
     * @param project
     *            The project to check.
     */
    public static boolean isStaticLibraryProject(IProject project) {
        if (!isCCSProject(project)) {
            return false;
        }

        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration != null) {
            return getOutputType(configuration).isSubTypeOf(OutputType.STATIC_LIBRARY);
        }

        return false;
    }

    /**
     * Checks if given project is assembly only.
     * 
     * @param project
     *            The project to check.
     */
    public static boolean isAssemblyOnlyProject(IProject project) {
        Map<String, String> tps = CCSProjectSettings.INSTANCE.getTemplateProperties(project);
        if (tps == null) {
            return false;
        }

        // A missing property parses as false. Only "true", in any letter case, gives true.
        return Boolean.parseBoolean(tps.get("isAssemblyOnly")); //$NON-NLS-1$
    }

    /**
     * Does given project have any mechanism that prepare source files for a build via Sys Config?
     */
    public static boolean isSysConfigEnabledProject(IProject project) {
        if (!isCCSProject(project)) {
            return false;
        }

        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration != null) {
            return getSysConfigTool(configuration.getToolChain()) != null;
        }

        return false;
    }

    /**
     * Does given project have any mechanism that prepare source files for a build via OptiShare?
     */
    public static boolean isOptiShareEnabledProject(IProject project) {
        if (!isCCSProject(project)) {
            return false;
        }

        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration != null) {
            return isSecondaryToolEnabled(getOptiShareTool(configuration.getToolChain()));
        }

        return false;
    }

    /**
     * Does given project have any mechanism that prepare source files for a build via SysConfig's Image Creator
     * extension?
     */
    public static boolean isImageCreatorEnabledProject(IProject project) {
        if (!isSysConfigEnabledProject(project)) {
            return false;
        }

        // Look for the image creator script file
        IFile scriptFile = project.getFile(IMAGE_CREATOR_SCRIPT_FILENAME);

        // Project has script file??
        if ((scriptFile == null) || (!scriptFile.isAccessible())) {
            // Only a script at the project root counts, and it must be accessible. The project
            // must also be SysConfig enabled, which is checked first.
            return false;
        }

        return true;
    }

    /**
     * Resolves the build state of given project's build artifact for the active build configuration.
     */
    public static boolean isProjectBuilt(IProject project) {
        // If we have no build artifact we don't expect that the project is built
        File buildArtifactFile = getBuildArtifactLocation(project).toFile();
        // The artifact of the active configuration must exist as a regular file before the
        // configuration is consulted.
        if (!buildArtifactFile.isFile()) {
            return false;
        }

        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration == null) {
            return false;
        }

        // If we have it but the configuration requests a build even to validate it, we wouldn't consider that it's built
        // yet either
        if (configuration.needsRebuild() || configuration.needsFullRebuild()) {
            // A pending rebuild of either kind means the artifact may be stale, so the project
            // counts as not built.
            return false;
        }

        return true;
    }

    /**
     * @return {@code true} if given project's active build configuration requires program level compilation by the
     *         compiler, {@code false} otherwise.
     */
    public static boolean isInProgramCompilationMode(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration == null) {
            return false;
        }

        return isInProgramCompilationMode(configuration);
    }

    /**
     * @return {@code true} if given build configuration requires program level compilation by the compiler,
     *         {@code false} otherwise.
     */
    public static boolean isInProgramCompilationMode(IConfiguration configuration) {
        ITool compilerTool = getTICompilerTool(configuration.getToolChain());
        if (compilerTool == null) {
            // We are being asked for something that doesn't exist, return the safe answer
            return false;
        }

        return isInProgramCompilationMode(compilerTool);
    }

    /**
     * @return {@code true} if the "PROGRAM_LEVEL_COMPILE" option of given compiler tool is present and set to
     *         {@code true}, {@code false} if the option is not present, is set to {@code false} or its value can not
     *         be read.
     */
    public static boolean isInProgramCompilationMode(ITool compilerTool) {
        IOption pmOption = getProgramCompilationModeOption(compilerTool);
        if (pmOption == null) {
            // We are being asked for something that doesn't exist, return the safe answer
            return false;
        }

        try {
            // getBooleanValue throws for non-boolean options. That case and a missing option both
            // answer false.
            return pmOption.getBooleanValue();
        } catch (BuildException e) {
            // Should not happen since we are checking the value type already
            return false;
        }
    }

    /**
     * Checks if given source file is one that should be exempt from program level compilation mode of given
     * configuration: files with ".cla" extension and files overriding build options are exempt.
     */
    public static boolean isFileExemptFromProgramCompilationMode(IFile file, IConfiguration configuration) {
        // Ignore non-present resources
        if (file == null) {
            return false;
        }
        // The extension match ignores case, so ".CLA" is exempt too. A file with no extension is
        // exempt only if it overrides options.
        if (!doesFileOverrideBuildOptions(file, configuration) && !("cla".equalsIgnoreCase(file.getFileExtension()))) { //$NON-NLS-1$
            return false;
        }

        return true;
    }

    /**
     * @return True, if given file overrides any of the build configuration options, false otherwise.
     */
    public static boolean doesFileOverrideBuildOptions(IFile file, IConfiguration configuration) {
        // Resource configurations are keyed on the workspace full path string, e.g.
        // "/proj/src/a.c".
        IResourceConfiguration rc = configuration.getResourceConfiguration(file.getFullPath().toString());
        // A file excluded from build overrides nothing.
        if (rc == null || rc.isExcluded()) {
            return false;
        }

        // Any custom build step applicability other than disabled counts as an override.
        if (rc.getRcbsApplicability() != IResourceConfiguration.KIND_DISABLE_RCBS_TOOL) {
            // A custom build step is applied to the file
            return true;
        }

        // See if there is any tool option defined on the file level
        for (ITool tool : rc.getTools()) {
            for (IOption option : tool.getOptions()) {
                // An option held by the file-level tool itself, rather than inherited through its
                // superclass, was set on the file.
                if (option.getOptionHolder() == tool) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Resolves and formats given source file's specific flags passed to MBS.
     * 
     * @param sourceFileName
     *            The name of the file to resolve the flags for.
     * @param configuration
     *            The build configuration to resolve the flags in.
     */
    public static List<String> getSourceSpecificFlags(String sourceFileName, IConfiguration configuration) {
        ITool compilerTool = getCompilerTool(configuration.getToolChain());
        if (compilerTool == null) {
            // Returns null, not an empty list, when the configuration has no compiler tool.
            return null;
        }

        return CompilerCommandLineGenerator.getSourceSpecificFlags(sourceFileName, compilerTool);
    }

    /**
     * Determines the ISA family that given project belongs to.
     */
    public static ISAFamily getISAFamily(IProject project) {
        // Sources are tried in order: the CCS project settings, the managed project type id, then
        // the legacy version 2 settings. The legacy settings are read only for projects without
        // managed build data.
        ISAFamily family = CCSProjectSettings.getISAFamily(project);
        if (family == null) {
            IManagedProject managedProject = getManagedProject(project);
            if (managedProject != null) {
                family = getISAFamily(managedProject.getProjectType());
            } else {
                // Detect ISA family from legacy project settings
                if (LegacyProjectSettings.isV2(project)) {
                    String isaFamilyId = LegacyProjectSettings.getISAFamily(project);
                    family = ISAFamily.getInstance(isaFamilyId);
                }
            }
        }

        return family;
    }

    public static ISAFamily getISAFamily(IProjectType projectType) {
        if (projectType == null) {
            return null;
        }

        String projectTypeId = projectType.getId();
        if (projectTypeId.startsWith(TI_BUILD_DEFINITIONS)) {
            // The family id is the segment right after the prefix. For
            // "com.ti.ccstudio.buildDefinitions.MSP430.ProjectType", as built from
            // FMT__PROJECT_TYPE_ID, start is the dot after the prefix and end the next dot, giving
            // "MSP430".
            int start = projectTypeId.indexOf('.', TI_BUILD_DEFINITIONS.length());
            int end = projectTypeId.indexOf('.', start + 1);

            // An id with no further dot after that segment is not recognized and yields null.
            if (start != -1 && end != -1) {
                String isaFamilyId = projectTypeId.substring(start + 1, end);
                return ISAFamily.getInstance(isaFamilyId);
            }
        }

        // We don't recognize the ID we have, return null
        return null;
    }

    /**
     * @return The ISA family that given build configuration belongs to.
     */
    public static ISAFamily getISAFamily(IConfiguration configuration) {
        return getISAFamily(configuration.getOwner().getProject());
    }

    /**
     * Resolves the ISA object that given project belongs to.
     */
    public static ISA getISA(IProject project) {
        Device device = getDevice(project);
        if (device != null) {
            return device.getISA();
        }

        return null;
    }

    /**
     * @return The ISA that given build configuration belongs to.
     */
    public static ISA getISA(IConfiguration configuration) {
        Device device = getDevice(configuration);
        if (device != null) {
            return device.getISA();
        }

        return null;
    }

    /**
     * Determines the code generation tool version used for the active build configuration of given project. The returned
     * {@code Version} is resolved as the preferred version if the active configuration references code generation tool
     * that is not supported by CCS.
     * 
     * @param project
     *            The project to get the codegen version for.
     */
    public static Version getCodegenVersion(IProject project) {
        return getCodegenVersion(project, true);
    }

    /**
     * Determines the code generation tool version used for the active build configuration of given project.
     * 
     * @param project
     *            The project to get the codegen version for.
     * @param searchForSupportedVersion
     *            If {@code true}, the returned {@code Version} is resolved as the preferred version if the active
     *            configuration references code generation tool that is not supported by CCS.
     */
    public static Version getCodegenVersion(IProject project, boolean searchForSupportedVersion) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration == null) {
            return null;
        }

        return getCodegenVersion(configuration, searchForSupportedVersion);
    }

    /**
     * Determines the code generation tool version used for the given build configuration. The returned {@code Version}
     * is resolved as the preferred version if the given configuration references code generation tool that is not
     * supported by CCS.
     * 
     * @param configuration
     *            The build configuration to get the codegen version for.
     */
    public static Version getCodegenVersion(IConfiguration configuration) {
        return getCodegenVersion(configuration, true);
    }

    /**
     * Determines the code generation tool version used for the given build configuration.
     * 
     * @param configuration
     *            The build configuration to get the codegen version for.
     * @param searchForSupportedVersion
     *            Use the codegen configuration tagged for the given configuration or search and pick a likely supported
     *            version.
     */
    public static Version getCodegenVersion(IConfiguration configuration, boolean searchForSupportedVersion) {
        return getCodegenVersion(configuration, searchForSupportedVersion, false);
    }

    /**
     * Determines the code generation tool version used for the given build configuration.
     * 
     * @param configuration
     *            The build configuration to get the codegen version for.
     * @param searchForSupportedVersion
     *            Use the codegen configuration tagged for the given configuration or search and pick a likely supported
     *            version.
     * @param strictSearch
     *            If true, the returned version gets resolved with search restricted to the codegen releases likely
     *            associated with the device of the configuration.
     */
    public static Version getCodegenVersion(
        IConfiguration configuration,
        boolean searchForSupportedVersion,
        boolean strictSearch) {

        // The tagged version is the starting point. It is also the result when no search is
        // requested.
        Version codegenVersion = new CCSConfigurationSettings(configuration).getCodegenToolVersion();

        if (searchForSupportedVersion) {
            Version supportedCodegenVersion = null;

            // Strict search uses device-specific settings
            if (strictSearch) {
                // Strict search needs a resolvable device. An unknown device leaves the result
                // null.
                Device device = getDevice(configuration);
                if (device != null) {
                    supportedCodegenVersion =
                        CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device, codegenVersion);
                }
            }
            // Otherwise we are less specific, finding a match for the family
            else {
                // Non-strict search matches on the ISA family only. An unresolvable family keeps
                // the tagged version.
                ISAFamily isaFamily = getISAFamily(configuration);
                if (isaFamily != null) {
                    supportedCodegenVersion =
                        CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(isaFamily, codegenVersion);
                }
            }

            // Non-strict search keeps the tagged version when no supported one is found. Strict
            // search returns its result even when that is null, so a device with no matching
            // release yields null.
            if (supportedCodegenVersion != null || strictSearch) {
                // Use the supported version.
                codegenVersion = supportedCodegenVersion;
            }
        }

        return codegenVersion;
    }

    /**
     * @return The {@code IPath} to the code generation tool in use by the active build configuration of given project.
     */
    public static IPath getCompilerLocation(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration == null) {
            return null;
        }

        return getCompilerLocation(configuration);
    }

    /**
     * @return The {@code IPath} to the code generation tool in use by given build configuration.
     */
    public static IPath getCompilerLocation(IConfiguration configuration) {
        ISAFamily isaFamily = getISAFamily(configuration);
        if (isaFamily == null) {
            return null;
        }

        Version compilerVersion = getCodegenVersion(configuration);
        if (compilerVersion == null) {
            return null;
        }

        CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, compilerVersion);
        if (tool == null) {
            return null;
        }

        return tool.getLocation();
    }

    /**
     * @return {@code true}, if given build configuration is configured to used TI tool chain, {@code false} otherwise.
     */
    public static boolean isUsingTIToolChain(IConfiguration bc) {
        Version toolVersion = getCodegenVersion(bc);

        if (toolVersion == null) {
            return false;
        }

        if (toolVersion.toolChain == ToolChain.TI) {
            return true;
        }
        return false;
    }

    /**
     * @return {@code true}, if given build configuration is configured to used TIClang tool chain, {@code false}
     *         otherwise.
     */
    public static boolean isUsingTIClangToolChain(IConfiguration bc) {
        Version toolVersion = getCodegenVersion(bc);

        if (toolVersion == null) {
            return false;
        }

        if (toolVersion.toolChain == ToolChain.TICLANG) {
            return true;
        }
        return false;
    }

    /**
     * @return {@code true}, if given build configuration is configured to used GNU tool chain, {@code false} otherwise.
     */
    public static boolean isUsingGNUToolChain(IConfiguration bc) {
        Version toolVersion = getCodegenVersion(bc);

        if (toolVersion == null) {
            return false;
        }

        if (toolVersion.toolChain == ToolChain.GNU) {
            return true;
        }
        return false;
    }

    /**
     * @return The {@code Target} of the active build configuration of given project.
     */
    public static Target getTarget(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration == null) {
            return null;
        }

        return getTarget(configuration);
    }

    /**
     * @return The {@code Target} of given build configuration.
     */
    public static Target getTarget(IConfiguration configuration) {
        Device device = getDevice(configuration);
        if (device == null) {
            return null;
        }
        if (device.isReal()) {
            return ((RealDevice) device).getTarget();
        }

        return null;
    }

    /**
     * @return The {@code Device} of the active build configuration of given Project.
     */
    public static Device getDevice(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration == null) {
            return null;
        }

        return getDevice(configuration);
    }

    /**
     * @param configuration
     *            The {@code IConfiguration}.
     * 
     * @return The {@code Device} of the given build configuration.
     */
    public static Device getDevice(IConfiguration configuration) {
        return Device.getInstance(getDeviceId(configuration));
    }

    /**
     * @param project
     *            The Project.
     * 
     * @return The ID of the {@code Device} of the active build configuration of given project, regardless whether it
     *         associates with a valid device or not, or null if the project has no active build configuration.
     */
    public static String getDeviceId(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration == null) {
            return null;
        }

        return getDeviceId(configuration);
    }

    /**
     * @param configuration
     *            The {@code IConfiguration}.
     * 
     * @return ID of the {@code Device} of the given configuration.
     */
    public static String getDeviceId(IConfiguration configuration) {
        return new CCSConfigurationSettings(configuration).getDeviceId();
    }

    /**
     * @return The {@code Cpu} from the active build configuration of given project.
     */
    public static SystemSetupReader.Cpu getDeviceCore(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration == null) {
            return null;
        }

        return getDeviceCore(configuration);
    }

    /**
     * @return The {@code Cpu} from the build configuration.
     */
    public static SystemSetupReader.Cpu getDeviceCore(IConfiguration configuration) {
        return new CCSConfigurationSettings(configuration).getDeviceCore();
    }

    public static Map<IPath, SystemSetupReader.Cpu> getBuildArtifactLocationsToCores(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration == null) {
            // Returns null, not an empty map, when the project has no active configuration.
            return null;
        }

        return getBuildArtifactLocationsToCores(configuration);
    }

    /**
     * Resolves an artifact location to CPU association table for given build configuration. For Executable Projects
     * the table holds the configuration's own build artifact; for System Projects it holds the build artifacts of the
     * mapped build configurations.
     * 
     * @param configuration
     *            The build configuration.
     * 
     * @return Table containing artifact location to CPU associations.
     */
    public static Map<IPath, SystemSetupReader.Cpu> getBuildArtifactLocationsToCores(IConfiguration configuration) {
        IProject project = configuration.getOwner().getProject();

        Map<IPath, SystemSetupReader.Cpu> coresToLocations = new LinkedHashMap<IPath, SystemSetupReader.Cpu>();

        // Executable Projects map their own artifact to the configuration's core. System Projects
        // map each mapped configuration's artifact to the core named by the mapping. Any other
        // project gets an empty map.
        if (isExecutableProject(project)) {
            IPath bal = getBuildArtifactLocation(configuration);
            // Null or empty artifact locations are not recorded.
            if (bal != null && !bal.isEmpty()) {
                coresToLocations.put(bal, getDeviceCore(configuration));
            }
        } else if (isSystemProject(project)) {
            SystemProjectSettings sps = SystemProjectSettings.loadSystemProjectSettings(project);

            if (sps != null) {
                Target target = getTarget(configuration);
                // Cores can only be resolved on a real target; otherwise the map stays empty.
                if (target != null && target.isReal()) {
                    // Iterate mapping configurations. 
                    for (MappingConfiguration mc : sps.getMappingConfigurations()) {
                        // Mappings whose device, project configuration or build configuration can
                        // not be resolved are skipped without notice.
                        RealDevice device = target.findDeviceByCoreId(mc.id);
                        if (device == null) {
                            // Target does not define device, no way to tell core for sure
                            continue;
                        }

                        ProjectConfiguration pc = mc.findProjectConfiguration();
                        if (pc == null) {
                            // Can't find project configuration by name
                            continue;
                        }

                        IConfiguration referencedConfiguration = pc.resolveBuildConfiguration();
                        if (referencedConfiguration == null) {
                            // Can't resolve referenced build configuration 
                            continue;
                        }

                        IPath bal = getBuildArtifactLocation(referencedConfiguration);
                        if (bal != null && !bal.isEmpty()) {
                            // If two mappings produce the same artifact path, one entry remains.
                            // It keeps the earlier position but holds the later core.
                            coresToLocations.put(bal, device.findCoreById(mc.id));
                        }
                    }

                    return coresToLocations;
                }
            }
        }

        return coresToLocations;
    }

    /**
     * @return Gets the map file path from the active build configuration of given project, located by looking for the
     *         MAP_FILE attribute in the linker tool or {@code Path#EMPTY} if no such attribute is found.
     */
    public static IPath getMapFilePath(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration == null) {
            return Path.EMPTY;
        }

        return getMapFilePath(configuration);
    }

    /**
     * @return Gets the map file path from given build configuration, located by looking for MAP_FILE attribute in the
     *         linker tool of given configuration or {@code Path#EMPTY} if no such attribute is found.
     */
    public static IPath getMapFilePath(IConfiguration configuration) {
        ITool linkerTool = getLinkerTool(configuration.getToolChain());
        if (linkerTool == null) {
            return Path.EMPTY;
        }

        IOption mapFileOption = getMapFileOption(linkerTool);
        if (mapFileOption == null) {
            return Path.EMPTY;
        }

        try {
            String value = mapFileOption.getStringValue();

            // Expand available macros
            value = expandMacros(value, mapFileOption, linkerTool);

            // Macros are expanded before the value is parsed as an OS path.
            IPath path = Path.fromOSString(value);

            if (path.isEmpty()) {
                return Path.EMPTY;
            }

            // Pre-pend build directory before returning the path unless it is an absolute one.
            if (!path.isAbsolute()) {
                // A relative value such as "app.map" becomes "<build directory>/app.map". An
                // absolute value is returned as is.
                path = getBuildDirectory(configuration).append(path);
            }

            return path;
        } catch (BuildException e) {
            // An unreadable option value gives Path.EMPTY, the same as a missing option.
            return Path.EMPTY;
        }
    }

    //TODO: Refactor getMapFilePath into a generic private method that resolves the path for a given attribute
    /**
     * @return Gets the XML link info file path from the active build configuration of given project, located by
     *         looking for XML_LINK_INFO attribute in the linker tool or {@code Path#EMPTY} if no such attribute is
     *         found.
     */
    public static IPath getXMLLinkInfoPath(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration == null) {
            return Path.EMPTY;
        }

        return getXMLLinkInfoPath(configuration);
    }

    /**
     * @return Gets the XML link info file path from given build configuration, located by looking for XML_LINK_INFO
     *         attribute in the linker tool of given configuration or {@code Path#EMPTY} if no such attribute is found.
     */
    public static IPath getXMLLinkInfoPath(IConfiguration configuration) {
        ITool linkerTool = getLinkerTool(configuration.getToolChain());
        if (linkerTool == null) {
            return Path.EMPTY;
        }

        IOption xmlLinkInfoOption = getXMLLinkInfoOption(linkerTool);
        if (xmlLinkInfoOption == null) {
            return Path.EMPTY;
        }

        try {
            String value = xmlLinkInfoOption.getStringValue();

            // Expand available macros
            value = expandMacros(value, xmlLinkInfoOption, linkerTool);

            IPath path = Path.fromOSString(value);

            if (path.isEmpty()) {
                return Path.EMPTY;
            }

            // Pre-pend build directory before returning the path unless it is an absolute one.
            if (!path.isAbsolute()) {
                // Same rule as for the map file: a relative value is placed under the build
                // directory and an absolute one is kept.
                path = getBuildDirectory(configuration).append(path);
            }

            return path;
        } catch (BuildException e) {
            return Path.EMPTY;
        }
    }

    /**
     * @param project
     *            A CCS project to find the source lookup path for.
     * 
     * @return Source lookup path for given project, defined by the active build configuration. Returns null if the
     *         project has no active build configuration.
     */
    public static Set<IPath> getSourceLookupPath(IProject project) {
        IConfiguration configuration = getActiveBuildConfiguration(project);
        if (configuration != null) {
            return getSourceLookupPath(configuration);
        }

        // Returns null, not an empty set, when there is no active configuration.
        return null;
    }

    /**
     * @param configuration
     *            A CCS build configuration to find the source lookup path for.
     * 
     * @return Source lookup path for given build configuration, made of the project source paths and the product
     *         source paths.
     */
    public static Set<IPath> getSourceLookupPath(IConfiguration configuration) {
        // Project source paths come first. The set drops later duplicates and keeps each path at
        // its first position.
        Set<IPath> sourceLookupPath = new LinkedHashSet<IPath>();

        // Project source paths
        sourceLookupPath.addAll(CCSProjectSettings.INSTANCE.getSourceLookupPath(configuration.getOwner().getProject(), true));

        // Product source paths
        AConfigurationSettings settings = getConfigurationSettings(configuration);
        if (settings != null) {
            sourceLookupPath.addAll(settings.getProductSourceLookupPath());
        }

        return sourceLookupPath;
    }

    /**
     * @param tool
     *            The tool to retrieve the flags for.
     * 
     * @return List of the raw flags given tool is being invoked with as managed build options don't provide a sound
     *         model for flags.
     */
    public static List<String> getRawToolFlags(ITool tool) {
        List<String> list = new LinkedList<String>();

        IConfiguration configuration = getConfiguration(tool);

        // The substitutor answers every macro, single or list, with a reference built by
        // createMacroRef from the macro's name. The flags therefore keep macro references instead
        // of values.
        String[] flags = ((Tool) tool).getToolCommandFlags(null, null, //
            new SupplierBasedCdtVariableSubstitutor(null, null, null) {
                @Override
                public String resolveToString(String macroName) throws CdtVariableException {
                    return createMacroRef(macroName);
                }

                @Override
                public String[] resolveToStringList(String macroName) throws CdtVariableException {
                    return new String[] { createMacroRef(macroName) };
                }
            },
            BuildMacroProvider.getDefault());
        list.addAll(Arrays.asList(flags));

        // Append the additional flags stored with the configuration settings
        String additionalFlags =
            new CCSConfigurationSettings(configuration).get(CCSConfigurationSettings.LEGACY_STG__ADDITIONAL_FLAGS(tool));
        // The additional flags are appended after the managed flags as one element, without being
        // split.
        if (additionalFlags != null && !additionalFlags.isEmpty()) {
            list.add(additionalFlags);
        }

        return list;
    }

    /**
     * @param tool
     *            The tool to retrieve the flags for.
     * 
     * @return String of the raw flags given tool is being invoked with as managed build options don't provide a sound
     *         model for flags.
     */
    public static String getRawToolFlagsString(ITool tool) {
        StringBuilder sb = new StringBuilder();

        for (String flag : getRawToolFlags(tool)) {
            // Every flag is followed by a space, including the last one: ["-O2", "-g"] gives "-O2
            // -g ".
            sb.append(flag + ' ');
        }

        return sb.toString();
    }

    /**
     * @param tool
     *            The tool to retrieve the flags for.
     * 
     * @return List of the macro expanded flags given tool is being invoked with.
     */
    public static List<String> getExpandedToolFlags(ITool tool) {
        List<String> list = new LinkedList<String>();

        IConfiguration configuration = getConfiguration(tool);

        // Unlike getRawToolFlags, macros are expanded here. Additional flags are still appended as
        // one unsplit element.
        String[] flags = ((Tool) tool).getToolCommandFlags(null, null,
            new BuildfileMacroSubstitutor(null, "", " "), BuildMacroProvider.getDefault()); //$NON-NLS-1$//$NON-NLS-2$
        list.addAll(Arrays.asList(flags));

        // Append the additional flags stored with the configuration settings
        String additionalFlags = new CCSConfigurationSettings(configuration)
            .get(CCSConfigurationSettings.LEGACY_STG__ADDITIONAL_FLAGS(tool));
        if (additionalFlags != null && !additionalFlags.isEmpty()) {
            list.add(additionalFlags);
        }

        return list;
    }

    /**
     * Composes, quotes and formats a compiler command for given file.
     * 
     * @param sourceFile
     *            The source file to be compiled. Must not be {@code null}.
     * @param additionalFlags
     *            The additional flags to include.
     * 
     * @deprecated use {@link #getCompilerToolCommandLine(IFile, String[])} instead
     */
    @Deprecated
    public static String getTICompilerToolCommandLine(IFile sourceFile, String[] additionalFlags) {
        return getTICompilerToolCommandLine(sourceFile, additionalFlags, false);
    }

    /**
     * Composes, quotes and formats a compiler command for given file.
     * 
     * @param sourceFile
     *            The source file to be compiled. Must not be {@code null}.
     * @param additionalFlags
     *            The additional flags to include.
     * 
     * @deprecated use {@link #getCompilerToolCommandLine(IFile, String[], boolean)} instead
     */
    @Deprecated
    public static String getTICompilerToolCommandLine(IFile sourceFile, String[] additionalFlags, boolean makeRelativeToProject) {
        return getTICompilerToolCommandLine(sourceFile, additionalFlags, true, makeRelativeToProject);
    }

    /**
     * Composes a compiler command for given file with optional macro expansion.
     * 
     * @param sourceFile
     *            The source file to be compiled. Must not be {@code null}.
     * @param additionalFlags
     *            The additional flags to include.
     * @param expandMacros
     *            Flag that indicates whether to satisfy available macros.
     * @param makeRelativeToProject Flag making relative input file paths relative to the project location instead of
     *        the build directory.
     * 
     * @deprecated use {@link #getCompilerToolCommandLine(IFile, String[], boolean, boolean)} instead
     */
    @Deprecated
    public static String getTICompilerToolCommandLine(
        IFile sourceFile,
        String[] additionalFlags,
        boolean expandMacros,
        boolean makeRelativeToProject) {

        IConfiguration configuration = getActiveBuildConfiguration(sourceFile.getProject());
        if (configuration == null) {
            return null;
        }

        return getTICompilerToolCommandLine(sourceFile, additionalFlags, configuration, expandMacros, makeRelativeToProject);
    }

    /**
     * Composes a compiler command for given file with optional macro expansion.
     * 
     * @param sourceFile
     *            The source file to be compiled. Must not be {@code null}.
     * @param additionalFlags
     *            The additional flags to include.
     * @param configuration
     *            The configuration of the file to include in the command line.
     * @param expandMacros
     *            Flag that indicates whether to satisfy available macros.
     * @param makeRelativeToProject Flag making relative input file paths relative to the project location instead of
     *        the build directory.
     * 
     */
    @Deprecated
    public static String getTICompilerToolCommandLine(
        IFile sourceFile,
        String[] additionalFlags,
        IConfiguration configuration,
        boolean expandMacros,
        boolean makeRelativeToProject) {

        // This variant only checks that the configuration uses the TI tool chain, then delegates
        // to getCompilerToolCommandLine.
        ITool compilerTool = getTICompilerTool(configuration.getToolChain());
        if (compilerTool == null) {
            return null;
        }

        return getCompilerToolCommandLine(sourceFile, additionalFlags, configuration, expandMacros, makeRelativeToProject);
    }

    /**
     * Composes, quotes and formats a compiler command for given file.
     * 
     * @param sourceFile
     *            The source file to be compiled. Must not be {@code null}.
     * @param additionalFlags
     *            The additional flags to include.
     */
    public static String getCompilerToolCommandLine(IFile sourceFile, String[] additionalFlags) {
        return getCompilerToolCommandLine(sourceFile, additionalFlags, false);
    }

    /**
     * Composes, quotes and formats a compiler command for given file.
     * 
     * @param sourceFile
     *            The source file to be compiled. Must not be {@code null}.
     * @param additionalFlags
     *            The additional flags to include.
     */
    public static String getCompilerToolCommandLine(IFile sourceFile, String[] additionalFlags, boolean makeRelativeToProject) {
        return getCompilerToolCommandLine(sourceFile, additionalFlags, true, makeRelativeToProject);
    }

    /**
     * Composes a compiler command for given file with optional macro expansion.
     * 
     * @param sourceFile
     *            The source file to be compiled. Must not be {@code null}.
     * @param additionalFlags
     *            The additional flags to include.
     * @param expandMacros
     *            Flag that indicates whether to satisfy available macros.
     * @param makeRelativeToProject Flag making relative input file paths relative to the project location instead of
     *        the build directory.
     */
    public static String getCompilerToolCommandLine(
        IFile sourceFile,
        String[] additionalFlags,
        boolean expandMacros,
        boolean makeRelativeToProject) {

        // Uses the active configuration and returns null if the project has none.
        IConfiguration configuration = getActiveBuildConfiguration(sourceFile.getProject());
        if (configuration == null) {
            return null;
        }

        return getCompilerToolCommandLine(sourceFile, additionalFlags, configuration, expandMacros, makeRelativeToProject);
    }

    /**
     * Composes a compiler command for given file with optional macro expansion.
     * 
     * @param sourceFile
     *            The source file to be compiled. Must not be {@code null}.
     * @param additionalFlags
     *            The additional flags to include.
     * @param configuration
     *            The configuration of the file to include in the command line.
     * @param expandMacros
     *            Flag that indicates whether to satisfy available macros.
     * @param makeRelativeToProject Flag making relative input file paths relative to the project location instead of
     *        the build directory.
     */
    public static String getCompilerToolCommandLine(
        IFile sourceFile,
        String[] additionalFlags,
        IConfiguration configuration,
        boolean expandMacros,
        boolean makeRelativeToProject) {

        // Files that are not compileable sources yield null before any tool is looked up.
        if (!isCompileableSourceFile(sourceFile)) {
            return null;
        }

        ITool compilerTool = getCompilerTool(configuration.getToolChain());
        if (compilerTool == null) {
            return null;
        }

        IResourceInfo resourceInfo = configuration.getResourceInfo(sourceFile.getProjectRelativePath(), false);
        if (resourceInfo instanceof IFileInfo) {
            IFileInfo fileInfo = (IFileInfo) resourceInfo;

            // A file-level tool derived from the configuration's compiler replaces it, so the
            // file's own options are used. Files without file-level settings use the configuration
            // tool.
            for (ITool tool : fileInfo.getTools()) {
                if (tool.getSuperClass() == compilerTool) {
                    compilerTool = tool;
                    break;
                }
            }
        }

        // Will build a file with the same name in same location but with different extension depending on compiler type (even
        // for custom file build steps.
        String outputExtension = compilerTool.getOutputExtension(sourceFile.getFileExtension());
        IPath inputFilePath = sourceFile.getProjectRelativePath();
        // The output keeps the input's project relative path and swaps the extension. For example,
        // "src/main.c" with output extension "obj" gives "src/main.obj".
        IPath outputFilePath =
            inputFilePath.removeFileExtension().addFileExtension(outputExtension);

        try {
            List<String> flagList = new LinkedList<String>();

            String[] flags =
                ((Tool) compilerTool).getToolCommandFlags(inputFilePath, outputFilePath,
                    new BuildfileMacroSubstitutor(null, "", " "), //$NON-NLS-1$ //$NON-NLS-2$
                    BuildMacroProvider.getDefault());
            flagList.addAll(Arrays.asList(flags));

            if (additionalFlags != null) {
                flagList.addAll(Arrays.asList(additionalFlags));
            }

            String inputFile = null;
            // A project file is given relative to the project, prefixed with "../" unless
            // makeRelativeToProject is set, so "src/main.c" becomes "../src/main.c". A linked file
            // is given by its absolute location, and a linked file without a location yields null.
            if (!sourceFile.isLinked()) {
                inputFile = inputFilePath.toString();

                if (!makeRelativeToProject) {
                    // Make it relative to the build directory which is assumed to be the same as project's
                    inputFile = "../" + inputFile; //$NON-NLS-1$
                }
            } else {
                IPath sourceFileLocation = sourceFile.getLocation();
                if (sourceFileLocation == null) {
                    return null;
                }

                inputFile = sourceFileLocation.toString();
            }

            // The cast assumes the tool's generator is the compiler generator. Any failure here or
            // while generating is logged and null is returned.
            CompilerCommandLineGenerator cclg =
                (CompilerCommandLineGenerator) compilerTool.getCommandLineGenerator();

            IManagedCommandLineInfo mcli =
                cclg.generateCommandLineInfo(compilerTool, compilerTool.getToolCommand(),
                    flagList.toArray(new String[flagList.size()]), compilerTool.getOutputFlag(),
                    compilerTool.getOutputPrefix(), outputFilePath.toString(),
                    new String[] { inputFile }, compilerTool.getCommandLinePattern(), sourceFile,
                    sourceFile.getLocation(), isGeneratedResource(sourceFile));

            String commandLine = mcli.getCommandLine();

            // Expansion gets the input and output paths so file-related macros resolve against
            // this file.
            if (expandMacros) {
                commandLine =
                    expandMacros(commandLine, inputFilePath, outputFilePath, compilerTool);
            }

            return commandLine;

        } catch (Exception x) {
            ProjectCorePlugin.log(x);
        }

        return null;
    }

    /**
     * Composes a linker command for the specified build configuration with optional macro expansion.
     * 
     * @param additionalFlags
     *            The additional flags to include.
     * @param configuration
     *            The configuration of the linker.
     * @param expandMacros
     *            Flag that indicates whether to satisfy available macros.
     */
    public static String getLinkerToolCommandLine(
        String[] additionalFlags,
        IConfiguration configuration,
        boolean expandMacros) {

        ITool linkerTool = getLinkerTool(configuration.getToolChain());
        if (linkerTool == null) {
            return null;
        }

        try {
            // Starts from the macro-expanded linker flags, then appends the caller's flags.
            List<String> flagList = getExpandedToolFlags(linkerTool);
            if (additionalFlags != null) {
                flagList.addAll(Arrays.asList(additionalFlags));
            }

            LinkerCommandLineGenerator lclg =
                (LinkerCommandLineGenerator) linkerTool.getCommandLineGenerator();

            // The output name is the configuration's build artifact location, and no inputs are
            // passed.
            IManagedCommandLineInfo mcli =
                lclg.generateCommandLineInfo(linkerTool, linkerTool.getToolCommand(),
                    flagList.toArray(new String[flagList.size()]), linkerTool.getOutputFlag(),
                    linkerTool.getOutputPrefix(), getBuildArtifactLocation(configuration).toString(),
                    null, linkerTool.getCommandLinePattern());

            String commandLine = mcli.getCommandLine();

            if (expandMacros) {
                commandLine = expandMacros(commandLine, configuration);
            }

            return commandLine;

        } catch (Exception x) {
            ProjectCorePlugin.log(x);
        }

        return null;
    }

    /**
     * Composes a command that can be used to get a canonical version of the command line options in given tool's
     * configuration.
     * 
     * @param tool
     *            The configuration of the compile/link tool.
     * 
     * @return The command line, or null if given tool is not a compiler or linker tool or the command can not be
     *         composed.
     */
    public static String getCanonicalizeOptionsCommandLine(ITool tool, boolean ignoreSystemSpecificSettings) {
        // The check uses the root of the superclass chain, so project and file-level tools derived
        // from the base compiler or linker also qualify.
        String baseToolId = getRootSuperClass(tool).getId();

        if (!"com.ti.ccstudio.buildDefinitions.baseCompilerTool".equals(baseToolId) //$NON-NLS-1$
            && !"com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(baseToolId)) { //$NON-NLS-1$
            // We support only compile/link tools
            return null;
        }

        try {
            // Flags are taken with macros expanded. "--canonicalize_options" is put first so the
            // tool only reports its canonical options.
            List<String> flagList = getExpandedToolFlags(tool);

            // Add the "canonicalize" flag to the command line
            flagList.add(0, "--canonicalize_options"); //$NON-NLS-1$

            // Filter out file, directory and preprocessor symbol options manually
            if (ignoreSystemSpecificSettings) {
                // Filtering works on parsed arguments. File and directory browse options and
                // preprocessor symbol options are dropped, while arguments the parser can not map
                // to an option are kept as raw text.
                List<String> filteredFlagList = new LinkedList<String>();

                ToolArgumentParser tap = new ToolArgumentParser(flagList, tool);
                for (ToolArgumentParser.Arg arg : tap.parseAll()) {
                    IOption opt = arg.getOption();
                    if (opt != null) {
                        switch (opt.getBrowseType()) {
                            case IOption.BROWSE_FILE:
                            case IOption.BROWSE_DIR:
                                continue;
                        }

                        if (opt.getValueType() == IOption.PREPROCESSOR_SYMBOLS) {
                            continue;
                        }
                    }

                    filteredFlagList.add(arg.getRawFlagString());
                }

                flagList = filteredFlagList;
            }

            // The generator belongs to the tool and is reused, so the flag set here is reset in
            // the finally block. Left set, it would drop system specific settings from later
            // command lines built by the same generator.
            IManagedCommandLineGenerator clg = tool.getCommandLineGenerator();
            if (clg instanceof ACommandLineGenerator) {
                ((ACommandLineGenerator) clg).ignoreSystemSpecificSettings = ignoreSystemSpecificSettings;
            }

            try {
                // No output flag, prefix, output name or inputs are passed, since the command only
                // reports options and produces no output.
                IManagedCommandLineInfo mcli =
                    clg.generateCommandLineInfo(tool, tool.getToolCommand(),
                        flagList.toArray(new String[flagList.size()]), null, null, null, null,
                        tool.getCommandLinePattern());

                String commandLine = mcli.getCommandLine();

                // Macros are always expanded here, against the configuration owning the tool,
                // since the result is meant to be executed.
                commandLine = expandMacros(commandLine, getConfiguration(tool));

                return commandLine;
            } finally {
                if (clg instanceof ACommandLineGenerator) {
                    ((ACommandLineGenerator) clg).ignoreSystemSpecificSettings = false;
                }
            }
        } catch (Exception x) {
            ProjectCorePlugin.log(x);
        }

        return null;
    }

    /**
     * Composes a SysConfig command for FILE with optional macro expansion.
     *
     * @param sourceFile The source file to be processed. Must not be {@code null}.
     * @param additionalFlags The additional flags to include.
     * @param configuration The configuration of the file to include in the command line.
     * @param expandMacros Flag that indicates whether to satisfy available macros.
     */
    public static String getSysConfigToolCommandLine(
        IFile sourceFile,
        String[] additionalFlags,
        IConfiguration configuration,
        boolean expandMacros) {

        if (!CommonCorePlugin.isFileOfContentType(sourceFile.getName(), "com.ti.common.core.sysConfigScript")) { //$NON-NLS-1$
            return null;
        }

        ITool sysConfigTool = getSysConfigTool(configuration.getToolChain());
        if (sysConfigTool == null) {
            return null;
        }

        IResourceInfo resourceInfo = configuration.getResourceInfo(sourceFile.getProjectRelativePath(), false);
        if (resourceInfo instanceof IFileInfo) {
            IFileInfo fileInfo = (IFileInfo) resourceInfo;

            for (ITool tool : fileInfo.getTools()) {
                if (tool.getSuperClass() == sysConfigTool) {
                    sysConfigTool = tool;
                    break;
                }
            }
        }

        IPath inputFilePath = sourceFile.getProjectRelativePath();

        try {
            List<String> flagList = new LinkedList<String>();

            String[] flags =
                ((Tool) sysConfigTool).getToolCommandFlags(inputFilePath, null,
                    new BuildfileMacroSubstitutor(null, "", " "), //$NON-NLS-1$ //$NON-NLS-2$
                    BuildMacroProvider.getDefault());
            flagList.addAll(Arrays.asList(flags));

            if (additionalFlags != null) {
                flagList.addAll(Arrays.asList(additionalFlags));
            }

            String inputFile = null;
            // Unlike the compiler command, a project file here is always given as "../" plus its
            // project relative path.
            if (!sourceFile.isLinked()) {
                // Make it relative to the build directory which is assumed to be the same as project's
                inputFile = "../" + inputFilePath.toString(); //$NON-NLS-1$
            } else {
                IPath sourceFileLocation = sourceFile.getLocation();
                if (sourceFileLocation == null) {
                    return null;
                }

                inputFile = sourceFileLocation.toString();
            }

            SysConfigCommandLineGenerator cclg =
                (SysConfigCommandLineGenerator) sysConfigTool.getCommandLineGenerator();

            // No output name is passed to the SysConfig generator.
            IManagedCommandLineInfo mcli =
                cclg.generateCommandLineInfo(sysConfigTool, sysConfigTool.getToolCommand(),
                    flagList.toArray(new String[flagList.size()]), sysConfigTool.getOutputFlag(),
                    sysConfigTool.getOutputPrefix(), null, new String[] { inputFile },
                    sysConfigTool.getCommandLinePattern(), sourceFile, sourceFile.getLocation(),
                    isGeneratedResource(sourceFile));

            String commandLine = mcli.getCommandLine();

            if (expandMacros) {
                commandLine =
                    expandMacros(commandLine, inputFilePath, null, sysConfigTool);
            }
            return commandLine;

        } catch (Exception x) {
            ProjectCorePlugin.log(x);
        }

        return null;
    }

    /**
     * @return The first compiler tool of given tool chain if its configuration uses the TI tool chain, {@code null}
     *         otherwise.
     */
    public static ITool getTICompilerTool(IToolChain toolChain) {
        // Returns null unless the configuration uses the TI tool chain, so TIClang and GNU
        // configurations get null.
        if (!isUsingTIToolChain(toolChain.getParent())) {
            return null;
        }

        ITool[] tools = getCompilerTools(toolChain);

        if (tools == null || tools.length == 0) {
            return null;
        }

        return tools[0];
    }

    /**
     * @return The include path option as known to CCS configuration settings.
     */
    public static IOption getIncludePathOption(ITool tool) {
        return getOptionByTag(tool, "INCLUDE_PATH"); //$NON-NLS-1$
    }

    /**
     * @return The defined symbols option as known to CCS configuration settings.
     */
    public static IOption getDefinedSymbolsOption(ITool tool) {
        return getOptionByTag(tool, "DEFINE"); //$NON-NLS-1$
    }

    /**
     * @return The pre-processor mode option known to CCS configuration settings.
     */
    public static IOption getPreprocModeOption(ITool tool) {
        return getOptionByTag(tool, "PREPROC_MODE"); //$NON-NLS-1$
    }

    /**
     * @return The directory mode option known to CCS configuration settings.
     */
    public static IOption getDirectoryModeOption(ITool tool) {
        return getOptionByTag(tool, "DIRECTORY_MODE"); //$NON-NLS-1$
    }

    /**
     * @return The program compilation mode option known to CCS configuration settings.
     */
    public static IOption getProgramCompilationModeOption(ITool tool) {
        return getOptionByTag(tool, "PROGRAM_LEVEL_COMPILE"); //$NON-NLS-1$
    }

    /**
     * @return The tool diag.warning option.
     */
    public static IOption getDiagWarningOption(ITool tool) {
        return getOptionByTag(tool, "DIAG_WARNING"); //$NON-NLS-1$
    }

    /**
     * @return The tool debugging model option.
     */
    public static IOption getDebuggingModelOption(ITool tool) {
        return getOptionByTag(tool, "DEBUGGING_MODEL"); //$NON-NLS-1$
    }

    /**
     * @return The display error number option as known to CCS configuration settings.
     */
    public static IOption getDisplayErrorNumberOption(ITool tool) {
        return getOptionByTag(tool, "DISPLAY_ERROR_NUMBER"); //$NON-NLS-1$
    }

    /**
     * @return The temporary directory option as known to CCS configuration settings.
     */
    public static IOption getTempDirectoryOption(ITool tool) {
        return getOptionByTag(tool, "TEMP_DIRECTORY"); //$NON-NLS-1$
    }

    /**
     * @return The obj directory option as known to CCS configuration settings.
     */
    public static IOption getObjDirectoryOption(ITool tool) {
        return getOptionByTag(tool, "OBJ_DIRECTORY"); //$NON-NLS-1$
    }

    /**
     * @return The pp directory option as known to CCS configuration settings.
     */
    public static IOption getPpDirectoryOption(ITool tool) {
        return getOptionByTag(tool, "PP_DIRECTORY"); //$NON-NLS-1$
    }

    /**
     * @return The obj extension option as known to CCS configuration settings.
     */
    public static IOption getObjExtensionOption(ITool tool) {
        IOption option = getOptionByTag(tool, "OBJ_EXTENSION"); //$NON-NLS-1$
        if (option == null) {
            // Falls back to the alternative tag when the first one is absent.
            option = getOptionByTag(tool, "OBJECT_EXTENSION"); //$NON-NLS-1$
        }
        return option;
    }

    /**
     * @return The tool command file option (used to specify sources/objects to be built) as known to CCS configuration
     *         settings.
     */
    public static IOption getCmdFileOption(ITool tool) {
        return getOptionByTag(tool, "CMD_FILE"); //$NON-NLS-1$
    }

    /**
     * @return The ABI option of the compiler as known to CCS configuration settings.
     */
    public static IOption getAbiOption(ITool compilerTool) {
        return getOptionByTag(compilerTool, "ABI"); //$NON-NLS-1$
    }

    /**
     * @return The main output file option for the linker tool as known to CCS configuration settings.
     */
    public static IOption getOutputFileOption(ITool tool) {
        //TODO: add this option as a legacy mapping to STG (think through this before adding OUTPUT_FILE)
        return getOptionByTag(tool, "OUTPUT_FILE"); //$NON-NLS-1$
    }

    /**
     * @return The -mapfile option for the linker tool as known to CCS configuration settings.
     */
    public static IOption getMapFileOption(ITool tool) {
        //TODO: add this option as a legacy mapping to STG (think through this before adding OUTPUT_FILE)
        return getOptionByTag(tool, "MAP_FILE"); //$NON-NLS-1$
    }

    /**
     * @return The -xml_link_info option for the linker tool as known to CCS configuration settings.
     */
    public static IOption getXMLLinkInfoOption(ITool tool) {
        //TODO: add this option as a legacy mapping to STG (think through this before adding OUTPUT_FILE)
        return getOptionByTag(tool, "XML_LINK_INFO"); //$NON-NLS-1$
    }

    /**
     * @return The search path option (for libraries) for the linker tool as known to CCS configuration settings.
     */
    public static IOption getSearchPathOption(ITool tool) {
        return getOptionByTag(tool, "SEARCH_PATH"); //$NON-NLS-1$
    }

    /**
     * @return The library/command file option for the linker tool as known to CCS configuration settings.
     */
    public static IOption getLibraryOption(ITool tool) {
        return getOptionByTag(tool, "LIBRARY"); //$NON-NLS-1$
    }

    /**
     * @return The INITIALIZATION_MODEL option as known to CCS configuration settings.
     */
    public static IOption getInitializationModelOption(ITool tool) {
        return getOptionByTag(tool, "INITIALIZATION_MODEL"); //$NON-NLS-1$
    }

    /**
     * @return The compiler's advice power option as known to CCS configuration settings.
     */
    public static IOption getPowerAdviceOption(ITool tool) {
        return getOptionByTag(tool, "ADVICE__POWER"); //$NON-NLS-1$
    }

    /**
     * @return The code generation tool's diag_wrap option as known to CCS configuration settings.
     */
    public static IOption getDiagnosticWrapOption(ITool tool) {
        return getOptionByTag(tool, "DIAG_WRAP"); //$NON-NLS-1$
    }

    /**
     * @return The command/auxiliary file option (used to add command files) as known to CCS configuration settings.
     */
    public static IOption getScriptsOption(ITool tool) {
        //TODO: add this option as a legacy mapping to STG (think through this before adding COMMAND_FILE)
        return getOptionByTag(tool, "SCRIPTS"); //$NON-NLS-1$
    }

    /**
     * @param configuration
     *            The linker configuration.
     * 
     * @return A CCS option corresponding to the linker command file option.
     */
    public static IOption getLinkerCommandFileOption(IConfiguration configuration) {
        ITool linkerTool = getLinkerTool(configuration.getToolChain());
        if (linkerTool == null) {
            return null;
        }

        ToolChain toolChain = getToolChain(configuration);

        // Note: in case of TI or TIClang the scripting option is corresponding
        // to the library option because -l now acts as scripting.
        // for GCC the scripting option is really a builtin tool option used for
        // command files
        /*TODO: this is a bit uglier than it should be: we'd prefer not to deal with the issue of different mapping of file
          command option based on tool chain; find a better solution e.g. based on content assist descriptions*/
        if (toolChain == ToolChain.TI || toolChain == ToolChain.TICLANG) {
            return getLibraryOption(linkerTool);
        } else {
            return getScriptsOption(linkerTool);
        }

    }

    /**
     * @return The SysConfig manifest option as known to CCS configuration settings.
     */
    public static IOption getSysConfigManifestsOption(ITool tool) {
        return getOptionByTag(tool, "PRODUCTS"); //$NON-NLS-1$
    }

    /**
     * Resolves CCS-tagged compiler tool with given ISA and code generation tool version.
     * 
     * @see #getOptionByTag(ITool, String)
     */
    public static ITool getExtensionCompilerTool(ISAFamily isaFamily, Version codegenToolVersion) {
        CodegenToolDescriptor tool =
            CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, codegenToolVersion);

        if (tool == null) {
            return null;
        }

        // TODO: Cache by project
        Version buildDefinitionVersion = tool.getDefinition().getVersion();

        // The tool chain type is the family id plus the version suffix. With the type from
        // composeToolId's example, the id is
        // "com.ti.ccstudio.buildDefinitions.MSP430.v5_41_63_00.exe.compilerDebug".
        String toolChainTypeTag = isaFamily.getId() + composeVersionSuffix(buildDefinitionVersion);
        String toolId = composeToolId(toolChainTypeTag, "exe.compilerDebug"); //$NON-NLS-1$

        // Yields null when no extension tool has that id.
        return ManagedBuildManager.getExtensionTool(toolId);
    }

    /**
     * Resolves CCS-tagged linker tool with given ISA and code generation tool version.
     * 
     * @see #getOptionByTag(ITool, String)
     */
    public static ITool getExtensionLinkerTool(ISAFamily isaFamily, Version codegenToolVersion) {
        CodegenToolDescriptor tool =
            CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, codegenToolVersion);

        if (tool == null) {
            return null;
        }

        // TODO: Cache by project
        Version buildDefinitionVersion = tool.getDefinition().getVersion();

        String toolChainTypeTag = isaFamily.getId() + composeVersionSuffix(buildDefinitionVersion);
        // Built like the compiler id but with "exe.linkerDebug" as the tool tag.
        String toolId = composeToolId(toolChainTypeTag, "exe.linkerDebug"); //$NON-NLS-1$

        return ManagedBuildManager.getExtensionTool(toolId);
    }

    /**
     * Checks if given ISA family associated with given version of code generation tool supports given endianness.
     * <p>
     * GNU tool chains support Little and Big endian. TI and TIClang tool chains support Little and Big endian, and
     * BE8/BE32 if the linker provides the ARM big endian modes option.
     */
    public static boolean supportsEndianness(
        ISAFamily isaFamily,
        Version codegenToolVersion,
        Endianness endianness) {

        // GNU supports only little and big endian.
        if (codegenToolVersion.toolChain == ToolChain.GNU) {
            if (endianness != Endianness.LITTLE && endianness != Endianness.BIG) {
                return false;
            }
            return true;
        }
        if (codegenToolVersion.toolChain == ToolChain.TI
            || codegenToolVersion.toolChain == ToolChain.TICLANG) {
            if (endianness == Endianness.LITTLE || endianness == Endianness.BIG) {
                return true;
            }
            // BE8 and BE32 need the linker extension tool for this version to expose the ARM big
            // endian modes option.
            if (endianness == Endianness.BE8 || endianness == Endianness.BE32) {
                ITool linkerTool = getExtensionLinkerTool(isaFamily, codegenToolVersion);
                if (linkerTool == null) {
                    return false;
                }
                if (getOptionByTag(linkerTool, "ARM_BIG_ENDIAN_MODES") != null) { //$NON-NLS-1$
                    return true;
                }
            }
        }

        // Tool chains other than GNU, TI and TIClang support no endianness.
        return false;
    }

    /**
     * @return {@code true} if given output format is supported by given ISA family that is associated with the specified
     *         version of code generation tool.
     */
    public static boolean supportsOutputFormat(
        ISAFamily isaFamily,
        Version codegenToolVersion,
        OutputFormat format) {

        return validateOutputFormat(isaFamily, codegenToolVersion, format).isOK();
    }

    /**
     * Determines whether given ISA family that is associated with the specified version of code generation tool supports
     * given output format forming an appropriate status if needed.
     */
    public static IStatus validateOutputFormat(
        ISAFamily isaFamily,
        Version codegenToolVersion,
        OutputFormat format) {

        // The status is built up front so every rejection below shares the same message naming the
        // format and the tool version.
        IStatus notSupported =
            ProjectCorePlugin.createStatus(
                IStatus.ERROR,
                0,
                NLS.bind(
                    ProjectCoreMessages.projectCoreUtils_msg_outputFormatNotSupported, format.name(),
                    codegenToolVersion.toDisplayString(true)),
                null);

        // Tool chains other than TI, TIClang and GNU included, support ELF only.
        if (codegenToolVersion.toolChain != ToolChain.TI) {
            return format == OutputFormat.ELF ? Status.OK_STATUS : notSupported;
        }

        // 1. Find supported codegen tool version
        Version toolDefinitionVersion =
            CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(isaFamily, codegenToolVersion);

        // When no build definition version is known for this tool version, the format is accepted
        // rather than rejected. The same holds below when no compiler tool is found.
        if (toolDefinitionVersion == null) {
            return Status.OK_STATUS;
        }

        // 2. Find corresponding compiler
        ITool compilerTool =
            ManagedBuildManager.getExtensionTool(composeToolId(isaFamily.getId(), toolDefinitionVersion, TOOLTAG__COMPILER));

        if (compilerTool == null) {
            return Status.OK_STATUS;
        }

        // 3. Obtain option set for output format                 
        IOption abiOption = getAbiOption(compilerTool);

        // Without an ABI option the format can not be chosen on the compiler. It is then accepted
        // only if the family lists it and it is either the family's only format or COFF.
        if (abiOption == null) {
            // compiler doesn't have output format option
            if (isaFamily.getSupportedOutputFormats().containsKey(format)) {
                if ((isaFamily.getSupportedOutputFormats().size() == 1) || (format == OutputFormat.COFF)) {
                    return Status.OK_STATUS;
                }
            }
            return notSupported;
        }

        String outputFormatLiteralName =
            isaFamily.getSupportedOutputFormats().get(format);
        if (outputFormatLiteralName == null) {
            return notSupported;
        }
        // The enumerated value id is the root ABI option's id, a '.', and the family's literal
        // name for the format. For example, root id "a.b.abi" with literal "elfabi" gives
        // "a.b.abi.elfabi".
        String outputFormatLiteralId =
            getRootSuperClass(abiOption).getId() + '.' + outputFormatLiteralName;

        BuildDefinitionsGenerator.EnumeratedOptionValueMetadata metadata =
            ProjectCorePlugin.getDefault().getEnumeratedOptionValueMetadata(abiOption,
                outputFormatLiteralId);

        // A deprecated literal rejects the format, using the deprecation's own diagnostic when it
        // has one.
        if (metadata != null && metadata.deprecate != null) {
            // 4. If the option literal is deprecated return result accordingly
            if (!metadata.deprecate.diagnostic.isEmpty()) {
                return ProjectCorePlugin.createStatus(IStatus.ERROR, 0,
                    metadata.deprecate.diagnostic, null);
            }
            // No diagnostic available, use the generic status
            return notSupported;

            // 5. COFF is not supported if the ABI option says so
        } else if (format == OutputFormat.COFF
            && abiOption.getName().matches(".*coffabi not supported.*")) { //$NON-NLS-1$
            // COFF is also rejected when the ABI option's display name contains "coffabi not
            // supported". Because the pattern has .* on both ends, the phrase may sit anywhere in
            // a single-line name.
            return notSupported;
        }

        return Status.OK_STATUS;
    }

    /**
     * @return {@code true} if given ISA family that is associated with the specified version of code generation tool
     *         supports automatic run-time support library selection.
     */
    public static boolean supportsAutoRts(ISAFamily isaFamily, Version codegenToolVersion) {
        // GNU always supports automatic RTS selection, and tool chains other than TI and TIClang
        // never do.
        if (codegenToolVersion.toolChain == ToolChain.GNU) {
            return true;
        } else if (codegenToolVersion.toolChain != ToolChain.TI && codegenToolVersion.toolChain != ToolChain.TICLANG) {
            return false;
        }

        // 1. Find supported codegen tool version
        Version toolDefinitionVersion =
            CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(isaFamily, codegenToolVersion);

        if (toolDefinitionVersion == null) {
            return false;
        }

        // 2. Find corresponding linker
        ITool linkerTool =
            ManagedBuildManager.getExtensionTool(composeToolId(isaFamily.getId(), toolDefinitionVersion, TOOLTAG__LINKER));

        if (linkerTool == null) {
            return false;
        }

        return supportsAutoRts(linkerTool);
    }

    /**
     * @return {@code true} if given linker tool supports automatic run-time support library selection.
     */
    public static boolean supportsAutoRts(ITool linkerTool) {
        // The presence of the DISABLE_AUTO_RTS option on the linker is what marks support.
        if (getOptionByTag(linkerTool, "DISABLE_AUTO_RTS") != null) { //$NON-NLS-1$
            return true;
        }

        return false;
    }

    /**
     * @return {@code true} if given ISA family associated with given version of code generation tool supports given
     *         build configuration.
     */
    public static boolean supportsBuildSettings(
        ISAFamily isaFamily,
        Version codegenToolVersion,
        IConfiguration configuration) {

        // Only the TI tool chain is actually probed. GNU and every other tool chain, TIClang
        // included, are reported as supported without running anything.
        if (codegenToolVersion.toolChain == ToolChain.GNU) {
            // GNU build does not have the problem of unsupported
            // project build settings because no direct mapping of these settings exists
            return true;

        } else if (codegenToolVersion.toolChain == ToolChain.TI) {
            // TODO: Cache by project
            CodegenToolDescriptor toolDescriptor =
                CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, codegenToolVersion);
            // Without a registered code generation tool for this family and version there is
            // nothing to probe, so the settings are rejected.
            if (toolDescriptor == null) {
                return false;
            }

            // RUN IN A PADDED TRY-CATCH HERE TO SIMPLIFY IT
            // Some of the steps below can be performed once by project
            try {
                // TODO: Cache by project
                IProject project = configuration.getOwner().getProject();

                // The process needs its working directory to exist, so the build directory is
                // created on demand. The project is then refreshed one level deep so the workspace
                // sees the new folder.
                File workingDir = getBuildDirectory(configuration).toFile();
                if (!workingDir.exists()) {
                    workingDir.mkdirs();

                    // Refresh the resource tree so that the newly created build
                    // directory could be referenced
                    project.refreshLocal(IResource.DEPTH_ONE, null);
                }

                for (ITool tool : configuration.getTools()) {
                    // Tools other than the base compiler and linker yield null and are skipped.
                    // System specific settings (files, directories, preprocessor symbols) are left
                    // out, so only the options themselves are validated.
                    String commandLine = getCanonicalizeOptionsCommandLine(tool, true);
                    if (commandLine == null) {
                        continue;
                    }

                    // The command string is split into an argument array because Runtime.exec with
                    // an array does no shell parsing of its own.
                    String[] command = ToolArgumentParser.tokenizeCommandForJavaExec(commandLine);

                    // The canonicalize command of every compile and link tool is actually run as a
                    // process, with the build directory as its working directory. An error
                    // reported by any tool means the selected code generation tools can not take
                    // these settings.
                    Process proc = Runtime.getRuntime().exec(command, null, workingDir);
                    // Both streams are drained on their own threads while the process runs.
                    // Otherwise the process could stall on a full output pipe and waitFor would
                    // never return.
                    StreamReader sr_out = new StreamReader(proc.getInputStream());
                    StreamReader sr_err = new StreamReader(proc.getErrorStream());

                    // An interruption skips the remaining waits and joins. Whatever the readers
                    // have gathered so far is still examined below.
                    try {
                        proc.getOutputStream().close();
                        sr_out.start();
                        sr_err.start();
                        proc.waitFor();
                        sr_out.join();
                        sr_err.join();
                    } catch (InterruptedException x1) {
                        // Always performing the following to eventually recover from this
                    } finally {
                        proc.destroy();
                    }

                    String errorMessage = sr_err.getResult();

                    // Try to find out if any of the error stream message correspond to
                    // a fatal error or not.         
                    if (errorMessage.length() > 0) {
                        // Error stream output that matches no pattern keeps INFO severity and is
                        // not treated as a failure.
                        int errorType = IStatus.INFO;

                        // Patterns are tried in the map's insertion order and the first hit
                        // decides. When the output holds both an error line and a warning line,
                        // the error wins.
                        for (Map.Entry<String, Integer> e : CANONICALIZE_OPTIONS_COMMAND__ERROR_STREAM_PATTERNS.entrySet()) {
                            // Each key is compiled with multiline and dotall flags, so ^ and $
                            // match at every line of the collected error output. A single
                            // diagnostic line anywhere in that output is enough to match. The
                            // key's own (?i) makes the match case-insensitive.
                            Pattern pattern = Pattern.compile("(?ms)" + e.getKey()); //$NON-NLS-1$
                            int type = e.getValue();
                            Matcher matcher = pattern.matcher(errorMessage);
                            if (matcher.find()) {
                                errorType = type;
                                break;
                            }
                        }

                        // Only an ERROR match rejects the settings. Warnings and unmatched output
                        // let the loop go on to the next tool.
                        if (errorType == IStatus.ERROR) {
                            // Failure due to unsupported project build settings
                            return false;
                        }
                    }
                }

                return true;
            } catch (Exception e) {
                // Any failure while composing, starting or reading a command counts as unsupported
                // settings.
                return false;
            }
        }
        return true;
    }

    /**
     * Composes and returns a tool command attribute id for given ISA family with given version and appropriate tool tag
     * such as {@code compile} or {@code link}.
     * 
     * @param isaFamilyId
     *            The ISA family the tool is for.
     * @param buildDefinitionVersion
     *            The version of {@code ti-build-definitions} content tool package the tool is in.
     * @param toolTag
     *            Tool tag to use. Use {@code TOOLTAG__COMPILER}, {@code TOOLTAG__LINKER} or other.
     */
    public static String composeToolId(String isaFamilyId, Version buildDefinitionVersion, String toolTag) {
        return composeToolId(isaFamilyId + composeVersionSuffix(buildDefinitionVersion), toolTag);
    }

    /**
     * Composes and returns a tool command attribute id for given ISA family with given version and appropriate tool tag
     * such as {@code compile} or {@code link}.
     * 
     * @param toolChainType
     *            The tool chain type to compose tool for. It is something like {@code MSP430.v5_41_63_00}.
     * @param toolTag
     *            Tool tag to use. Use {@code TOOLTAG__COMPILER}, {@code TOOLTAG__LINKER} or other.
     * 
     * @see #composeVersionSuffix(Version)
     * 
     * @return Tool ID that may be used in a "{@code _toolCommand}" attribute in an MBS extension point file. Example:
     *         {@code com.ti.ccstudio.buildDefinitions.MSP430.v5_41_63_00.{0}} where {@code toolTag} would be the
     *         {@code MessageFormat} place holder.
     */
    public static String composeToolId(String toolChainType, String toolTag) {
        // MessageFormat inserts string arguments verbatim. Type "MSP430.v5_41_63_00" and tag
        // "linkerID" give "com.ti.ccstudio.buildDefinitions.MSP430.v5_41_63_00.linkerID".
        return MessageFormat.format(FMT__TOOL_ID, toolChainType, toolTag);
    }

    /**
     * Determines the file name of the target configuration as the active configuration of given managed project.
     * 
     * @param project
     *            The managed project to find the target configuration for. Must not be {@code null}.
     * @param device
     *            The resolved {@code Device}. Pass {@code null} here to have the device queried internally. May be
     *            provided upon performance and/or code optimization purposes.
     * 
     * @see #getActiveBuildConfiguration(IProject)
     * 
     * @return Target configuration location as a project relative path, or {@code null} if the device can not be
     *         resolved, is not a real device or has no setup item.
     */
    public static IPath getManagedTargetConfigurationFilePath(IProject project, Device device) {
        return getManagedTargetConfigurationFilePath(project, device, false);
    }

    /**
     * Determines the file name of the target configuration as the active configuration of given managed project.
     * 
     * @param project
     *            The managed project to find the target configuration for. Must not be {@code null}.
     * @param device
     *            The resolved {@code Device}. Pass {@code null} here to have the device queried internally. May be
     *            provided upon performance and/or code optimization purposes.
     * @param createParentDirectory
     *            If passed {@code true} a new {@link #MANAGED_TARGET_CONFIG_FOLDERNAME} folder will be created inside
     *            the project to contain target configuration files.
     * 
     * @see #getActiveBuildConfiguration(IProject)
     * 
     * @return Target configuration location as a project relative path, or {@code null} if the device can not be
     *         resolved, is not a real device or has no setup item.
     */
    public static IPath getManagedTargetConfigurationFilePath(
        IProject project,
        Device device,
        boolean createParentDirectory) {

        // A null device is resolved from the active configuration.
        if (device == null) {
            device = getDevice(project);
        }
        if (device == null) {
            return null;
        }

        // Virtual devices get no target configuration path.
        if (!device.isReal()) {
            return null;
        }
        RealDevice realDevice = (RealDevice) device;

        SetupItem boardOrDevice = realDevice.getSetupItem();
        if (boardOrDevice == null) {
            return null;
        }

        String defaultFileName =
            DefaultSystemSetupGenerator.composeDefaultTargetConfigurationFileName(boardOrDevice);

        // Try to find the file under the default targetConfig project sub-folder first
        IPath defaultPath = Path.fromOSString(MANAGED_TARGET_CONFIG_FOLDERNAME).append(defaultFileName);
        // The targetConfigs folder is searched first, then the project root. Either way the
        // returned path is project relative.
        if (project.getLocation().append(defaultPath).toFile().isFile()) {
            return defaultPath;
        }

        // Try to find the file in the project's root folder then, where it used to be long time ago
        IPath legacyPath = Path.fromOSString(defaultFileName);
        if (project.getLocation().append(legacyPath).toFile().isFile()) {
            return legacyPath;
        }

        // File doesn't exist and the client has provided indication that he wants the location to a new file
        // create the parent folder for him to store that new file under
        if (createParentDirectory) {
            // The default path is returned even when no file exists. With createParentDirectory
            // the folder is made first.
            File parentFolder = project.getLocation().append(defaultPath).toFile().getParentFile();
            // The folder and its readme are created only when the folder is missing. They are
            // written through java.io, so the workspace sees them only after a refresh.
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();

                // Create a read me file in the project into which we store managed target configurations
                File readmeFile = new File(parentFolder, "readme.txt"); //$NON-NLS-1$
                BufferedWriter w = null;
                try {
                    w = new BufferedWriter(new FileWriter(readmeFile));

                    w.write(NLS.bind(ProjectCoreMessages.targetConfigFolder_readmeContent, MANAGED_TARGET_CONFIG_FOLDERNAME));
                } catch (IOException iox) {
                    // A readme write failure is logged, and the path is still returned.
                    ProjectCorePlugin.log(iox);
                } finally {
                    if (w != null) {
                        try {
                            w.close();
                        } catch (Exception x1) {
                            // Ignore
                        }
                    }
                }
            }
        }

        return defaultPath;
    }

    /**
     * Returns an array with connections supported by real device associated with given project.
     */
    public static SetupItem[] getAvailableConnections(IProject project) {
        String deviceId = getDeviceId(project);

        Device device = Device.getInstance(deviceId);
        if (device == null) {
            // Unknown and virtual devices give an empty array, never null.
            return new SetupItem[0];
        }

        if (!device.isReal()) {
            return new SetupItem[0];
        }
        RealDevice realDevice = (RealDevice) device;

        Set<SetupItem> connections = realDevice.getISA().getSupportedConnections(realDevice.getSetupItem());
        return connections.toArray(new SetupItem[connections.size()]);
    }

    /**
     * Determines the connection of given project.
     */
    public static SetupItem getConnection(IProject project) {
        SetupItem connection;

        if (project == null) {
            return null;
        }

        // Automatic mode; return the connection stored with the project settings
        if (!CCSProjectSettings.isTargetConfigurationManual(project)) {
            // In automatic mode the stored connection wins. Only when none is stored does the
            // method fall back to reading the active target configuration file.
            connection = CCSProjectSettings.getConnection(project);
            if (connection != null) {
                return connection;
            }
        }

        // Otherwise read the connection from the active target configuration file
        IPath ccxmlFilePath = TargetConfigurationManager.INSTANCE.getActiveTargetConfiguration(project);
        if (ccxmlFilePath == null || ccxmlFilePath.isEmpty()) {
            return null;
        }

        // Network-like configuration file location??
        File ccxmlFile = ccxmlFilePath.toFile();
        // The path is resolved on the local file system. A missing file or a location that is not
        // a regular file yields null rather than an error.
        if (!ccxmlFile.isFile()) {
            return null;
        }

        FileInputStream is = null;
        try {
            is = new FileInputStream(ccxmlFile);
            SystemSetupEditor sse = new SystemSetupEditor();
            sse.load(is, ccxmlFile.getAbsolutePath(), false);
            return sse.getConnection_fast();
        } catch (Exception x) {
            // Read or parse failures are logged and null is returned.
            ProjectCorePlugin.log(x);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException x1) {
                    // Ignore
                }
            }
        }

        return null;
    }

    /**
     * Sets the connection of given project for the device of the project without forcing a switch to automatic target
     * configuration management mode.
     */
    public static void setConnection(
        IProject project,
        SetupItem connection) {
        // False is passed here, but the called method still switches to automatic mode when the
        // project is already in it or has no active target configuration file.
        setConnection(project, connection, Device.getInstance(getDeviceId(project)), false);
    }

    /**
     * Sets the connection of given project to given configuration alongside possibly changing the target configuration
     * management mode.
     * 
     * @param project
     *            A project to set the connection for.
     * @param connection
     *            A connection to assign.
     * @param device
     *            Real device this connection is being set for. If we need to create a new file, the device is also be
     *            included.
     * @param switchToAutomaticTargetConfigurationManagement
     *            Flag that indicates whether to switch to automatic target configuration management mode. The switch
     *            also happens if the project has no active target configuration file or is already in automatic mode.
     */
    public static void setConnection(
        IProject project,
        SetupItem connection,
        Device device,
        boolean switchToAutomaticTargetConfigurationManagement) {

        // Nothing is done for a null project or connection.
        if (project == null || connection == null) {
            return;
        }

        if (device == null) {
            return;
        }
        // Virtual devices are ignored, since target configurations are built from real device
        // setup items.
        if (!device.isReal()) {
            return;
        }

        OutputTypeReference ot = getOutputType(project);
        if (ot == null) {
            return;
        }

        // Only Executable and System Projects, including their subtypes, carry a target
        // configuration.
        if ((!ot.isSubTypeOf(OutputType.EXECUTABLE)) && (!ot.isSubTypeOf(OutputType.SYSTEM))) {
            return;
        }

        boolean connectionChanged = false;

        // Check if the connection changed either in the private property or inside the file
        IPath ccxmlFilePath = TargetConfigurationManager.INSTANCE.getActiveTargetConfiguration(project);
        // With no active target configuration file there is nothing to update in manual mode. The
        // switch to automatic mode is therefore forced, whatever the caller passed.
        if (ccxmlFilePath == null || ccxmlFilePath.isEmpty()) {
            // We don't have any currently associated target configuration file
            // what ever the client says we're switching to managed mode now
            switchToAutomaticTargetConfigurationManagement = true;
        }

        // In automatic mode the switching path is always taken. This also covers a project with no
        // connection stored yet, so that a new file can be created below.
        if (!CCSProjectSettings.isTargetConfigurationManual(project)) {
            // If we are in automatic target configuration management mode and we are not switching
            // we have a way how to check for the connection change but in theory it is possible that
            // we don't have anything set yet for this project; in that case we switch here so that we
            // later create a new file
            switchToAutomaticTargetConfigurationManagement = true;
        }

        // Only this path stores the connection in the project settings and sets connectionChanged,
        // so an existing file is rewritten below only when switching. The path is replaced by the
        // managed one under targetConfigs, and that folder is created if missing.
        if (switchToAutomaticTargetConfigurationManagement) {
            ccxmlFilePath = getManagedTargetConfigurationFilePath(project, device, true);

            // Enforce this connection as the selected project connection, the managed target configuration file
            // will be updated based on the change below
            connectionChanged = CCSProjectSettings.setConnection(project, connection, true);
        }

        if (ccxmlFilePath == null || ccxmlFilePath.isEmpty()) {
            return;
        }

        // The path may be absolute or project relative. The resource handle is used only to
        // request write access before the file is touched.
        IFile ccxmlResource = project.getFile(ccxmlFilePath);

        // Enforce that we are allowed to override the file
        if (!ensureFilesWritable(new IFile[] { ccxmlResource })) {
            return;
        }

        File ccxmlFile = null;
        if (ccxmlFilePath.isAbsolute()) {
            ccxmlFile = ccxmlFilePath.toFile();
        } else {
            ccxmlFile = project.getLocation().append(ccxmlFilePath).toFile();
        }

        // An existing file is edited in place, with only its connection replaced. A missing file
        // is created only when switching to automatic mode.
        if (ccxmlFile.isFile()) {
            if (connectionChanged) {
                // Override the value
                FileInputStream is = null;
                FileOutputStream os = null;
                try {
                    is = new FileInputStream(ccxmlFile);
                    SystemSetupEditor sse = new SystemSetupEditor();
                    sse.load(is, ccxmlFile.getAbsolutePath());
                    sse.setConnection(connection);
                    // The output stream opens, and truncates, the file only after the whole
                    // content has been loaded into the editor. A load failure therefore leaves the
                    // file as it was.
                    os = new FileOutputStream(ccxmlFile);
                    os.write(sse.getXmlText().getBytes());
                    os.flush();
                } catch (Exception x) {
                    ProjectCorePlugin.log(x);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException x1) {
                            // Ignore
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException x1) {
                            // Ignore
                        }
                    }
                }
            }
        } else {
            // The file doesn't exist; if we are switching to the automatic target configuration
            // management mode we need to create one.
            if (switchToAutomaticTargetConfigurationManagement) {
                // Creating a file needs the board or device setup item. Without it the method
                // returns before the active target configuration property is set.
                SetupItem boardOrDevice = ((RealDevice) device).getSetupItem();
                if (boardOrDevice == null) {
                    return;
                }

                // Create a new configuration but use the connection we're switching to
                TargetConfigurationManager.INSTANCE.createNewConfiguration(project, ccxmlFilePath, connection, boardOrDevice);
            }
        }

        // The property is written last, after the file has been created or updated. It holds the
        // path as given, which on the switching path is project relative.
        if (switchToAutomaticTargetConfigurationManagement) {
            TargetConfigurationManager.INSTANCE.setActiveTargetConfigurationProperty(project, ccxmlFilePath.toString());
        }
    }

    /**
     * 
     * Creates a {@code ProjectAttributes} description based on the provided data.
     * 
     * @param boardId
     *            The ID of the board. May be passed to prioritize virtual devices associated with multiple boards.
     * @param deviceId
     *            The ID of the device under consideration. The ID does not contain the ISA part that distinguishes it
     *            from other devices with the same name so priority must be defined by some other means, e.g.
     *            {@code boardId}. If {@code cpuISA} is passed along, the prioritization is skipped. See also {@link Device#getInstance(String)}.
     * @param cpuISA
     *            The ISA ID forming the common part between devices. May be passed to prioritize between devices with
     *            same name if more are available. See also {@link ISA#getId()}.
     * @param toolChain
     *            The tool chain name. See also {@link ToolChain#toString()}.
     * 
     * @throws IllegalArgumentException
     *             when the device can not be resolved from given parameters.
     */
    public static ProjectAttributes createProjectAttributes(
        String boardId,
        String deviceId,
        String cpuISA,
        String toolChain,
        String endianness,
        String outputFormat,
        String compilerFlags)
        throws IllegalArgumentException {

        // The device id is first tried exactly as given.
        Device device = Device.getInstance(deviceId);
        if (device == null) {
            // Try other ways of finding the device
            if (cpuISA == null) {
                // No ISA given; search all ISAs for the device
                for (ISA baseISA : ISA.getInstances()) {
                    // Without an ISA, every ISA and its sub-ISAs are tried in turn and the first
                    // hit wins. With deviceId "D" and boardId "B", an ISA "I" is tried as "I.D",
                    // then "I.D.B". With an ISA given, the same two forms are tried for that ISA
                    // only.
                    for (ISA isa : baseISA.getSelfAndSubISAs()) {
                        device = Device.getInstance(isa.getId() + '.' + deviceId);

                        // If we can't by simple means, find by taking into consideration the board
                        if (device == null && boardId != null) {
                            device = Device.getInstance(isa.getId() + '.' + deviceId + '.' + boardId);
                        }

                        if (device != null) {
                            break;
                        }
                    }

                    if (device != null) {
                        break;
                    }
                }
            } else {
                // An ISA ID is given; use it to determine the right device
                device = Device.getInstance(cpuISA + '.' + deviceId);

                // If we can't by simple means, find by taking into consideration the board
                if (device == null && boardId != null) {
                    device = Device.getInstance(cpuISA + '.' + deviceId + '.' + boardId);
                }
            }
        }
        if (device == null) {
            // Thrown only when none of the id forms resolves to a device.
            throw new IllegalArgumentException(MessageFormat.format("Unknown device parameters: boardId={0}, deviceId={1}, cpuISA={2}", boardId, deviceId, cpuISA)); //$NON-NLS-1$
        }

        Version toolVersion = null;
        if (toolChain != null) {
            ToolChain tc = ToolChain.fromString(toolChain);
            if (tc != null) {
                // The version carries only the tool chain: its name followed by "_0.0". A null or
                // unrecognized name leaves the version null.
                toolVersion = Version.parse(tc.toString() + "_0.0"); //$NON-NLS-1$
            }
        }

        ProjectAttributes projectAttributes =
            ProjectAttributes.createFrom(CTIInitializerCommand.createArguments(OutputType.DEFAULT.createReference(),
                device.getISAFamily().toCommonType(), device.toCommonType(), device.getId(),
                device.isReal() ? ((RealDevice) device).getPartNumber() : null,
                device.isReal(),
                endianness != null ? Endianness.fromString(endianness) : null,
                toolVersion,
                outputFormat != null ? OutputFormat.fromString(outputFormat) : null));

        if (device.isReal()) {
            Map<String, String> deviceProperties = ((RealDevice) device).getRealDeviceProperties();
            if (compilerFlags != null) {
                // The device's own property map is copied before CompilerBuildOptions is added, so
                // the flags go only into these attributes.
                deviceProperties = new LinkedHashMap<String, String>(deviceProperties);
                deviceProperties.put("CompilerBuildOptions", compilerFlags); //$NON-NLS-1$
            }
            projectAttributes.deviceProperties.putAll(deviceProperties);
        }

        return projectAttributes;
    }

    /**
     * Programmatically disables CODAN code analysis for given Project.
     * 
     * @param project
     *            The IProject containing the code that we want to suppress code analysis for.
     */
    public static void disableCodan(IProject project) {
        if (!isCCSProject(project)) {
            return;
        }

        try {
            IEclipsePreferences codanPreferences =
                new ProjectScope(project).getNode("org.eclipse.cdt.codan.core"); //$NON-NLS-1$
            // Both editor-time and build-time analysis are switched off in project-scope
            // preferences. flush writes them out, and failures are logged.
            codanPreferences.putBoolean("inEditor", false); //$NON-NLS-1$
            codanPreferences.putBoolean("onBuild", false); //$NON-NLS-1$
            codanPreferences.flush();
        } catch (BackingStoreException x) {
            ProjectCorePlugin.log(x);
        }
    }

    /**
     * Adapts given {@code IAdaptable} to an {@code IResource}. This implementation expands capabilities of similar {@code
     * Adapter} adaptation methods by trying for some adaptable types later declared or provided by the {@code
     * CDT}/{@code CCS} project or model such as {@code ICProject} or {@code ICElement} besides only core resources
     * {@code IResource}s.
     * 
     * @param adaptable
     *            The {@code IAdaptable} to find an appropriate {@code IResource} for.
     * 
     * @return The best effort {@code IResource} matching given adaptable or {@code null} in case no such resource can
     *         be found.
     */
    public static IResource adaptToIResource(IAdaptable adaptable) {
        if (adaptable == null) {
            return null;
        }

        // Try the well known resource types first, then CDT model types, markers, mappings and task list adapters
        IResource resource = adaptable.getAdapter(IResource.class);
        // Adapters are tried in a fixed order and the first non-null resource wins. Project and
        // element adapters yield the owning project, not a file.
        if (resource == null) {
            resource = adaptable.getAdapter(IProject.class);
        }
        if (resource == null) {
            resource = adaptable.getAdapter(IFile.class);
        }

        if (resource == null) {
            ICProject cp = adaptable.getAdapter(ICProject.class);
            if (cp != null) {
                resource = cp.getProject();
            }
        }

        if (resource == null) {
            ICElement ce = adaptable.getAdapter(ICElement.class);
            if (ce != null) {
                ICProject cp = ce.getCProject();
                if (cp != null) {
                    resource = cp.getProject();
                }
            }
        }

        if (resource == null) {
            IMarker m = adaptable.getAdapter(IMarker.class);
            if (m != null) {
                resource = m.getResource();
            }
        }

        if (resource == null) {
            ResourceMapping rm = adaptable.getAdapter(ResourceMapping.class);
            // Only the first project of a resource mapping is used.
            if (rm != null && rm.getProjects().length > 0) {
                resource = rm.getProjects()[0];
            }
        }

        if (resource == null) {
            ITaskListResourceAdapter tl = adaptable.getAdapter(ITaskListResourceAdapter.class);
            if (tl != null) {
                resource = tl.getAffectedResource(adaptable);
            }
        }

        return resource;
    }
}
