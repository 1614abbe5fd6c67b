/*
 * Migrates CCS projects made by older versions by handing the managed project, each configuration
 * and each resource configuration to delegates loaded once from an extension point. Each
 * configuration-level delegate call receives the CCS MBS version tag read from the configuration.
 * The visitor from createProjectModelVisitor routes its callbacks back into the migrate overloads
 * here, and it retags a configuration once it has changed. Before a build, the legacy DEPENDENCIES
 * setting is turned into CDT reference info, and references naming a configuration are rewritten
 * to its ID. The .cproject file is saved only when something changed.
 */
package com.ti.ccstudio.project.core.internal.legacy;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.legacy.AImplicitLegacyProjectMigrator;
import com.ti.common.project.core.internal.model.AManagedBuildProjectModelVisitor;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.LanguageManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

/**
 * The implicit legacy CCS project migrator. This class is responsible for
 * migrating legacy CCS projects.
 * <p>
 * The migrator operates by delegating to instances of
 * {@link AImplicitLegacyCCSProjectMigratorDelegate}. See the
 * <code>com.ti.ccstudio.project.core.implicitLegacyProjectMigratorDelegates</code>
 * extension point in the project core's plug-in XML file.
 *
 */
public class ImplicitLegacyCCSProjectMigrator extends
        AImplicitLegacyProjectMigrator {

    /**
     * Stays null until the first getDelegates call fills it, then holds the delegates in extension
     * registry order for the life of this migrator.
     */
    private Set<AImplicitLegacyCCSProjectMigratorDelegate> delegates;

    protected boolean isApplicableTo(IProject project) {
        // Only valid for CCS projects
        return ProjectCoreUtils.isCCSProject(project);
    }

    @Override
    protected AManagedBuildProjectModelVisitor createProjectModelVisitor() {
        // Both visit callbacks return whatever the matching migrate overload returns, so the
        // visitor learns whether any delegate changed that element.
        return new AManagedBuildProjectModelVisitor() {
            @Override
            protected boolean visit(IConfiguration configuration,
                    IManagedProject project) throws CoreException {
                return ImplicitLegacyCCSProjectMigrator.this.migrate(
                        configuration, project);
            }

            @Override
            protected boolean visit(IResourceConfiguration resConfiguration,
                    IManagedProject project) throws CoreException {
                return ImplicitLegacyCCSProjectMigrator.this.migrate(
                        resConfiguration, project);
            }

            // The tag written here is what getCCSMBSVersionTag reads back in the migrate
            // overloads, where it is passed to each delegate.
            @Override
            protected void handleConfigurationChanged(
                    IConfiguration configuration) throws CoreException {
                /*
                 * Configuration was changed, so tag it with the current
                 * version.
                 */
                ProjectCoreUtils.tagWithCurrentCCSMBSVersion(configuration);
            }
        };
    }

    @Override
    protected void migrate(final IManagedProject project) throws CoreException {
        // The project-level delegate migrate returns no flag, so nothing is collected here;
        // applicable delegates simply run in registry order.
        for (final AImplicitLegacyCCSProjectMigratorDelegate delegate : getDelegates()) {
            if (delegate.isApplicableTo(project.getOwner().getProject())) {
                delegate.migrate(project);
            }
        }
    }

    @Override
    protected boolean migrate(final IConfiguration configuration,
            final IManagedProject project) throws CoreException {
        // Get the version of CCS used to create this configuration
        final Version ccsMBSVersionTag = ProjectCoreUtils.getCCSMBSVersionTag(configuration);
        // Starts false, so a configuration with no applicable delegate reports no change.
        boolean changesMade = false;
        for (final AImplicitLegacyCCSProjectMigratorDelegate delegate : getDelegates()) {
            // For each delegate that is applicable to the project...
            if (delegate.isApplicableTo(project.getOwner().getProject())) {
                // The delegate call sits before ||, so every applicable delegate still runs after
                // one has reported a change; swapping the operands would short-circuit and skip
                // the remaining delegates.
                changesMade = delegate.migrate(configuration, project,
                        ccsMBSVersionTag) || changesMade;
            }
        }
        return changesMade;
    }

    /**
     * The version tag comes from the parent configuration, so file and folder settings are
     * migrated against the version of the configuration that owns them.
     */
    @Override
    protected boolean migrate(final IResourceConfiguration resConfiguration,
            final IManagedProject project) throws CoreException {
        // Get the version of CCS used to create this resource configuration's
        // parent
        final Version ccsMBSVersionTag = ProjectCoreUtils.getCCSMBSVersionTag(resConfiguration.getParent());
        boolean changesMade = false;
        for (final AImplicitLegacyCCSProjectMigratorDelegate delegate : getDelegates()) {
            // For each delegate that is applicable to the project...
            if (delegate.isApplicableTo(project.getOwner().getProject())) {
                changesMade = delegate.migrate(resConfiguration, project,
                        ccsMBSVersionTag) || changesMade;
            }
        }
        return changesMade;
    }

    @Override
    public void onProjectBuild_Pre(
            final ICProjectDescription projectDescription, final int buildKind)
            throws CoreException {

        // Non-CCS projects return before any part of the description is touched.
        final IProject project = projectDescription.getProject();
        // Make sure we're only working on CCS projects
        if (!isApplicableTo(project)) {
            return;
        }

        final IWorkspace workspace = ResourcesPlugin.getWorkspace();

        boolean changesMade = false;

        for (final ICConfigurationDescription configurationDescription : projectDescription.getConfigurations()) {
            final IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(configurationDescription);
            // Get the configuration settings
            final AConfigurationSettings settings = CTIProjectCoreUtils.getConfigurationSettings(configuration);
            // Get the legacy dependencies property value... this may be
            // null!
            final String legacySetting = settings.get("DEPENDENCIES");
            // Only configurations still holding the legacy DEPENDENCIES value go through this
            // first loop; the legacy value is then cleared so it is not parsed again.
            if (legacySetting == null) {
                // Does not require migration
                continue;
            }
            // Remove the legacy dependencies property
            settings.set("DEPENDENCIES", null);

            // Get the current references...
            final Map<String, String> dependencies = configurationDescription.getReferenceInfo();

            // Create a reconciled version of this map...
            final Map<String, String> reconciledDependencies = new LinkedHashMap<String, String>(
                    dependencies);

            // Parse the legacy setting...
            for (final String dependency : legacySetting.split(";")) {
                // The limit of 2 splits only at the first colon, so "libA:Debug" gives ["libA",
                // "Debug"], while "libA" alone gives one part and is skipped.
                final String[] dependencyParts = dependency.split(":", 2);
                if (dependencyParts.length != 2) {
                    // Malformed entry; skip it
                    continue;
                }
                final String referencedProjectName = dependencyParts[0];
                String referencedConfigurationName = dependencyParts[1];
                // "*" becomes an empty configuration name and "$" becomes the referencing
                // configuration's own name; any other text is kept as a name for the second loop
                // to resolve to an ID.
                if ("*".equals(referencedConfigurationName)) {
                    referencedConfigurationName = new String();
                } else if ("$".equals(referencedConfigurationName)) {
                    referencedConfigurationName = configuration.getName();
                }
                // put replaces any earlier reference to the same project, so for
                // "libA:Debug;libA:Release" libA ends up pointing at Release.
                reconciledDependencies.put(referencedProjectName,
                        referencedConfigurationName);
                // The whole map built so far is written back after each parsed entry.
                configurationDescription.setReferenceInfo(reconciledDependencies);
            }

            // Set even when no entry parsed, because clearing the legacy setting has already
            // changed the configuration.
            changesMade = true;
        }

        /*
         * Go through the configuration's dependencies and look for references
         * that have configuration names rather than configuration IDs.
         */
        for (final ICConfigurationDescription configurationDescription : projectDescription.getConfigurations()) {
            final Map<String, String> dependencies = configurationDescription.getReferenceInfo();
            final Map<String, String> reconciledDependencies = new LinkedHashMap<String, String>(
                    dependencies);
            // The loop iterates the original map while writes go to the copy, so replacing values
            // cannot disturb the iteration.
            for (final Map.Entry<String, String> e : dependencies.entrySet()) {
                final String referencedProjectName = e.getKey();
                final String referencedConfigurationId = e.getValue();
                final IProject referencedProject = workspace.getRoot().getProject(
                        referencedProjectName);

                // References to closed or missing projects are left as they are.
                if (referencedProject.isAccessible()) {
                    final IManagedProject mReferencedProject = CTIProjectCoreUtils.getManagedProject(referencedProject);
                    // A value that is not a configuration ID in the referenced project is treated
                    // as a configuration name. For example, "Debug" is looked up by name and
                    // replaced by that configuration's ID when found.
                    if (mReferencedProject != null
                            && mReferencedProject.getConfiguration(referencedConfigurationId) == null) {
                        final IConfiguration referencedConfiguration = CTIProjectCoreUtils.findBuildConfigurationByName(
                                referencedConfigurationId, referencedProject);
                        if (referencedConfiguration != null) {
                            reconciledDependencies.put(referencedProjectName,
                                    referencedConfiguration.getId());
                            configurationDescription.setReferenceInfo(reconciledDependencies);
                            changesMade = true;
                        }
                    }
                }
            }
        }

        // If the file cannot be made writable, the changes stay only in the in-memory description
        // and are not committed.
        if (changesMade) {
            final IFile projectDescriptionFile = project.getFile(".cproject");
            // Check out the file
            if (CTIProjectCoreUtils.ensureFilesWritable(new IFile[] { projectDescriptionFile })) {
                // Commit the changes made so far
                CoreModel.getDefault().setProjectDescription(project,
                        projectDescription);
            }
        }
    }

    @Override
    public void onProjectUnloaded(final IProject project)
            throws CoreException {
        // Clear the project's entry in LanguageManager's language
        // configuration cache via reflection
        try {
            // LanguageManager keeps this cache in a private field, so it is reached by reflection.
            final Field f_languageConfigurationCache = LanguageManager.class.getDeclaredField("fLanguageConfigurationCache");
            f_languageConfigurationCache.setAccessible(true);
            final Map languageConfigurationCache = (Map) f_languageConfigurationCache.get(LanguageManager.getInstance());
            // Sets a null value for the project key instead of removing the key.
            languageConfigurationCache.put(project, null);
        } catch (final Exception e) {
            // Any reflection or cast failure is logged and not rethrown, so unloading continues.
            ProjectCorePlugin.log(e);
        }
    }

    /**
     * Returns the complete set of delegates used by this migrator.
     *
     * @return the complete set of delegates used by this migrator.
     */
    private synchronized Set<AImplicitLegacyCCSProjectMigratorDelegate> getDelegates() {
        // Synchronized so that concurrent first callers build the set only once.
        if (delegates == null) {
            delegates = new LinkedHashSet<AImplicitLegacyCCSProjectMigratorDelegate>();
            final IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(
                    "com.ti.ccstudio.project.core.implicitLegacyProjectMigratorDelegates");
            for (final IExtension e : extensionPoint.getExtensions()) {
                for (final IConfigurationElement delegateElement : e.getConfigurationElements()) {
                    try {
                        // LinkedHashSet keeps registry order and drops entries that are equal; an
                        // element that fails to instantiate is logged and skipped.
                        delegates.add((AImplicitLegacyCCSProjectMigratorDelegate) delegateElement.createExecutableExtension("class"));
                    } catch (final CoreException cx) {
                        ProjectCorePlugin.log(cx);
                    }
                }
            }
        }
        return delegates;
    }
}
