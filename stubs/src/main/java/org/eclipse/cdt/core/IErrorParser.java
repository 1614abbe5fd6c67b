/* Stand-in for Eclipse CDT's IErrorParser (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core;

public interface IErrorParser {
	/** Parses one line of output, reporting problems through {@code eoParser}; true if the line was consumed. */
	boolean processLine(String line, ErrorParserManager eoParser);
}
