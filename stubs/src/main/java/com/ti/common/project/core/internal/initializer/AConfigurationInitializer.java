/* Stand-in for the platform plug-in's AConfigurationInitializer (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.initializer;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.CommonProjectCorePlugin.OptionMigrationRule;
import com.ti.common.project.core.internal.model.ModelChangeLogger;
import com.ti.common.project.core.internal.options.ToolArgumentParser.Arg;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.internal.tools.IToolChainPropertyProvider;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

/**
 * Initializes a build configuration from initializer arguments (see {@link CTIInitializerCommand}), either
 * anew ({@link #initialize(Map)}) or from an existing configuration whose build options are carried over
 * ({@link #initializeFromExisting(IConfiguration, boolean, Map)}). Subclasses implement the do* steps;
 * problems are written to the project's model change log.
 */
public abstract class AConfigurationInitializer {

	protected final ICConfigurationDescription configurationDescription;
	protected final ICProjectDescription projectDescription;
	protected final IConfiguration configuration;
	protected final IProject project;

	private final ModelChangeLogger log;
	private boolean hasErrors;

	protected AConfigurationInitializer(ICConfigurationDescription configurationDescription) {
		this.configurationDescription = configurationDescription;
		this.projectDescription = configurationDescription.getProjectDescription();
		this.configuration = ManagedBuildManager.getConfigurationForDescription(configurationDescription);
		this.project = projectDescription.getProject();
		this.log = new ModelChangeLogger(project);
	}

	/** @deprecated use the configuration description constructor */
	@Deprecated
	protected AConfigurationInitializer(IConfiguration configuration) {
		this.configurationDescription = null;
		this.projectDescription = null;
		this.configuration = configuration;
		this.project = configuration.getOwner().getProject();
		this.log = new ModelChangeLogger(project);
	}

	/** @return the name of the configuration, with the tool chain appended unless it is the TI tool chain */
	public static String composeConfigurationNameForToolChain(IConfiguration configuration,
			ICommonTypes.ToolChain toolChain) {
		String name = configuration.getName();
		for (ICommonTypes.ToolChain tc : ICommonTypes.ToolChain.values()) {
			String suffix = "_" + tc.name(); //$NON-NLS-1$
			if (name.endsWith(suffix)) {
				name = name.substring(0, name.length() - suffix.length());
				break;
			}
		}
		return (toolChain == null || toolChain == ICommonTypes.ToolChain.TI) ? name : name + '_' + toolChain.name();
	}

	// =========================== API ===========================

	/**
	 * @return the arguments completed with the values of the existing configuration (first its tool chain's
	 *         properties: output type, device, endianness, tool version, output format; then those the
	 *         subclass collects); values already in <code>args</code> are kept
	 */
	public Map<String, Object> collectInitializerArguments(IConfiguration existingConfiguration,
			Map<String, Object> args) {
		Map<String, Object> out_args = new HashMap<String, Object>(args);
		IToolChainPropertyProvider properties = CommonProjectCorePlugin.getDefault().getInterfaceFactory()
				.createToolChainPropertyProvider(existingConfiguration.getToolChain());
		if (CTIInitializerCommand.getOutputType(out_args) == null) {
			CTIInitializerCommand.setOutputType(properties.getOutputType(), out_args);
		}
		if (CTIInitializerCommand.getDeviceId(out_args) == null) {
			CTIInitializerCommand.setDeviceFamily(properties.getDeviceFamily(), out_args);
			CTIInitializerCommand.setDeviceVariant(properties.getDeviceVariant(), out_args);
			CTIInitializerCommand.setDeviceId(properties.getDeviceId(), out_args);
			CTIInitializerCommand.setDevicePartNumber(properties.getDevicePartNumber(), out_args);
			CTIInitializerCommand.setIsRealDevice(properties.isRealDevice(), out_args);
		}
		if (CTIInitializerCommand.getEndianness(out_args) == null) {
			CTIInitializerCommand.setEndianness(properties.getEndianness(), out_args);
		}
		if (CTIInitializerCommand.getToolVersion(out_args) == null) {
			CTIInitializerCommand.setToolVersion(properties.getToolVersion(), out_args);
		}
		if (CTIInitializerCommand.getOutputFormat(out_args) == null) {
			CTIInitializerCommand.setOutputFormat(properties.getOutputFormat(), out_args);
		}
		doCollectInitializerArguments(existingConfiguration, out_args);
		return out_args;
	}

	/** Initializes the configuration anew. @return false when errors were logged */
	public boolean initialize(Map<String, Object> args) {
		return run(args, null, false);
	}

	/**
	 * Initializes the configuration and carries the settings of <code>s_configuration</code> over. Arguments
	 * not given are those of <code>s_configuration</code> (see {@link #collectInitializerArguments}).
	 *
	 * @param copyBuildOptions whether the build options of the tools are copied too
	 * @return false when errors were logged
	 */
	public boolean initializeFromExisting(IConfiguration s_configuration, boolean copyBuildOptions,
			Map<String, Object> args) {
		return run(collectInitializerArguments(s_configuration, args), s_configuration, copyBuildOptions);
	}

	private boolean run(Map<String, Object> args, IConfiguration s_configuration, boolean copyBuildOptions) {
		hasErrors = false;
		try {
			if (!doPreInitialize(args, s_configuration)) {
				return false;
			}
			doInitializeConfiguration(args, s_configuration);
			// the output type the configuration was made for, kept in its settings (read back by getOutputType)
			AConfigurationSettings settings = CTIProjectCoreUtils.getConfigurationSettings(configuration);
			if (settings != null && CTIInitializerCommand.getOutputType(args) != null) {
				settings.setOutputType(CTIInitializerCommand.getOutputType(args));
			}
			// the products the configuration uses, once its tool chain (which holds the settings) is in place;
			// without any given, a configuration initialized from an existing one keeps that one's products
			Set<ProductReference> products = CTIInitializerCommand.getProducts(args);
			if ((products == null || products.isEmpty()) && s_configuration != null) {
				AConfigurationSettings s_settings = CTIProjectCoreUtils.getConfigurationSettings(s_configuration);
				products = (s_settings == null) ? null : s_settings.getOwnProducts();
			}
			if (products != null && !products.isEmpty()) {
				CTIProjectCoreUtils.setProducts(configuration, products);
			}
			doInitializeDeviceSpecifiedBuildOptions(args);
			if (s_configuration == null || !copyBuildOptions) {
				doInitializeNewProjectBuildOptions(args);
			} else {
				Set<ITool> copiedTools = copyBuildOptions(s_configuration, args);
				if (copiedTools.size() < configuration.getToolChain().getTools().length) {
					initializeNewToolBuildOptions(copiedTools, args);
				}
			}
			doInitializeRemainingBuildOptions(args, s_configuration);
			doPostInitialize(args, s_configuration);
		} catch (Exception x) {
			logError(null, x.toString());
			CommonProjectCorePlugin.log(x);
		}
		return !hasErrors;
	}

	/**
	 * Copies the build options of each source tool into the target tool of the same kind.
	 *
	 * @return the target tools that had a source tool of their kind
	 */
	private Set<ITool> copyBuildOptions(IConfiguration s_configuration, Map<String, ?> args) throws Exception {
		Set<ITool> copiedTools = new HashSet<ITool>();
		for (ITool t_tool : configuration.getToolChain().getTools()) {
			String t_baseId = CTIProjectCoreUtils.getRootSuperClass(t_tool).getId();
			for (ITool s_tool : s_configuration.getToolChain().getTools()) {
				if (!t_baseId.equals(CTIProjectCoreUtils.getRootSuperClass(s_tool).getId())) {
					continue;
				}
				doCopyBuildOptions(t_tool, s_tool, args, AOptionCopierDelegate.SET);
				doMigrateBuildOptions(t_tool, s_tool, args, CommonProjectCorePlugin.getDefault()
						.getOptionMigrationRules(CTIProjectCoreUtils.getOptionDefiningSuperClass(t_tool).getId()));
				copiedTools.add(t_tool);
				break;
			}
		}
		return copiedTools;
	}

	/**
	 * Gives the tools that the source configuration had none of (as a changed output type brings) what a new
	 * project's tools get; the copied tools keep the options they hold.
	 */
	private void initializeNewToolBuildOptions(Set<ITool> copiedTools, Map<String, ?> args) throws BuildException {
		Map<IOption, Object> kept = new HashMap<IOption, Object>();
		for (ITool tool : copiedTools) {
			for (IOption option : tool.getOptions()) {
				if (option.getOptionHolder() == tool) {
					kept.put(option, option.getValue());
				}
			}
		}
		doInitializeNewProjectBuildOptions(args);
		for (ITool tool : copiedTools) {
			for (IOption option : tool.getOptions()) {
				// an option that the tool did not hold gets no value, so that it inherits again
				if (option.getOptionHolder() == tool && !Objects.equals(option.getValue(), kept.get(option))) {
					CTIProjectCoreUtils.setBuildOption(tool, option, kept.get(option));
				}
			}
		}
	}

	// =========================== steps ===========================

	protected void doCollectInitializerArguments(IConfiguration existingConfiguration, Map<String, Object> out_args) {
	}

	/** @return false on a fatal problem; nothing is initialized then */
	protected boolean doPreInitialize(Map<String, Object> args, IConfiguration s_configuration) {
		return true;
	}

	protected void doInitializeConfiguration(Map<String, ?> args, IConfiguration s_configuration) throws Exception {
	}

	protected void doInitializeDeviceSpecifiedBuildOptions(Map<String, ?> args) {
	}

	protected void doInitializeNewProjectBuildOptions(Map<String, ?> args) {
	}

	protected void doInitializeRemainingBuildOptions(Map<String, ?> args, IConfiguration s_configuration) {
	}

	protected void doPostInitialize(Map<String, ?> args, IConfiguration s_configuration) {
	}

	/**
	 * Copies the options the source tool sets itself. With canonicalized settings of the source tool (see
	 * {@link #getCanonicalizedToolSettings(ITool)}) those are applied; otherwise each option is carried
	 * over, its id and value converted by the doConvert* steps. A null id or value skips the option.
	 */
	protected void doCopyBuildOptions(ITool t_tool, ITool s_tool, Map<String, ?> args,
			AOptionCopierDelegate optionCopierDelegate) {
		List<Arg> canonicalized;
		try {
			canonicalized = getCanonicalizedToolSettings(s_tool);
		} catch (Exception x) {
			logError(s_tool, x.toString());
			canonicalized = Collections.emptyList();
		}
		List<IOption> s_options = new ArrayList<IOption>();
		if (canonicalized.isEmpty()) {
			for (IOption s_option : s_tool.getOptions()) {
				if (s_option.getOptionHolder() == s_tool) {
					s_options.add(s_option);
				}
			}
		}
		Set<IOption> copied = new HashSet<IOption>();
		for (Arg arg : canonicalized) {
			try {
				if (arg.getOption() != null) {
					// an option given several times (a list option) keeps all its values: the first sets, the others add
					copyOption(t_tool, s_tool, arg.getOption(), arg.getValue(),
							copied.add(arg.getOption()) ? optionCopierDelegate : AOptionCopierDelegate.APPEND);
				}
			} catch (BuildException x) {
				logError(s_tool, x.toString());
			}
		}
		for (IOption s_option : s_options) {
			copyOption(t_tool, s_tool, s_option, s_option.getValue(), optionCopierDelegate);
		}
	}

	private void copyOption(ITool t_tool, ITool s_tool, IOption s_option, Object value,
			AOptionCopierDelegate optionCopierDelegate) {
		String s_optionId = CTIProjectCoreUtils.getRootSuperClass(s_option).getId();
		String t_optionId = doConvertOptionId(s_option, s_optionId, t_tool, s_tool);
		if (t_optionId == null) {
			return;
		}
		IOption t_option = t_tool.getOptionBySuperClassId(t_optionId);
		if (t_option == null) {
			return;
		}
		try {
			if (value instanceof String && s_option.getValueType() == IOption.ENUMERATED) {
				value = doConvertEnumeratedLiteral(t_option, s_option, s_optionId, (String) value, t_tool, s_tool);
			}
			if (value != null) {
				value = doConvertOptionValue(t_option, s_option, s_optionId, value, t_tool, s_tool);
			}
			if (value != null) {
				optionCopierDelegate.copyOption(t_tool, t_option, value);
			}
		} catch (BuildException bx) {
			logError(t_tool, bx);
		}
	}

	protected String doConvertOptionId(IOption s_option, String s_optionId, ITool t_tool, ITool s_tool) {
		return s_optionId;
	}

	protected Object doConvertOptionValue(IOption t_option, IOption s_option, String s_optionId, Object value,
			ITool t_tool, ITool s_tool) throws BuildException {
		return value;
	}

	protected String doConvertEnumeratedLiteral(IOption t_option, IOption s_option, String s_optionId,
			String literal, ITool t_tool, ITool s_tool) {
		return literal;
	}

	protected void doMigrateBuildOptions(ITool t_tool, ITool s_tool, Map<String, ?> args,
			Set<OptionMigrationRule> migrationRules) throws Exception {
	}

	/** @return the tool's settings as the tool itself spells them out; none by default */
	protected List<Arg> getCanonicalizedToolSettings(ITool tool) throws Exception {
		return Collections.emptyList();
	}

	// =========================== helpers ===========================

	protected void logError(ITool tool, String message) {
		hasErrors = true;
		log.logError(tool, message);
	}

	protected void logError(ITool tool, BuildException bx) {
		logError(tool, String.valueOf(bx.getMessage()));
	}

	protected void logWarning(ITool tool, String message) {
		log.logWarning(tool, message);
	}

	/**
	 * @return the '.' separated tokens of an id, in a modifiable list; a build definition version suffix (".v18_0",
	 *         see CTIProjectCoreUtils.composeVersionSuffix) stays with the token before it, as one
	 *         family-plus-version token
	 */
	protected static List<String> splitString(String id) {
		return new ArrayList<String>(Arrays.asList(id.split("\\.(?!v\\d+(_\\d+)*(\\.|$))"))); //$NON-NLS-1$
	}

	/** @return the tokens joined by '.' */
	protected static String mergeTokens(List<String> tokens) {
		return String.join(".", tokens); //$NON-NLS-1$
	}

	/** @return the tag of an option id or enumerated literal id: its last '.' separated token */
	protected static String extractOptionTag(String id) {
		if (id == null) {
			return null;
		}
		return id.substring(id.lastIndexOf('.') + 1);
	}
}
