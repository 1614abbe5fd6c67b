package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings.ProjectConfiguration;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * A System Project is valid if:
 *
 * <ul>
 *   <li>All of the dependent projects/configurations are accessible
 * </ul>
 *
 */
public class SystemProjectValidator extends ProjectValidator {

    /** The {@link SystemProjectSettings} for the System Project */
    public final SystemProjectSettings systemProjectSettings;

    /**
     * The {@link IConfiguration} for the System Project. Note that this is not necessarily the
     * active build configuration if this {@link ProjectValidator} was instantiated with a non-active
     * build configuration.
     */
    public final IConfiguration systemBuildConfiguration;

    /** The {@link IProject} that the System Project represents */
    public final IProject systemProject;

    /**
     * Holds each configuration after all of its references, so dependencies precede dependents: if
     * A references B and B references C, the order is C, B, A. It stays null until
     * validateSystemFile() runs, and a failed run leaves only the entries collected before the
     * failure.
     */
    private Set<ProjectConfiguration> buildOrder;
    private Map<ProjectConfiguration, Set<ProjectConfiguration>> dependencyTree;

    /**
     * Validates against the project's active build configuration.
     */
    public SystemProjectValidator(final SystemProjectSettings systemProjectSettings) {
        this(
                systemProjectSettings,
                CTIProjectCoreUtils.getActiveBuildConfiguration(
                        systemProjectSettings.getSystemProject()));
    }

    public SystemProjectValidator(
            final SystemProjectSettings systemProjectSettings,
            final IConfiguration systemBuildConfiguration) {
        super(systemBuildConfiguration);

        this.systemProjectSettings = systemProjectSettings;
        this.systemBuildConfiguration = systemBuildConfiguration;
        // The project comes from the owner of the given configuration.
        this.systemProject = systemBuildConfiguration.getOwner().getProject();
    }

    @Override
    public IStatus run() throws CoreException {
        return validateProject();
    }

    /**
     * Only markers on the project resource itself are cleared (DEPTH_ZERO), not markers on its
     * files. Returns a failed status carrying the first OptiShare problem found.
     */
    public IStatus validateProject() throws CoreException {
        // Clear any markers currently on the project to avoid adding duplicate markers
        systemProject.deleteMarkers(
                "com.ti.common.project.core.problemmarker", true, IResource.DEPTH_ZERO);

        // Refresh the project core model
        ProjectStateMonitor.INSTANCE.updateProjectCoreModel(
                systemProject, systemBuildConfiguration);

        ValidationStatus status = new ValidationStatus();

        String errorMessage = null;

        /*
         * The validateSystemFile() must be called explicitly once to ensure the dependent projects
         * and system.xml file are validated
         */
        if (this.buildOrder == null) {
            // This runs only while nothing is cached, so later calls on the same validator reuse
            // the first build order even if the system file changed. Its result is not checked, so
            // after a failure the OptiShare checks below see only the configurations collected
            // before it.
            validateSystemFile();
        }

        // OptiShare Checks
        if (ProjectCoreUtils.isOptiShareEnabledProject(systemProject) == true) {
            // first check the system project
            String optiShareTool =
                    CTIProjectCoreUtils.expandMacros(
                            CTIProjectCoreUtils.createMacroRef("CG_TOOL_OPTISHARE"),
                            systemBuildConfiguration);
            // A null or empty expansion of the macro counts as missing support.
            if (optiShareTool == null || optiShareTool.isEmpty()) {
                IMarker marker =
                        systemProject.createMarker("com.ti.common.project.core.problemmarker");
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.LINE_NUMBER, 1);
                errorMessage =
                        NLS.bind(
                                ProjectCoreMessages.systemProjectSettings_msg_optiShareSupportMissing,
                                systemProject.getName());
                marker.setAttribute(IMarker.MESSAGE, errorMessage);

                // Returning here leaves the dependencies unchecked. Only one OptiShare marker
                // exists per run because markers were cleared at the start.
                return status.fail(errorMessage);
            }

            // now check all of the dependencies that are part of the system project
            for (ProjectConfiguration projectConfig : buildOrder) {
                boolean isMissingOptiShareTool = false;

                // Each dependency is checked in the configuration it resolves to for this system
                // configuration, which need not be its active one.
                IConfiguration projectBuildConfig =
                        projectConfig.resolveBuildConfiguration(systemBuildConfiguration);
                IProject project = projectConfig.project;

                // Each dependency needs the OptiShare tool and, where a linker is present,
                // the linker options that OptiShare relies on
                optiShareTool =
                        CTIProjectCoreUtils.expandMacros(
                                CTIProjectCoreUtils.createMacroRef("CG_TOOL_OPTISHARE"),
                                projectBuildConfig);
                // A dependency that has the tool but no linker tool passes. When a linker is
                // present, both tagged options must exist.
                if (optiShareTool != null && !optiShareTool.isEmpty()) {
                    ITool linkerTool =
                            CTIProjectCoreUtils.getLinkerTool(projectBuildConfig.getToolChain());
                    if (linkerTool != null) {

                        IOption optShareFuncsOpt =
                                CTIProjectCoreUtils.getOptionByTag(
                                        linkerTool, "GEN_XML_FUNC_HASH");
                        IOption optShareSsoOpt =
                                CTIProjectCoreUtils.getOptionByTag(
                                        linkerTool, "IMPORT_SSO");

                        if (optShareFuncsOpt == null || optShareSsoOpt == null) {
                            isMissingOptiShareTool = true;
                        }
                    }
                } else {
                    isMissingOptiShareTool = true;
                }
                if (isMissingOptiShareTool) {
                    // The marker goes on the system project, not the dependency; the dependency is
                    // named only in the message.
                    IMarker marker =
                            systemProjectSettings
                                    .getSystemProject()
                                    .createMarker("com.ti.common.project.core.problemmarker");
                    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                    marker.setAttribute(IMarker.LINE_NUMBER, 1);
                    errorMessage =
                            NLS.bind(
                                    ProjectCoreMessages
                                            .systemProjectSettings_msg_optiShareSupportMissing,
                                    project.getName());
                    marker.setAttribute(IMarker.MESSAGE, errorMessage);

                    // The loop stops at the first dependency lacking support, so later ones are
                    // not reported in the same run.
                    return status.fail(errorMessage);
                }
            }
        }

        return status;
    }

    /**
     * Validate the dependencies for all the Project Configurations in the System Project.
     *
     * <p>Populate the <i>cached</i> data structures buildOrder and dependencyTree.
     *
     * @return flag indicating whether Project Configurations could be validated
     * @throws CoreException
     */
    public boolean validateSystemFile() throws CoreException {
        // Clear any markers currently on the file to avoid adding duplicate markers
        this.systemProjectSettings
                .getSystemFile()
                .deleteMarkers(
                        "com.ti.common.project.core.problemmarker", true, IResource.DEPTH_ZERO);

        // Initialize maps of build order dependencies
        this.buildOrder = new LinkedHashSet<ProjectConfiguration>();
        this.dependencyTree =
                new HashMap<ProjectConfiguration, Set<ProjectConfiguration>>();
        // Detects two distinct ProjectConfigurations that resolve to the same IConfiguration.
        Map<IConfiguration, ProjectConfiguration> buildConfigurationsCovered =
                new HashMap<IConfiguration, ProjectConfiguration>();
        // Maps each finished project to the configuration chosen for it in the build order. A null
        // value marks a project that must never be walked or added as a dependency.
        Map<IProject, ProjectConfiguration> projectsCovered =
                new HashMap<IProject, ProjectConfiguration>();

        // Ensure the System Project isn't recursively referenced
        projectsCovered.put(systemProjectSettings.getSystemProject(), null);

        // Collect the build order for each of the linked projects
        for (ProjectConfiguration projectConfig : systemProjectSettings.getProjectConfigurations()) {
            // Each root starts with an empty recursion trail but shares the covered maps, so a
            // project reached from an earlier root is not walked again. The loop stops at the
            // first invalid root; later roots stay unprocessed and the reason is left as a marker
            // on the system file.
            if (!collectBuildOrder(
                    projectConfig,
                    buildOrder,
                    dependencyTree,
                    buildConfigurationsCovered,
                    projectsCovered,
                    new HashSet<IProject>())) {
                return false;
            }
        }
        return true;
    }

    public Set<ProjectConfiguration> getBuildOrder() {
        return this.buildOrder;
    }

    public Set<ProjectConfiguration> getDependencies(ProjectConfiguration projectConfig) {
        // Requires validateSystemFile() to have run, since dependencyTree is null until then.
        // Returns null for a configuration the last walk did not reach.
        return this.dependencyTree.get(projectConfig);
    }

    /**
     * Depth-first walk over one configuration and its references. The out_ collections are shared
     * by the whole walk and are filled in place. recursionTrail holds the projects on the current
     * path only. Returns false after leaving an error marker on the system file, and stops the
     * walk there.
     */
    private boolean collectBuildOrder(
            final ProjectConfiguration projectConfig,
            final Set<ProjectConfiguration> out_buildOrder,
            final Map<ProjectConfiguration, Set<ProjectConfiguration>> out_dependencyTree,
            final Map<IConfiguration, ProjectConfiguration> out_buildConfigurationsCovered,
            final Map<IProject, ProjectConfiguration> out_projectsCovered,
            Set<IProject> recursionTrail)
            throws CoreException {
        // Each configuration gets its entry on first visit, even if its validation fails below.
        Set<ProjectConfiguration> dependencies = out_dependencyTree.get(projectConfig);
        if (dependencies == null) {
            out_dependencyTree.put(
                    projectConfig,
                    dependencies = new LinkedHashSet<ProjectConfiguration>());
        }

        // Validate the project reference
        IProject project = projectConfig.project;
        if (!project.isAccessible()) {
            IMarker marker =
                    systemProjectSettings
                            .getSystemFile()
                            .createMarker("com.ti.common.project.core.problemmarker");
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.LINE_NUMBER, 1);
            marker.setAttribute(
                    IMarker.MESSAGE,
                    NLS.bind(
                            ProjectCoreMessages
                                    .systemProjectSettings_msg_badProjectReference,
                            project.getName()));

            return false;
        }

        // Validate the build configuration reference
        IConfiguration buildConfiguration =
                projectConfig.resolveBuildConfiguration(systemBuildConfiguration);
        if (buildConfiguration == null) {
            IMarker marker =
                    systemProjectSettings
                            .getSystemFile()
                            .createMarker("com.ti.common.project.core.problemmarker");
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.LINE_NUMBER, 1);
            marker.setAttribute(
                    IMarker.MESSAGE,
                    NLS.bind(
                            ProjectCoreMessages
                                    .systemProjectSettings_msg_badConfigurationReference,
                            projectConfig.configurationName,
                            project.getName()));

            return false;
        }

        // Ensure we are not covering the same IConfiguration twice
        ProjectConfiguration duplicateProjectConfiguration =
                out_buildConfigurationsCovered.get(buildConfiguration);
        // This is an identity comparison. Revisiting the same ProjectConfiguration is allowed;
        // only a different one that resolves to the same IConfiguration is an error.
        if (duplicateProjectConfiguration != null
                && duplicateProjectConfiguration != projectConfig) {
            IMarker marker =
                    systemProjectSettings
                            .getSystemFile()
                            .createMarker("com.ti.common.project.core.problemmarker");
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.LINE_NUMBER, 1);
            marker.setAttribute(
                    IMarker.MESSAGE,
                    NLS.bind(
                            ProjectCoreMessages
                                    .systemProjectSettings_msg_duplicateProjectConfiguration,
                            new String[] {
                                projectConfig.id,
                                duplicateProjectConfiguration.id,
                                buildConfiguration.getName(),
                                project.getName()
                            }));

            return false;
        } else {
            // Recorded before the covered and cycle checks, so it stays recorded even if this
            // branch fails further down.
            out_buildConfigurationsCovered.put(buildConfiguration, projectConfig);
        }

        // If this Configuration can already be built, move on...
        if (out_projectsCovered.containsKey(projectConfig.project)) {
            // Only one configuration per project enters the build order. A second
            // ProjectConfiguration for an already covered project passes here but is never added.
            // The system project, mapped to null, also returns here, so listing it in the system
            // file has no effect.
            return true;
        }

        // Check that this IProject doesn't refer back to an ancestral
        // IProject(shouldn't occur in a project ReferenceTree)  This is
        // easiest to check early on before further expanding this branch of
        // the IProject ReferenceTree
        if (recursionTrail.contains(projectConfig.project)) {
            // Covered projects returned above, so reaching here means the project is still on the
            // current path. A diamond, where two branches reach the same finished project, is
            // therefore not reported.
            IMarker marker =
                    systemProjectSettings
                            .getSystemFile()
                            .createMarker("com.ti.common.project.core.problemmarker");
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.LINE_NUMBER, 1);
            marker.setAttribute(
                    IMarker.MESSAGE,
                    NLS.bind(
                            ProjectCoreMessages
                                    .systemProjectSettings_msg_recursiveProjectReference,
                            projectConfig.id,
                            projectConfig.project.getName()));

            return false;
        } else {
            // Avoid adding to the actual recursionTrail Set in order to
            // preserve the correct state in the parent recursion
            recursionTrail = new HashSet<IProject>(recursionTrail);
            recursionTrail.add(projectConfig.project);
        }

        // Add explicit references
        Map<IProject, String> references = new LinkedHashMap<IProject, String>();
        for (IProject projectReference : projectConfig.findProjectReferences()) {
            // Add this explicit project reference (no explicit refence to a particular
            // configuration)
            references.put(projectReference, null);
        }

        // And static dependencies both forced and implicit
        // (as specified in project properties)
        Map<IProject, AConfigurationSettings.ConfigurationReference> staticReferences =
                ProjectCoreUtils.getDependencies(buildConfiguration);

        // One warning per configuration, however many static references it has. A project named
        // both explicitly and statically takes the static configuration name, and LinkedHashMap
        // keeps its first position.
        if (staticReferences != null && !staticReferences.isEmpty()) {
            IMarker marker =
                    systemProjectSettings
                            .getSystemFile()
                            .createMarker("com.ti.common.project.core.problemmarker");
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
            marker.setAttribute(IMarker.LINE_NUMBER, 1);
            marker.setAttribute(
                    IMarker.MESSAGE,
                    NLS.bind(
                            ProjectCoreMessages
                                    .systemProjectSettings_msg_eclipseReference,
                            project.getName(),
                            "system.xml"));

            for (Map.Entry<IProject, AConfigurationSettings.ConfigurationReference> e :
                    staticReferences.entrySet()) {
                IProject referencedProject = e.getKey();
                String referencedConfigurationName = null;
                // "@active" is passed on as the configuration name instead of a resolved one.
                if (e.getValue() == AConfigurationSettings.ConfigurationReference.ACTIVE) {
                    referencedConfigurationName = "@active";
                } else {
                    IConfiguration resolvedConfgurationReference =
                            e.getValue().resolve(referencedProject);

                    // An unresolved reference keeps a null name, the same as an explicit project
                    // reference.
                    if (resolvedConfgurationReference != null) {
                        referencedConfigurationName = resolvedConfgurationReference.getName();
                    }
                }

                references.put(referencedProject, referencedConfigurationName);
            }
        }

        if (!references.isEmpty()) {
            // Compare the forward references with the collection of covered
            // IConfigurations.  However, the user may have specified a forward
            // reference to a specific IProject instead of a ProjectConfiguration.
            // Thus we need to collect all the explicit references without covered
            // IProjects, and then collect all of the explicit references for any
            // indirect references.
            Map<IProject, String> projectsNotCovered = new LinkedHashMap<IProject, String>();
            for (Map.Entry<IProject, String> e : references.entrySet()) {
                IProject referencedProject = e.getKey();
                String referencedConfigurationName = e.getValue();

                // Already finished projects become dependencies directly, except the system
                // project, whose value is null.
                if (out_projectsCovered.containsKey(referencedProject)) {
                    // We've already handled this IProject reference
                    ProjectConfiguration referencedProjectConfiguration =
                            out_projectsCovered.get(referencedProject);
                    // If it is covered a null reference indicates that the IProject was
                    // referenced as a tree root
                    if (referencedProjectConfiguration != null) {
                        // Otherwise if it's a ProjectConfiguration add it as the dependency and continue
                        dependencies.add(referencedProjectConfiguration);
                    }
                    continue;
                }

                // If this IProject reference hasn't been covered, then we want to search for
                // further references below
                projectsNotCovered.put(referencedProject, referencedConfigurationName);
            }

            // Every reference is already in the build order, so there is nothing to recurse into.
            if (projectsNotCovered.isEmpty()) {
                // If the IProject references were covered we can add this
                // ProjectConfiguration to the build order and move on
                out_buildOrder.add(projectConfig);
                // Add this project-configuration to Set of project configurations
                // already processed
                out_projectsCovered.put(projectConfig.project, projectConfig);

                return true;
            }

            // Collect the explicit references from each of the indirectly referenced
            // projects/configurations
            for (Map.Entry<IProject, String> e : projectsNotCovered.entrySet()) {
                IProject referencedProject = e.getKey();
                String referencedConfigurationName = e.getValue();

                // If we've already covered this IProject then we should skip ahead
                if (out_projectsCovered.containsKey(referencedProject)) {
                    // A recursion earlier in this loop may have covered the project since the
                    // first pass over the references.
                    continue;
                }

                // Find the ProjectConfiguration's that have this IProject & extract the references
                Set<ProjectConfiguration> projectConfigurationsForProject =
                        systemProjectSettings.findProjectConfigurations(referencedProject);
                // Only null, not an empty set, means the system file lists no configuration for
                // this project.
                if (projectConfigurationsForProject == null) {
                    // If there is no explicit ProjectConfiguration for this IProject,
                    // create an implicit one and add it as a dependency
                    IMarker marker =
                            systemProjectSettings
                                    .getSystemFile()
                                    .createMarker("com.ti.common.project.core.problemmarker");
                    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                    marker.setAttribute(IMarker.LINE_NUMBER, 1);
                    marker.setAttribute(
                            IMarker.MESSAGE,
                            NLS.bind(
                                    ProjectCoreMessages
                                            .systemProjectSettings_msg_implicitProjectReference,
                                    projectConfig.id,
                                    referencedProject.getName()));

                    // The name from the reference is handed on unchanged and may be null or
                    // "@active".
                    ProjectConfiguration implicitProjectConfiguration =
                            systemProjectSettings.createImplicitProjectConfiguration(
                                    referencedProject, referencedConfigurationName);
                    // Recorded before recursing, so the dependency stays in the tree even if the
                    // recursion fails.
                    dependencies.add(implicitProjectConfiguration);

                    // Collect the build order for the implicit project configuration
                    if (!collectBuildOrder(
                            implicitProjectConfiguration,
                            out_buildOrder,
                            out_dependencyTree,
                            out_buildConfigurationsCovered,
                            out_projectsCovered,
                            recursionTrail)) {
                        return false;
                    }

                    continue;
                } else {
                    // Error out if the reference to this project was ambiguous
                    if (projectConfigurationsForProject.size() != 1) {
                        // An empty set also lands here and is reported as ambiguous.
                        IMarker marker =
                                systemProjectSettings
                                        .getSystemFile()
                                        .createMarker("com.ti.common.project.core.problemmarker");
                        marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                        marker.setAttribute(IMarker.LINE_NUMBER, 1);
                        marker.setAttribute(
                                IMarker.MESSAGE,
                                NLS.bind(
                                        ProjectCoreMessages
                                                .systemProjectSettings_msg_ambiguousProjectReference,
                                        projectConfig.id,
                                        referencedProject.getName()));

                        return false;
                    }

                    // The configuration name carried by the reference is not used in this branch.
                    // The system file's own entry decides which configuration is built.
                    ProjectConfiguration referencedProjectConfiguration =
                            projectConfigurationsForProject.iterator().next();
                    
                    dependencies.add(referencedProjectConfiguration);

                    // Collect the build order for the referenced project configuration
                    if (!collectBuildOrder(
                            referencedProjectConfiguration,
                            out_buildOrder,
                            out_dependencyTree,
                            out_buildConfigurationsCovered,
                            out_projectsCovered,
                            recursionTrail)) {
                        return false;
                    }

                    continue;
                }
            }

            // Add this ProjectConfiguration to the Set of previously recursed
            // Configurations in the build order
            out_buildOrder.add(projectConfig);
            // Add this project-configuration to Set of project configurations
            // already processed
            out_projectsCovered.put(projectConfig.project, projectConfig);

            // Added only after all uncovered references were collected, which keeps dependencies
            // ahead of this configuration.
            return true;
        } else {
            // This ProjectConfiguration doesn't involve a reference to an
            // IConfiguration beyond it's own build configuration and so should be
            // added to the build order

            // Add this ProjectConfiguration to the Set of previously recursed
            // Configurations in the build order
            out_buildOrder.add(projectConfig);
            // Add this project-configuration to Set of project configurations
            // already processed
            out_projectsCovered.put(projectConfig.project, projectConfig);

            // A configuration with no references is a leaf and can be built as soon as it is
            // reached.
            return true;
        }
    }
}
