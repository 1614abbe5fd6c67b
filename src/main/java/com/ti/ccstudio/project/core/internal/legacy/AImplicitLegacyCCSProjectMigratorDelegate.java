package com.ti.ccstudio.project.core.internal.legacy;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Base of the delegates of {@link ImplicitLegacyCCSProjectMigrator}, contributed through the
 * <code>com.ti.ccstudio.project.core.implicitLegacyProjectMigratorDelegates</code> extension point. A
 * delegate migrates a project, then each of its configurations and resource configurations, given the
 * CCS MBS version the configuration was last saved with.
 */
public abstract class AImplicitLegacyCCSProjectMigratorDelegate {

	/**
	 * @param project the project about to be migrated
	 * @return whether this delegate handles the project; by default every CCS project
	 */
	public boolean isApplicableTo(IProject project) {
		return ProjectCoreUtils.isCCSProject(project);
	}

	/**
	 * Migrates project-wide settings.
	 *
	 * @param project the managed project
	 */
	public abstract void migrate(IManagedProject project) throws CoreException;

	/**
	 * @param configuration the configuration to migrate
	 * @param project the managed project owning the configuration
	 * @param ccsMBSVersionTag the CCS MBS version the configuration was tagged with
	 * @return whether the configuration was changed
	 */
	public abstract boolean migrate(IConfiguration configuration, IManagedProject project, Version ccsMBSVersionTag)
			throws CoreException;

	/**
	 * @param resConfiguration the resource configuration to migrate
	 * @param project the managed project owning the resource configuration
	 * @param ccsMBSVersionTag the CCS MBS version the parent configuration was tagged with
	 * @return whether the resource configuration was changed
	 */
	public abstract boolean migrate(IResourceConfiguration resConfiguration, IManagedProject project,
			Version ccsMBSVersionTag) throws CoreException;
}
