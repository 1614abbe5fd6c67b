/* Stand-in for the platform plug-in's BuildVerbosityPolicy (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.build;

import com.ti.common.core.ICommonTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbosity of generated builds, read from the system property <code>com.ti.build.verbosity</code>:
 * "quiet" hides the tool commands, "verbose" also asks GNU-style compilers for verbose output, anything
 * else is the normal level.
 */
public class BuildVerbosityPolicy {

	public static final BuildVerbosityPolicy INSTANCE = new BuildVerbosityPolicy();

	private BuildVerbosityPolicy() {
	}

	private static String level() {
		return System.getProperty("com.ti.build.verbosity", "normal"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return whether the makefile echoes each tool command (all levels but "quiet") */
	public boolean echoToolCommand() {
		return !"quiet".equalsIgnoreCase(level()); //$NON-NLS-1$
	}

	public List<String> appendCompilerFlags(ICommonTypes.ToolChain toolChain) {
		List<String> flags = new ArrayList<String>();
		if ("verbose".equalsIgnoreCase(level()) //$NON-NLS-1$
				&& (toolChain == ICommonTypes.ToolChain.GNU || toolChain == ICommonTypes.ToolChain.TICLANG)) {
			flags.add("-v"); //$NON-NLS-1$
		}
		return flags;
	}
}
