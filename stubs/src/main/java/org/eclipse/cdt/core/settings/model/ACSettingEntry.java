/* Stand-in for Eclipse CDT's ACSettingEntry (not available here): value equality for setting entries. */
package org.eclipse.cdt.core.settings.model;

import java.util.Objects;

public abstract class ACSettingEntry implements ICLanguageSettingEntry {
	private final String fName;
	private final int fFlags;

	protected ACSettingEntry(String name, int flags) {
		fName = name;
		fFlags = flags;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public int getFlags() {
		return fFlags;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		ICLanguageSettingEntry e = (ICLanguageSettingEntry) obj;
		return fFlags == e.getFlags() && Objects.equals(fName, e.getName()) && Objects.equals(getValue(), e.getValue());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getKind(), fName, getValue(), fFlags);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + fName + (getValue() != null ? "=" + getValue() : "") + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
