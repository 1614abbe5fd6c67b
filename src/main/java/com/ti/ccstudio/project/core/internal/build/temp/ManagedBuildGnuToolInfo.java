package com.ti.ccstudio.project.core.internal.build.temp;

import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IAdditionalInput;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

/**
 * The makefile view of one tool of a configuration: the inputs written on its command line (build variable
 * references such as <code>$(OBJS)</code> or <code>$(C_SRCS)</code>), the prerequisites of its rule and the
 * outputs it produces when it is invoked from the top makefile. Computed by {@link GnuMakefileGenerator}.
 */
public class ManagedBuildGnuToolInfo
{
	private final ITool tool;
	private final boolean targetTool;
	private final String targetName;
	private final String targetExt;

	/** Whether the tool is invoked once from the top makefile rather than once per source file. */
	private boolean topLevel;

	/** The inputs as written on the command line, in the order of the tool's input types. */
	private final Vector<String> commandInputs = new Vector<String>();
	/** The prerequisites of the tool's rule: its inputs and additional dependencies. */
	private final Vector<String> commandDependencies = new Vector<String>();
	/** The outputs of the tool, relative to the build directory. */
	private final Vector<String> commandOutputs = new Vector<String>();
	/** The build variable the outputs are added to, or <code>null</code>. */
	private String outputVariable;

	/**
	 * Constructor.
	 * @param tool the tool
	 * @param targetTool whether the tool builds the configuration's artifact
	 * @param targetName the artifact name
	 * @param targetExt the artifact extension, may be empty
	 */
	public ManagedBuildGnuToolInfo(ITool tool, boolean targetTool, String targetName, String targetExt)
	{
		this.tool = tool;
		this.targetTool = targetTool;
		this.targetName = targetName;
		this.targetExt = targetExt;
		IInputType primaryInputType = tool.getPrimaryInputType();
		this.topLevel = targetTool || (primaryInputType != null && primaryInputType.getMultipleOfType());
	}

	public ITool getTool()
	{
		return tool;
	}

	public boolean isTopLevel()
	{
		return topLevel;
	}

	void setTopLevel(boolean topLevel)
	{
		this.topLevel = topLevel;
	}

	/** Returns the command inputs, e.g. <code>$(C_SRCS)</code>, in the order of the tool's input types. */
	public Vector<String> getCommandInputs()
	{
		return commandInputs;
	}

	public Vector<String> getCommandDependencies()
	{
		return commandDependencies;
	}

	public Vector<String> getCommandOutputs()
	{
		return commandOutputs;
	}

	public String getOutputVariable()
	{
		return outputVariable;
	}

	/**
	 * Computes the inputs, dependencies and outputs of the tool.
	 * @param makeGen the generator, for the source macro names
	 * @param primaryInputs the project's files the tool takes, used to name the outputs of a name provider
	 */
	public void calculate(GnuMakefileGenerator makeGen, Collection<IPath> primaryInputs)
	{
		commandInputs.clear();
		commandDependencies.clear();
		commandOutputs.clear();

		for (IInputType inputType : tool.getInputTypes()) {
			String variable = inputType.getBuildVariable();
			if (variable != null && variable.length() > 0) {
				addInput("$(" + variable + ")", true, true);
			}
			else {
				String[] extensions = inputType.getSourceExtensions(tool);
				if (extensions != null) {
					for (String ext : extensions) {
						addInput("$(" + makeGen.getSourceMacroName(ext) + ")", true, true);
					}
				}
			}
			IAdditionalInput[] additionalInputs = inputType.getAdditionalInputs();
			if (additionalInputs != null) {
				for (IAdditionalInput additionalInput : additionalInputs) {
					int kind = additionalInput.getKind();
					String[] paths = additionalInput.getPaths();
					if (paths == null) {
						continue;
					}
					for (String path : paths) {
						addInput(path, kind != IAdditionalInput.KIND_ADDITIONAL_DEPENDENCY, kind != IAdditionalInput.KIND_ADDITIONAL_INPUT);
					}
				}
			}
		}

		IOutputType outputType = tool.getPrimaryOutputType();
		outputVariable = outputType != null ? outputType.getBuildVariable() : null;
		if (targetTool) {
			String prefix = outputType != null && outputType.getOutputPrefix() != null ? outputType.getOutputPrefix() : ""; //$NON-NLS-1$
			commandOutputs.add(prefix + targetName + (targetExt != null && targetExt.length() > 0 ? "." + targetExt : "")); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		if (outputType == null) {
			return;
		}
		IOption option = tool.getOptionBySuperClassId(outputType.getOptionId());
		if (option != null) {
			// the values of the option that the output type names (e.g. the output files of a custom tool)
			try {
				commandOutputs.addAll(Arrays.asList(option.getStringListValue()));
			}
			catch (BuildException x) {
				// no outputs
			}
			return;
		}
		IManagedOutputNameProvider nameProvider = outputType.getNameProvider();
		if (nameProvider != null) {
			IPath[] names = nameProvider.getOutputNames(tool, primaryInputs.toArray(new IPath[primaryInputs.size()]));
			if (names != null) {
				for (IPath name : names) {
					commandOutputs.add(name.toString());
				}
			}
			return;
		}
		String[] outputNames = outputType.getOutputNames();
		if (outputNames != null && outputNames.length > 0) {
			for (String outputName : outputNames) {
				commandOutputs.add(outputName);
			}
			return;
		}
		String namePattern = outputType.getNamePattern();
		if (namePattern != null && namePattern.length() > 0) {
			commandOutputs.add(namePattern.replace("%", targetName)); //$NON-NLS-1$
			return;
		}
		String[] extensions = outputType.getOutputExtensions(tool);
		String ext = extensions != null && extensions.length > 0 ? extensions[0] : ""; //$NON-NLS-1$
		commandOutputs.add(targetName + (ext.length() > 0 ? "." + ext : "")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void addInput(String input, boolean isInput, boolean isDependency)
	{
		if (isInput && !commandInputs.contains(input)) {
			commandInputs.add(input);
		}
		if (isDependency && !commandDependencies.contains(input)) {
			commandDependencies.add(input);
		}
	}
}
