/* Stand-in for Eclipse CDT's IManagedDependencyCommands (not available here): dependency generation by build commands. */
package org.eclipse.cdt.managedbuilder.makegen;

import org.eclipse.core.runtime.IPath;

public interface IManagedDependencyCommands extends IManagedDependencyInfo {
	IPath[] getDependencyFiles();

	String[] getPreToolDependencyCommands();

	String[] getDependencyCommandOptions();

	String[] getPostToolDependencyCommands();

	boolean areCommandsGeneric();
}
