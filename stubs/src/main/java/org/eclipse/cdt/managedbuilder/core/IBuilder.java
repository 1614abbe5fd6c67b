/* Stand-in for Eclipse CDT's IBuilder (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.makegen.IManagedBuilderMakefileGenerator;
import org.eclipse.core.runtime.CoreException;

public interface IBuilder extends IBuildObject {
	IToolChain getParent();

	String getCommand();

	void setCommand(String command);

	String getArguments();

	void setArguments(String arguments);

	String getBuildPath();

	void setBuildPath(String path);

	boolean isManagedBuildOn();

	void setManagedBuildOn(boolean on) throws CoreException;

	boolean isParallelBuildOn();

	void setParallelBuildOn(boolean on) throws CoreException;

	String getBuildAttribute(String name, String defaultValue);

	void setBuildAttribute(String name, String value) throws CoreException;

	/** A new instance of the builder's makefile generator (its buildfileGenerator), or null when it has none. */
	IManagedBuilderMakefileGenerator getBuildFileGenerator();
}
