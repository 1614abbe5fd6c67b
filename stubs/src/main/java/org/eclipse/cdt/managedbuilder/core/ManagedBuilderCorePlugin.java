/* Stand-in for Eclipse CDT's ManagedBuilderCorePlugin (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public class ManagedBuilderCorePlugin {
	public static final String PLUGIN_ID = "org.eclipse.cdt.managedbuilder.core"; //$NON-NLS-1$

	/** Owner id of managed make projects, given to CCorePlugin when creating the C project. */
	public static final String MANAGED_MAKE_PROJECT_ID = PLUGIN_ID + ".managedMake"; //$NON-NLS-1$

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}
}
