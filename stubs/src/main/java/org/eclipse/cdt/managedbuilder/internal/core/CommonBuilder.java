/* Stand-in for Eclipse CDT's CommonBuilder (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.ManagedBuilderCorePlugin;

public class CommonBuilder {
	/** Id of the managed build (makefile) project builder. */
	public static final String BUILDER_ID = ManagedBuilderCorePlugin.PLUGIN_ID + ".genmakebuilder"; //$NON-NLS-1$
}
