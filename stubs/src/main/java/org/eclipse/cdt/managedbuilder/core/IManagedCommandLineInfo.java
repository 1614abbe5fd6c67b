/* Stand-in for Eclipse CDT's IManagedCommandLineInfo (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedCommandLineInfo {
	String getCommandLine();
}
