/* Stand-in for Eclipse CDT's MakeErrorParser (not available here): reads make's own errors. */
package org.eclipse.cdt.internal.errorparsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.IErrorParser;
import org.eclipse.cdt.core.IMarkerGenerator;

/** Takes make's {@code make: *** ...} lines (a failed recipe, a missing rule) as errors of the build. */
public class MakeErrorParser implements IErrorParser {
	private static final Pattern MAKE_ERROR = Pattern.compile("^\\S*make(\\[\\d+\\])?: \\*\\*\\* (.*)$"); //$NON-NLS-1$

	@Override
	public boolean processLine(String line, ErrorParserManager eoParser) {
		Matcher m = MAKE_ERROR.matcher(line.trim());
		if (!m.matches())
			return false;
		eoParser.generateMarker(null, -1, m.group(2), IMarkerGenerator.SEVERITY_ERROR_BUILD, null);
		return true;
	}
}
