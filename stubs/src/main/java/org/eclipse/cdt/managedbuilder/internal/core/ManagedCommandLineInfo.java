/* Stand-in for Eclipse CDT's ManagedCommandLineInfo (not available here): a generated command line. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;

public class ManagedCommandLineInfo implements IManagedCommandLineInfo {
	private final String commandLine;

	public ManagedCommandLineInfo(String commandLine) {
		this.commandLine = commandLine;
	}

	@Override
	public String getCommandLine() {
		return commandLine;
	}
}
