/* Stand-in for Eclipse CDT's IProjectType (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IProjectType extends IBuildObject {
	IProjectType getSuperClass();

	IConfiguration[] getConfigurations();

	IConfiguration getConfiguration(String id);

	IConfiguration createConfiguration(IConfiguration parent, String id, String name);
}
