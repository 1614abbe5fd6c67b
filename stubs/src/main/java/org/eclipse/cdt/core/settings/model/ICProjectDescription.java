/* Stand-in for Eclipse CDT's ICProjectDescription (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface ICProjectDescription {
	/** Configurations are independent. */
	int CONFIGS_INDEPENDENT = 1;

	IProject getProject();

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getConfigurationById(String id);

	ICConfigurationDescription getConfigurationByName(String name);

	ICConfigurationDescription getActiveConfiguration();

	void setActiveConfiguration(ICConfigurationDescription cfg);

	/**
	 * Creates a configuration; with a {@code base}, its settings (references, variables,
	 * storage) are copied. Fails when the id is taken.
	 */
	ICConfigurationDescription createConfiguration(String id, String name, ICConfigurationDescription base)
			throws CoreException;

	void removeConfiguration(ICConfigurationDescription cfg);

	int getConfigurationRelations();

	void setConfigurationRelations(int status);

	/** The project storage element of that id, created when missing and {@code create} is true, else null. */
	ICStorageElement getStorage(String id, boolean create) throws CoreException;

	boolean isReadOnly();

	/** Whether the description is that of a project being created (made anew, not read from the project's file). */
	boolean isCdtProjectCreating();

	/** Marks the project's creation complete. */
	void setCdtProjectCreated();
}
