/* Stand-in for Eclipse CDT's GnuMakefileGenerator (not available here): only the static helpers this plug-in calls. */
package org.eclipse.cdt.managedbuilder.makegen.gnu;

public class GnuMakefileGenerator {
	public static final String MESSAGE_START_FILE = "Building file:"; //$NON-NLS-1$
	public static final String MESSAGE_START_FILES = "Building files:"; //$NON-NLS-1$

	private static final String ECHO = "echo"; //$NON-NLS-1$
	private static final char SINGLE_QUOTE = '\'';

	/** The path with each run of whitespace replaced by an escaped space, for use in makefiles. */
	public static String escapeWhitespaces(String path) {
		String[] segments = path.split("\\s"); //$NON-NLS-1$
		if (segments.length < 2)
			return path;
		return String.join("\\ ", segments).trim(); //$NON-NLS-1$
	}

	/** Whether the path holds whitespace or a character make treats specially. */
	public static boolean containsSpecialCharacters(String path) {
		return path.matches(".*(\\s|[\\{\\}\\(\\)\\$\\@%=;]).*"); //$NON-NLS-1$
	}

	/** An echo command printing the text literally, single quotes escaped, ending with a line break. */
	public static String escapedEcho(String string) {
		String escaped = string.replace("'", "'\"'\"'"); //$NON-NLS-1$ //$NON-NLS-2$
		return ECHO + ' ' + SINGLE_QUOTE + escaped + SINGLE_QUOTE + System.lineSeparator();
	}
}
