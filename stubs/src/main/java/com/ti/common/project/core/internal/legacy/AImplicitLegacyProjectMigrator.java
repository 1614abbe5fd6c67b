/* Stand-in for the platform plug-in's AImplicitLegacyProjectMigrator (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.legacy;

import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.model.AManagedBuildProjectModelVisitor;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Brings projects made by older versions up to date when they are loaded: the project is migrated, then
 * each configuration and resource configuration through the visitor of {@link #createProjectModelVisitor()}.
 * Changes are saved with the project description.
 */
public abstract class AImplicitLegacyProjectMigrator extends AProjectStateAdapter {

	/** @return whether this migrator handles the project */
	protected abstract boolean isApplicableTo(IProject project);

	protected abstract AManagedBuildProjectModelVisitor createProjectModelVisitor();

	protected abstract void migrate(IManagedProject project) throws CoreException;

	/** @return whether the configuration changed */
	protected abstract boolean migrate(IConfiguration configuration, IManagedProject project) throws CoreException;

	/** @return whether the resource configuration changed */
	protected abstract boolean migrate(IResourceConfiguration resConfiguration, IManagedProject project)
			throws CoreException;

	@Override
	public void onProjectLoaded(ICProjectDescription projectDescription) throws CoreException {
		IProject project = projectDescription.getProject();
		if (!isApplicableTo(project)) {
			return;
		}
		IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
		if (mProject == null) {
			return;
		}
		migrate(mProject);
		if (createProjectModelVisitor().visit(mProject)) {
			CoreModel.getDefault().setProjectDescription(project, projectDescription);
		}
	}
}
