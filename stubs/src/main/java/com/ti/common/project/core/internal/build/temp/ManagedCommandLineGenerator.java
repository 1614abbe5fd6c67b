/* Stand-in for the platform plug-in's ManagedCommandLineGenerator (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.build.temp;

import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedCommandLineInfo;

/**
 * Builds a tool command line by substituting the command, flags, output and inputs into the command line
 * pattern (<code>${COMMAND} ${FLAGS} ${OUTPUT_FLAG}${OUTPUT_PREFIX}${OUTPUT} ${INPUTS}</code> by default).
 */
public class ManagedCommandLineGenerator implements IManagedCommandLineGenerator {

	public static final String DEFAULT_PATTERN = "${COMMAND} ${FLAGS} ${OUTPUT_FLAG}${OUTPUT_PREFIX}${OUTPUT} ${INPUTS}"; //$NON-NLS-1$

	@Override
	public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags,
			String outputFlag, String outputPrefix, String outputName, String[] inputResources,
			String commandLinePattern) {
		String pattern = (commandLinePattern == null || commandLinePattern.isBlank()) ? DEFAULT_PATTERN
				: commandLinePattern;
		String flagsString = join(flags);
		String inputsString = join(inputResources);
		String command = nonNull(commandName);
		String out = nonNull(outputName);
		String outFlag = nonNull(outputFlag);
		String outPrefix = nonNull(outputPrefix);
		// an output flag is separated from the output unless it ends in a separator itself
		if (!outFlag.isEmpty() && !out.isEmpty() && !outFlag.endsWith("=") && !outFlag.endsWith(" ")) { //$NON-NLS-1$ //$NON-NLS-2$
			outFlag = outFlag + ' ';
		}
		// the pattern's variable names are matched regardless of case, as CDT does (e.g. ${command} ${flags})
		String commandLine = replace(pattern, "COMMAND", command); //$NON-NLS-1$
		commandLine = replace(commandLine, "FLAGS", flagsString); //$NON-NLS-1$
		commandLine = replace(commandLine, "OUTPUT_FLAG", outFlag); //$NON-NLS-1$
		commandLine = replace(commandLine, "OUTPUT_PREFIX", outPrefix); //$NON-NLS-1$
		commandLine = replace(commandLine, "OUTPUT", out); //$NON-NLS-1$
		commandLine = replace(commandLine, "INPUTS", inputsString) //$NON-NLS-1$
				.replaceAll(" {2,}", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$
		return new ManagedCommandLineInfo(commandLine);
	}

	private static String replace(String pattern, String variable, String value) {
		return java.util.regex.Pattern.compile("\\$\\{" + variable + "\\}", java.util.regex.Pattern.CASE_INSENSITIVE) //$NON-NLS-1$ //$NON-NLS-2$
				.matcher(pattern).replaceAll(java.util.regex.Matcher.quoteReplacement(value));
	}

	private static String nonNull(String s) {
		return (s == null) ? "" : s.trim(); //$NON-NLS-1$
	}

	private static String join(String[] parts) {
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			for (String part : parts) {
				if (part != null && !part.isBlank()) {
					if (sb.length() > 0) {
						sb.append(' ');
					}
					sb.append(part.trim());
				}
			}
		}
		return sb.toString();
	}
}
