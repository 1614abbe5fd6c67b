/* Stand-in for the maker's code generation tools' error parser (not available here): reads their diagnostics. */
package com.ti.ccstudio.errorparser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.IErrorParser;
import org.eclipse.cdt.core.IMarkerGenerator;
import org.eclipse.core.resources.IFile;

/**
 * Takes the diagnostics the host's stand-in tools print: {@code "file", line N: error: text} (also warning, remark
 * and advice), and {@code error: text} without a file (also warning, remark and advice), which lands on the project;
 * remarks and advice are information.
 */
public class CoffErrorParser implements IErrorParser {
	private static final Pattern FILE_LINE = Pattern.compile("^\"(.+)\", line (\\d+): (fatal error|error|warning|remark|advice)[^:]*: (.*)$"); //$NON-NLS-1$
	private static final Pattern NO_FILE = Pattern.compile("^(fatal error|error|warning|remark|advice)[^:]*: (.*)$"); //$NON-NLS-1$

	@Override
	public boolean processLine(String line, ErrorParserManager eoParser) {
		Matcher m = FILE_LINE.matcher(line.trim());
		if (m.matches()) {
			IFile file = eoParser.findFileName(m.group(1));
			String description = file == null ? m.group(1) + ", line " + m.group(2) + ": " + m.group(4) : m.group(4); //$NON-NLS-1$ //$NON-NLS-2$
			eoParser.generateMarker(file, Integer.parseInt(m.group(2)), description, severity(m.group(3)), null);
			return true;
		}
		m = NO_FILE.matcher(line.trim());
		if (m.matches()) {
			eoParser.generateMarker(null, -1, m.group(2), severity(m.group(1)), null);
			return true;
		}
		return false;
	}

	private static int severity(String kind) {
		switch (kind) {
		case "warning": //$NON-NLS-1$
			return IMarkerGenerator.SEVERITY_WARNING;
		case "remark": //$NON-NLS-1$
		case "advice": //$NON-NLS-1$
			return IMarkerGenerator.SEVERITY_INFO;
		default:
			return IMarkerGenerator.SEVERITY_ERROR_RESOURCE;
		}
	}
}
