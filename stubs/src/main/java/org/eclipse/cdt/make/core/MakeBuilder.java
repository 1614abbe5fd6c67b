/* Stand-in for Eclipse CDT's MakeBuilder (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.make.core;

public final class MakeBuilder {
	public static final String BUILDER_ID = MakeCorePlugin.PLUGIN_ID + ".makeBuilder"; //$NON-NLS-1$

	private MakeBuilder() {
	}
}
