/* Stand-in for Eclipse CDT's ProjectType (not available here): a definition project type with its configurations. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IProjectType;

public class ProjectType extends BuildObject implements IProjectType {
	private final IProjectType superClass;
	private final List<IConfiguration> configurations = new ArrayList<>();

	public ProjectType(IProjectType superClass, String id, String name) {
		super(id, name, true);
		this.superClass = superClass;
	}

	@Override
	protected IBuildObject getSuperObject() {
		return superClass;
	}

	@Override
	public IProjectType getSuperClass() {
		return superClass;
	}

	@Override
	public IConfiguration[] getConfigurations() {
		if (configurations.isEmpty() && superClass != null)
			return superClass.getConfigurations();
		return configurations.toArray(new IConfiguration[0]);
	}

	@Override
	public IConfiguration getConfiguration(String configurationId) {
		return findById(Arrays.asList(getConfigurations()), configurationId);
	}

	@Override
	public IConfiguration createConfiguration(IConfiguration parent, String configurationId, String configurationName) {
		Configuration configuration = new Configuration(this, parent, configurationId, configurationName);
		configurations.add(configuration);
		return configuration;
	}

	/** Adds a definition configuration made elsewhere. */
	public void addConfiguration(IConfiguration configuration) {
		configurations.add(configuration);
	}
}
