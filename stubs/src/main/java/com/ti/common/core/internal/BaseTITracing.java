/* Stand-in for the platform's tracing base (not available here): only the members this plug-in uses. */
package com.ti.common.core.internal;

import java.io.PrintStream;
import java.text.MessageFormat;

/**
 * Base of the plug-ins' tracing classes. Subclasses hold their trace flags (read from
 * {@code Platform.getDebugOption}); the static helpers here print {@link MessageFormat} patterns.
 */
public abstract class BaseTITracing {

	/** Prints a trace message to standard output. */
	public static void trace(String pattern, Object... arguments) {
		print(System.out, "[TRACE] ", pattern, arguments); //$NON-NLS-1$
	}

	/** Prints an error trace message to standard error. */
	public static void traceError(String pattern, Object... arguments) {
		print(System.err, "[TRACE ERROR] ", pattern, arguments); //$NON-NLS-1$
	}

	private static void print(PrintStream out, String prefix, String pattern, Object... arguments) {
		String message = (arguments == null || arguments.length == 0) ? pattern
				: MessageFormat.format(pattern, arguments);
		out.println(prefix + message);
	}
}
