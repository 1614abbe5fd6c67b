/* Stand-in for Eclipse CDT's IOutputType (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOutputType extends IBuildObject {
	String[] getOutputExtensions(ITool tool);

	String getOutputPrefix();

	void setOutputPrefix(String prefix);

	/** Explicit output file names, if any. */
	String[] getOutputNames();

	/** Pattern (with %) building the output name from the input name, or null. */
	String getNamePattern();

	String getBuildVariable();

	/** The id of the option whose value names the outputs, or null. */
	String getOptionId();

	boolean getPrimaryOutput();

	IManagedOutputNameProvider getNameProvider();
}
