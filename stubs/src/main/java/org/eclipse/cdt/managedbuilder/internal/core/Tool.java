/* Stand-in for Eclipse CDT's Tool (not available here): a build tool with its options, input and output types. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.IOptionPathConverter;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildfileMacroSubstitutor;
import org.eclipse.cdt.managedbuilder.internal.macros.FileContextData;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGeneratorType;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableSubstitutor;
import org.eclipse.core.runtime.IPath;

public class Tool extends HoldsOptions implements ITool {
	private IBuildObject parent;
	private final ITool superClass;
	/* package: read and written by ManagedBuildStore */ String toolCommand;
	private String commandLinePattern;
	private String announcement;
	private String outputFlag;
	private String outputPrefix;
	private Boolean customBuildStep;
	private IManagedCommandLineGenerator commandLineGenerator;
	private String commandLineGeneratorClassName;
	private IOptionPathConverter optionPathConverter;
	private String optionPathConverterClassName;
	private final List<IInputType> inputTypes = new ArrayList<>();
	/* package: read and written by ManagedBuildStore */ final List<IOutputType> outputTypes = new ArrayList<>();
	private boolean rebuildState;

	public Tool(IBuildObject parent, ITool superClass, String id, String name, boolean isExtensionElement) {
		super(id, name, isExtensionElement);
		this.parent = parent;
		this.superClass = superClass;
		this.rebuildState = !isExtensionElement;
	}

	@Override
	protected IBuildObject getSuperObject() {
		return superClass;
	}

	@Override
	public IBuildObject getParent() {
		return parent;
	}

	void setParent(IBuildObject parent) {
		this.parent = parent;
	}

	@Override
	public ITool getSuperClass() {
		return superClass;
	}

	/** The configuration this tool belongs to, or null for a definition tool. */
	public IConfiguration getConfiguration() {
		if (parent instanceof IToolChain)
			return ((IToolChain) parent).getParent();
		if (parent instanceof IResourceInfo)
			return ((IResourceInfo) parent).getParent();
		return null;
	}

	@Override
	public String getToolCommand() {
		return inherit(toolCommand, superClass, s -> s.getToolCommand(), ""); //$NON-NLS-1$
	}

	@Override
	public void setToolCommand(String command) {
		if (command != null && command.equals(toolCommand))
			return;
		this.toolCommand = command;
		setRebuildState(true);
	}

	@Override
	public String getAnnouncement() {
		return inherit(announcement, superClass, s -> s.getAnnouncement(), "Invoking: " + getName()); //$NON-NLS-1$
	}

	public void setAnnouncement(String announcement) {
		this.announcement = announcement;
	}

	@Override
	public String getCommandLinePattern() {
		return inherit(commandLinePattern, superClass, s -> s.getCommandLinePattern(), ""); //$NON-NLS-1$
	}

	/**
	 * Setting the pattern here only stores it, while CDT's tool also marks itself for rebuild when
	 * the pattern changes.
	 */
	public void setCommandLinePattern(String pattern) {
		this.commandLinePattern = pattern;
	}

	/**
	 * With no generator class named on this tool or any tool up its super chain, this gives null,
	 * while CDT's tool gives its default command line generator.
	 */
	@Override
	public IManagedCommandLineGenerator getCommandLineGenerator() {
		if (commandLineGenerator == null && commandLineGeneratorClassName != null)
			commandLineGenerator = instantiate(commandLineGeneratorClassName, IManagedCommandLineGenerator.class);
		return inherit(commandLineGenerator, superClass, s -> s.getCommandLineGenerator(), null);
	}

	public void setCommandLineGeneratorClassName(String className) {
		this.commandLineGeneratorClassName = className;
		this.commandLineGenerator = null;
	}

	@Override
	public IOptionPathConverter getOptionPathConverter() {
		if (optionPathConverter == null && optionPathConverterClassName != null)
			optionPathConverter = instantiate(optionPathConverterClassName, IOptionPathConverter.class);
		return inherit(optionPathConverter, superClass, s -> s.getOptionPathConverter(), null);
	}

	public void setOptionPathConverterClassName(String className) {
		this.optionPathConverterClassName = className;
		this.optionPathConverter = null;
	}

	@Override
	public String getOutputFlag() {
		return inherit(outputFlag, superClass, s -> s.getOutputFlag(), ""); //$NON-NLS-1$
	}

	/**
	 * Setting the flag here only stores it, while CDT's tool also marks itself for rebuild when
	 * the flag changes.
	 */
	public void setOutputFlag(String outputFlag) {
		this.outputFlag = outputFlag;
	}

	@Override
	public String getOutputPrefix() {
		IOutputType primary = getPrimaryOutputType();
		if (primary != null)
			return primary.getOutputPrefix();
		return inherit(outputPrefix, superClass, s -> s.getOutputPrefix(), ""); //$NON-NLS-1$
	}

	@Override
	public void setOutputPrefixForPrimaryOutput(String prefix) {
		IOutputType primary = getPrimaryOutputType();
		if (primary == null) {
			outputPrefix = prefix;
		} else {
			if (!outputTypes.contains(primary)) {
				OutputType child = new OutputType(primary, ManagedIds.childId(primary.getId()), null, false);
				outputTypes.add(child);
				primary = child;
			}
			primary.setOutputPrefix(prefix);
		}
		setRebuildState(true);
	}

	@Override
	public boolean getCustomBuildStep() {
		if (customBuildStep == null)
			return superClass != null && superClass.getCustomBuildStep();
		return customBuildStep;
	}

	public void setCustomBuildStep(boolean customBuildStep) {
		this.customBuildStep = customBuildStep;
	}

	public void addInputType(IInputType inputType) {
		inputTypes.add(inputType);
	}

	public void addOutputType(IOutputType outputType) {
		outputTypes.add(outputType);
	}

	@Override
	public IInputType[] getInputTypes() {
		return merge(superClass != null ? superClass.getInputTypes() : new IInputType[0], inputTypes, Tool::superOf)
				.toArray(new IInputType[0]);
	}

	@Override
	public IOutputType[] getOutputTypes() {
		return merge(superClass != null ? superClass.getOutputTypes() : new IOutputType[0], outputTypes, Tool::superOf)
				.toArray(new IOutputType[0]);
	}

	private static IBuildObject superOf(IBuildObject o) {
		return o instanceof BuildObject ? ((BuildObject) o).getSuperObject() : null;
	}

	@Override
	public IInputType getPrimaryInputType() {
		IInputType[] types = getInputTypes();
		for (IInputType t : types)
			if (t.getPrimaryInput())
				return t;
		return types.length > 0 ? types[0] : null;
	}

	@Override
	public IOutputType getPrimaryOutputType() {
		IOutputType[] types = getOutputTypes();
		for (IOutputType t : types)
			if (t.getPrimaryOutput())
				return t;
		return types.length > 0 ? types[0] : null;
	}

	@Override
	public boolean buildsFileType(String extension) {
		if (extension == null)
			return false;
		for (IInputType t : getInputTypes())
			if (t.isSourceExtension(this, extension))
				return true;
		return false;
	}

	/**
	 * Only the first extension of the primary output type is used here, while CDT's tool first
	 * looks for an output type whose primary input type takes this extension.
	 */
	@Override
	public String getOutputExtension(String inputExtension) {
		if (!buildsFileType(inputExtension))
			return null;
		IOutputType primary = getPrimaryOutputType();
		if (primary == null)
			return null;
		String[] extensions = primary.getOutputExtensions(this);
		return extensions.length > 0 ? extensions[0] : ""; //$NON-NLS-1$
	}

	@Override
	public IManagedDependencyGeneratorType getDependencyGeneratorForExtension(String sourceExtension) {
		for (IInputType t : getInputTypes())
			if (t.isSourceExtension(this, sourceExtension))
				return t.getDependencyGenerator();
		return null;
	}

	@Override
	public boolean needsRebuild() {
		return rebuildState;
	}

	@Override
	public void setRebuildState(boolean rebuild) {
		this.rebuildState = rebuild;
	}

	@Override
	public String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) throws BuildException {
		return getToolCommandFlags(inputFileLocation, outputFileLocation, null, BuildMacroProvider.getDefault());
	}

	/**
	 * The command line flags of the options used in the command line, with build macros resolved by the
	 * substitutor, or, without one, by the provider in the context of the given files. An option whose value
	 * does not fit its type, or whose flags cannot be resolved, contributes nothing.
	 */
	public String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation,
			SupplierBasedCdtVariableSubstitutor macroSubstitutor, IBuildMacroProvider provider) {
		IConfiguration configuration = getConfiguration();
		List<String> flags = new ArrayList<>();
		for (IOption option : getOptions()) {
			IOptionApplicability applicability = option.getApplicabilityCalculator();
			if (applicability != null && !applicability.isOptionUsedInCommandLine(configuration, this, option))
				continue;
			try {
				List<String> optionFlags = new ArrayList<>();
				for (String flag : getOptionFlags(option)) {
					String resolved = resolve(flag, inputFileLocation, outputFileLocation, option, macroSubstitutor,
							provider);
					if (!resolved.isEmpty())
						optionFlags.add(resolved);
				}
				flags.addAll(optionFlags);
			} catch (BuildException e) {
				// the option is left out
			}
		}
		return flags.toArray(new String[0]);
	}

	private static List<String> getOptionFlags(IOption option) throws BuildException {
		List<String> flags = new ArrayList<>();
		String cmd = option.getCommand();
		// as in CDT, libraries and user objects are no flags: the makefile generator lists them (LIBS, USER_OBJS)
		if (option.getValueType() == IOption.LIBRARIES || option.getValueType() == IOption.OBJECTS)
			return flags;
		switch (option.getBasicValueType()) {
		case IOption.BOOLEAN:
			String b = option.getBooleanValue() ? cmd : option.getCommandFalse();
			if (b != null && !b.isEmpty())
				flags.add(b);
			break;
		case IOption.ENUMERATED:
			String e = option.getEnumCommand(option.getStringValue());
			if (!e.isEmpty())
				flags.add(e);
			break;
		case IOption.STRING:
			String s = option.getStringValue();
			if (!s.isEmpty())
				flags.add(evaluateCommand(cmd, s));
			break;
		case IOption.STRING_LIST:
			for (String v : option.getStringListValue())
				if (!v.isEmpty())
					flags.add(evaluateCommand(cmd, v));
			break;
		default:
			break;
		}
		return flags;
	}

	/** As CDT's tool: a command holding "${value}" gets the value in its place, any other is followed by the value. */
	private static String evaluateCommand(String command, String value) {
		return command.contains("${value}") ? command.replace("${value}", value) : command + value; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String resolve(String flag, IPath input, IPath output, IOption option,
			SupplierBasedCdtVariableSubstitutor substitutor, IBuildMacroProvider provider) throws BuildException {
		try {
			if (substitutor != null) {
				// as CDT's tool does: the substitutor resolves in the context of the option and the files
				if (substitutor instanceof BuildfileMacroSubstitutor)
					((BuildfileMacroSubstitutor) substitutor).setMacroContextInfo(IBuildMacroProvider.CONTEXT_FILE,
							new FileContextData(input, output, option, this));
				return BuildMacroProvider.expand(flag, name -> {
					try {
						return substitutor.resolveToString(name);
					} catch (CdtVariableException x) {
						return null;
					}
				});
			}
			if (provider == null)
				return flag;
			return provider.resolveValue(flag, "", " ", IBuildMacroProvider.CONTEXT_FILE, //$NON-NLS-1$ //$NON-NLS-2$
					new FileContextData(input, output, option, this));
		} catch (BuildMacroException x) {
			throw new BuildException(x.getMessage());
		}
	}
}
