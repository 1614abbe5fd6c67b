/* Stand-in for Eclipse CDT's CdtVariableResolver (not available here): expands ${name} references in strings. */
package org.eclipse.cdt.utils.cdtvariables;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;

public class CdtVariableResolver {
	public static final String VARIABLE_PREFIX = "${"; //$NON-NLS-1$
	public static final char VARIABLE_SUFFIX = '}';

	/**
	 * Replaces each ${name} in {@code string} (names may themselves hold references, as in
	 * ${a${b}}) by what the substitutor answers. An unclosed reference is kept as text.
	 */
	public static String resolveToString(String string, IVariableSubstitutor substitutor) throws CdtVariableException {
		if (string == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (pos < string.length()) {
			int start = string.indexOf(VARIABLE_PREFIX, pos);
			if (start < 0)
				break;
			int end = findClosing(string, start + VARIABLE_PREFIX.length());
			if (end < 0)
				break;
			sb.append(string, pos, start);
			String name = resolveToString(string.substring(start + VARIABLE_PREFIX.length(), end), substitutor);
			sb.append(substitutor.resolveToString(name));
			pos = end + 1;
		}
		sb.append(string.substring(pos));
		return sb.toString();
	}

	/** Index of the '}' that closes the reference whose name starts at {@code from}, or -1. */
	private static int findClosing(String s, int from) {
		int depth = 0;
		for (int i = from; i < s.length(); i++) {
			if (s.startsWith(VARIABLE_PREFIX, i)) {
				depth++;
				i++;
			} else if (s.charAt(i) == VARIABLE_SUFFIX) {
				if (depth == 0)
					return i;
				depth--;
			}
		}
		return -1;
	}
}
