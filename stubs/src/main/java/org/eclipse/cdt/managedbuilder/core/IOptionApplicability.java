/* Stand-in for Eclipse CDT's IOptionApplicability (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOptionApplicability {
	boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder, IOption option);
}
