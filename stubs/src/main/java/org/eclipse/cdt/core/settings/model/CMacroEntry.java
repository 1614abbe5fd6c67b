/* Stand-in for Eclipse CDT's CMacroEntry (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public final class CMacroEntry extends ACSettingEntry {
	private final String fValue;

	public CMacroEntry(String name, String value, int flags) {
		super(name, flags);
		fValue = value == null ? "" : value; //$NON-NLS-1$
	}

	@Override
	public int getKind() {
		return MACRO;
	}

	@Override
	public String getValue() {
		return fValue;
	}
}
