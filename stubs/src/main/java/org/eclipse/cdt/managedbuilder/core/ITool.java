/* Stand-in for Eclipse CDT's ITool (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface ITool extends IHoldsOptions {
	/** The tool-chain or resource configuration holding this tool; null for an extension tool. */
	IBuildObject getParent();

	ITool getSuperClass();

	boolean isExtensionElement();

	String getToolCommand();

	/** The text printed before the tool runs. */
	String getAnnouncement();

	void setToolCommand(String command);

	String getCommandLinePattern();

	IManagedCommandLineGenerator getCommandLineGenerator();

	String getOutputFlag();

	String getOutputPrefix();

	void setOutputPrefixForPrimaryOutput(String prefix);

	/** The output extension for the given input extension, or null when the tool does not build that type. */
	String getOutputExtension(String inputExtension);

	boolean buildsFileType(String extension);

	String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) throws BuildException;

	IInputType[] getInputTypes();

	IOutputType[] getOutputTypes();

	IInputType getPrimaryInputType();

	IOutputType getPrimaryOutputType();

	IOptionPathConverter getOptionPathConverter();

	/** Whether this tool is a resource custom build step. */
	boolean getCustomBuildStep();

	/** The dependency generator of the input type for the source extension, or null. */
	org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGeneratorType getDependencyGeneratorForExtension(String sourceExtension);

	boolean needsRebuild();

	void setRebuildState(boolean rebuild);
}
