/* Stand-in for Eclipse CDT's GCCLanguage (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.dom.ast.gnu.c;

import org.eclipse.cdt.core.model.ILanguage;

public class GCCLanguage implements ILanguage {
	public static final String ID = "org.eclipse.cdt.core.gcc"; //$NON-NLS-1$

	private static final GCCLanguage DEFAULT = new GCCLanguage();

	public static GCCLanguage getDefault() {
		return DEFAULT;
	}

	@Override
	public String getId() {
		return ID;
	}
}
