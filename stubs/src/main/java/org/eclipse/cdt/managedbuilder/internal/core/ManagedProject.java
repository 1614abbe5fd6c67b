/* Stand-in for Eclipse CDT's ManagedProject (not available here): the configurations of one project. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.core.resources.IResource;

public class ManagedProject extends BuildObject implements IManagedProject {
	private final IResource owner;
	private final IProjectType projectType;
	/* package: read and written by ManagedBuildStore */ final List<IConfiguration> configurations = new ArrayList<>();
	private boolean valid = true;

	public ManagedProject(IResource owner, IProjectType projectType) {
		super(owner.getName() + (projectType != null ? "." + projectType.getId() : ""), owner.getName(), false); //$NON-NLS-1$ //$NON-NLS-2$
		this.owner = owner;
		this.projectType = projectType;
	}

	@Override
	protected IBuildObject getSuperObject() {
		return projectType;
	}

	@Override
	public IProjectType getProjectType() {
		return projectType;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	@Override
	public IResource getOwner() {
		return owner;
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.toArray(new IConfiguration[0]);
	}

	@Override
	public IConfiguration getConfiguration(String configurationId) {
		return findById(configurations, configurationId);
	}

	@Override
	public IConfiguration createConfiguration(IConfiguration parent, String configurationId) {
		Configuration configuration = new Configuration(this, parent, configurationId);
		configurations.add(configuration);
		return configuration;
	}

	@Override
	public void removeConfiguration(String configurationId) {
		configurations.removeIf(c -> c.getId().equals(configurationId));
	}

	/** The artifact name new configurations get: the project name macro. */
	@Override
	public String getDefaultArtifactName() {
		return "${ProjName}"; //$NON-NLS-1$
	}
}
