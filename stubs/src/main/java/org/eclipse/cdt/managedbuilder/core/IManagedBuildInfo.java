/* Stand-in for Eclipse CDT's IManagedBuildInfo (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IManagedBuildInfo {
	IResource getOwner();

	IManagedProject getManagedProject();

	void setManagedProject(IManagedProject project);

	IConfiguration getDefaultConfiguration();

	boolean setDefaultConfiguration(IConfiguration configuration);

	String getVersion();

	void setVersion(String version);

	boolean isValid();

	void setValid(boolean valid);

	boolean isDirty();

	void setDirty(boolean dirty);
}
