/* Stand-in for Eclipse CDT's ManagedBuildInfo (not available here): the managed build state of one project. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class ManagedBuildInfo implements IManagedBuildInfo {
	private final IResource owner;
	private IManagedProject managedProject;
	private IConfiguration defaultConfiguration;
	private String version;
	private boolean valid = true;
	private boolean dirty;

	public ManagedBuildInfo(IResource owner) {
		this.owner = owner;
	}

	@Override
	public IResource getOwner() {
		return owner;
	}

	@Override
	public IManagedProject getManagedProject() {
		return managedProject;
	}

	@Override
	public void setManagedProject(IManagedProject project) {
		this.managedProject = project;
	}

	/**
	 * The default configuration: as in CDT, that of the active configuration of the project's C description; without
	 * one, the configuration set, else the first one of the project.
	 */
	@Override
	public IConfiguration getDefaultConfiguration() {
		ICConfigurationDescription active = activeDescription();
		if (active != null && managedProject != null && managedProject.getConfiguration(active.getId()) != null)
			return managedProject.getConfiguration(active.getId());
		if (defaultConfiguration == null && managedProject != null) {
			IConfiguration[] configurations = managedProject.getConfigurations();
			if (configurations.length > 0)
				return configurations[0];
		}
		return defaultConfiguration;
	}

	@Override
	public boolean setDefaultConfiguration(IConfiguration configuration) {
		if (configuration == null || (managedProject != null && managedProject.getConfiguration(configuration.getId()) == null))
			return false;
		defaultConfiguration = configuration;
		// as in CDT, the configuration's C description becomes the active one
		ICProjectDescription des = projectDescription();
		if (des != null && des.getConfigurationById(configuration.getId()) != null)
			des.setActiveConfiguration(des.getConfigurationById(configuration.getId()));
		dirty = true;
		return true;
	}

	private ICProjectDescription projectDescription() {
		return owner instanceof IProject ? CProjectDescriptionManager.getInstance().getProjectDescription((IProject) owner) : null;
	}

	private ICConfigurationDescription activeDescription() {
		ICProjectDescription des = projectDescription();
		return des == null ? null : des.getActiveConfiguration();
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
