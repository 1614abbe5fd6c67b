/* Stand-in for Eclipse CDT's IMakeBuilderInfo (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.make.core;

import org.eclipse.core.runtime.CoreException;

/** The settings of a make builder, kept as arguments of its build command. */
public interface IMakeBuilderInfo {
	String ARGS_PREFIX = MakeCorePlugin.PLUGIN_ID;

	String BUILD_LOCATION = ARGS_PREFIX + ".build.location"; //$NON-NLS-1$
	String BUILD_COMMAND = ARGS_PREFIX + ".build.command"; //$NON-NLS-1$
	String BUILD_ARGUMENTS = ARGS_PREFIX + ".build.arguments"; //$NON-NLS-1$
	String BUILD_TARGET_INCREMENTAL = ARGS_PREFIX + ".build.target.inc"; //$NON-NLS-1$
	String BUILD_TARGET_CLEAN = ARGS_PREFIX + ".build.target.clean"; //$NON-NLS-1$
	String USE_DEFAULT_BUILD_CMD = ARGS_PREFIX + ".useDefaultBuildCmd"; //$NON-NLS-1$

	void setBuildAttribute(String name, String value) throws CoreException;

	void setUseDefaultBuildCmd(boolean on) throws CoreException;

	void setErrorParsers(String[] parsers) throws CoreException;
}
