/* Stand-in for the platform plug-in's CommonProjectCoreMessages (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal;

import org.eclipse.osgi.util.NLS;

public class CommonProjectCoreMessages extends NLS {

	public static String commandLineGenerator_flags = "Flags: ";
	public static String commandLineGenerator_flagsContinued = "Flags (continued): ";

	private CommonProjectCoreMessages() {
	}
}
