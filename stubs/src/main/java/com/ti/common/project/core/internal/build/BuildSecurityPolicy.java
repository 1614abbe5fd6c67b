/* Stand-in for the platform plug-in's BuildSecurityPolicy (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.build;

import com.ti.common.core.ICommonTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Security policy applied to generated build commands. The policy is read from system properties:
 * <code>com.ti.build.security.limitCommand</code> (prefix put before each per-file command, including its
 * trailing space), <code>com.ti.build.security.compilerFlags</code> and
 * <code>com.ti.build.security.linkerFlags</code> (space separated flags added for the GNU and TICLANG tool
 * chains).
 */
public class BuildSecurityPolicy {

	public static final BuildSecurityPolicy INSTANCE = new BuildSecurityPolicy();

	private BuildSecurityPolicy() {
	}

	/** @return the prefix limiting the resources of a per-file command, or null for no limit */
	public String limitPerFileResources() {
		String limit = System.getProperty("com.ti.build.security.limitCommand"); //$NON-NLS-1$
		return (limit == null || limit.isBlank()) ? null : limit;
	}

	public List<String> appendCompilerFlags(ICommonTypes.ToolChain toolChain) {
		return flags("com.ti.build.security.compilerFlags", toolChain); //$NON-NLS-1$
	}

	public List<String> appendLinkerFlags(ICommonTypes.ToolChain toolChain) {
		return flags("com.ti.build.security.linkerFlags", toolChain); //$NON-NLS-1$
	}

	private static List<String> flags(String property, ICommonTypes.ToolChain toolChain) {
		List<String> flags = new ArrayList<String>();
		String value = System.getProperty(property);
		if (value != null && !value.isBlank()
				&& (toolChain == ICommonTypes.ToolChain.GNU || toolChain == ICommonTypes.ToolChain.TICLANG)) {
			flags.addAll(Arrays.asList(value.trim().split("\\s+"))); //$NON-NLS-1$
		}
		return flags;
	}
}
