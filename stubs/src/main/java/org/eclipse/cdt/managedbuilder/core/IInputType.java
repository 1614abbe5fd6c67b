/* Stand-in for Eclipse CDT's IInputType (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IInputType extends IBuildObject {
	String[] getSourceExtensions(ITool tool);

	boolean isSourceExtension(ITool tool, String ext);

	String getBuildVariable();

	boolean getMultipleOfType();

	void setMultipleOfType(boolean multiple);

	boolean getPrimaryInput();

	IAdditionalInput[] getAdditionalInputs();

	org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGeneratorType getDependencyGenerator();
}
