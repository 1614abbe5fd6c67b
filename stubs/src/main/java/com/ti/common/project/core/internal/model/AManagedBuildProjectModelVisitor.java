/* Stand-in for the platform plug-in's AManagedBuildProjectModelVisitor (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.model;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.core.runtime.CoreException;

/** Visits each configuration of a managed project and, after it, the configuration's resource configurations. */
public abstract class AManagedBuildProjectModelVisitor {

	/** @return whether the visit changed the configuration */
	protected abstract boolean visit(IConfiguration configuration, IManagedProject project) throws CoreException;

	/** @return whether the visit changed the resource configuration */
	protected abstract boolean visit(IResourceConfiguration resConfiguration, IManagedProject project)
			throws CoreException;

	/** Called once for each configuration the visit changed (directly or in a resource configuration). */
	protected void handleConfigurationChanged(IConfiguration configuration) throws CoreException {
	}

	/** @return whether any configuration changed */
	public boolean visit(IManagedProject project) throws CoreException {
		boolean anyChange = false;
		if (project == null) {
			return false;
		}
		for (IConfiguration configuration : project.getConfigurations()) {
			boolean changed = visit(configuration, project);
			IResourceConfiguration[] resConfigurations = configuration.getResourceConfigurations();
			if (resConfigurations != null) {
				for (IResourceConfiguration rc : resConfigurations) {
					changed = visit(rc, project) || changed;
				}
			}
			if (changed) {
				handleConfigurationChanged(configuration);
				anyChange = true;
			}
		}
		return anyChange;
	}
}
