/* Stand-in for Eclipse CDT's GPPLanguage (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.dom.ast.gnu.cpp;

import org.eclipse.cdt.core.model.ILanguage;

public class GPPLanguage implements ILanguage {
	public static final String ID = "org.eclipse.cdt.core.g++"; //$NON-NLS-1$

	private static final GPPLanguage DEFAULT = new GPPLanguage();

	public static GPPLanguage getDefault() {
		return DEFAULT;
	}

	@Override
	public String getId() {
		return ID;
	}
}
