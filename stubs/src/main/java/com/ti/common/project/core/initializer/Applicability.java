/* Stand-in for the maker's platform Applicability (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.initializer;

import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;

/**
 * Conditions under which a value applies. A <code>null</code> condition places no restriction; a
 * condition is also not checked against a context that does not know the corresponding attribute.
 */
public class Applicability {

	public static final Applicability ALWAYS = new Applicability(null, null, null);

	public final Endianness endianness;
	public final ToolChain toolChain;
	public final OutputFormat outputFormat;

	public Applicability(Endianness endianness, ToolChain toolChain, OutputFormat outputFormat) {
		this.endianness = endianness;
		this.toolChain = toolChain;
		this.outputFormat = outputFormat;
	}

	/** @return <code>true</code> if every condition is met by the context (always for a null context) */
	public boolean matches(ProjectAttributes context) {
		if (context == null)
			return true;
		return matches(endianness, context.endianness) && matches(toolChain, context.toolChain)
			&& matches(outputFormat, context.outputFormat);
	}

	private static boolean matches(Object condition, Object actual) {
		return condition == null || actual == null || condition == actual;
	}
}
