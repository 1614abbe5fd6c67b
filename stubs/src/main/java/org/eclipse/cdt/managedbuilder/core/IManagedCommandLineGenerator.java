/* Stand-in for Eclipse CDT's IManagedCommandLineGenerator (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedCommandLineGenerator {
	IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags, String outputFlag,
			String outputPrefix, String outputName, String[] inputResources, String commandLinePattern);
}
