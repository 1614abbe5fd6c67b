/* Stand-in for Eclipse CDT's IManagedProject (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IManagedProject extends IBuildObject {
	IProjectType getProjectType();

	/** Whether the project's build model was read completely. */
	boolean isValid();

	IResource getOwner();

	IConfiguration[] getConfigurations();

	IConfiguration getConfiguration(String id);

	IConfiguration createConfiguration(IConfiguration parent, String id);

	void removeConfiguration(String id);

	String getDefaultArtifactName();
}
