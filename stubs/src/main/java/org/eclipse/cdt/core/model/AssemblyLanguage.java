/* Stand-in for Eclipse CDT's AssemblyLanguage (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.model;

public class AssemblyLanguage implements ILanguage {
	private static final AssemblyLanguage DEFAULT = new AssemblyLanguage();

	public static AssemblyLanguage getDefault() {
		return DEFAULT;
	}

	@Override
	public String getId() {
		return "org.eclipse.cdt.core.assembly"; //$NON-NLS-1$
	}
}
