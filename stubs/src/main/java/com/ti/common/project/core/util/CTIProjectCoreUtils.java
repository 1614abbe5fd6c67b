/* Stand-in for the maker's platform CTIProjectCoreUtils (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.util;

import com.ti.common.core.ICommonTypes;
import com.ti.common.core.XTIPath;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.products.ProductReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacro;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.internal.macros.FileContextData;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Static helpers shared by the project core plug-ins: quoting and macro references, path/URI
 * conversions, access to the managed build model (tools, options, configurations), build exclusion
 * and the per-configuration settings.
 */
public class CTIProjectCoreUtils {

	/** Base id of the compiler tools. */
	public static final String TOOL_ID__COMPILER = "com.ti.ccstudio.buildDefinitions.baseCompilerTool"; //$NON-NLS-1$
	/** Base id of the linker tools. */
	public static final String TOOL_ID__LINKER = "com.ti.ccstudio.buildDefinitions.baseLinkerTool"; //$NON-NLS-1$
	/** Base id of the archiver tools. */
	public static final String TOOL_ID__ARCHIVER = "com.ti.ccstudio.buildDefinitions.baseArchiverTool"; //$NON-NLS-1$
	/** Base id of the hex conversion tools; a ':'-suffix tells the flavor ("hex", "objcopy"). */
	public static final String TOOL_ID__HEX = "com.ti.ccstudio.buildDefinitions.baseHexTool"; //$NON-NLS-1$
	/** Base id of the SysConfig tools. */
	public static final String TOOL_ID__SYSCONFIG = "com.ti.ccstudio.buildDefinitions.baseSysConfigTool"; //$NON-NLS-1$
	/** Base id of the OptiShare tools. */
	public static final String TOOL_ID__OPTISHARE = "com.ti.ccstudio.buildDefinitions.baseOptiShareTool"; //$NON-NLS-1$

	protected CTIProjectCoreUtils() {
	}

	/** Reads a process stream to its end on its own thread; {@link #getResult()} gives what was read. */
	public static class StreamReader extends Thread {
		private final InputStream in;
		private final StringBuilder result = new StringBuilder();

		public StreamReader(InputStream in) {
			this.in = in;
			setDaemon(true);
		}

		@Override
		public void run() {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
				String line;
				while ((line = r.readLine()) != null) {
					synchronized (result) {
						result.append(line).append('\n');
					}
				}
			} catch (IOException x) {
				// stream closed: keep what was read
			}
		}

		/** @return the text read so far (all of it once the thread has ended) */
		public String getResult() {
			synchronized (result) {
				return result.toString();
			}
		}
	}

	// -- strings, macros, versions --

	/** @return the text in double quotes (unchanged if already quoted), <code>null</code> for <code>null</code> */
	public static String quote(String s) {
		if (s == null)
			return null;
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
			return s;
		return '"' + s + '"';
	}

	/** @return the text without one pair of enclosing double or single quotes */
	public static String unquote(String s) {
		if (s == null)
			return null;
		String t = s.trim();
		if (t.length() >= 2 && ((t.startsWith("\"") && t.endsWith("\"")) || (t.startsWith("'") && t.endsWith("'")))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return t.substring(1, t.length() - 1);
		return s;
	}

	/** @return "${name}" */
	public static String createMacroRef(String name) {
		return "${" + name + '}'; //$NON-NLS-1$
	}

	/** @return "${name}/path" */
	public static String createMacroRef(String name, String path) {
		return createMacroRef(name) + '/' + path;
	}

	/** @return the suffix build definition ids carry for the version, e.g. ".v5_2_1" */
	public static String composeVersionSuffix(Version version) {
		return ".v" + version.toString().replace('.', '_'); //$NON-NLS-1$
	}

	// -- paths and URIs --

	/** @return the path for an OS string (either separator), <code>null</code> for <code>null</code> */
	public static IPath asPath(String s) {
		return s == null ? null : XTIPath.fromOSString(s);
	}

	/** @param unquote whether enclosing quotes are removed first */
	public static IPath asPath(String s, boolean unquote) {
		return asPath(unquote ? unquote(s) : s);
	}

	/** @return the file system path of a file URI, the path part of a relative URI, or <code>null</code> */
	public static IPath asPath(URI uri) {
		if (uri == null)
			return null;
		if (uri.isAbsolute() && "file".equals(uri.getScheme())) //$NON-NLS-1$
			return Path.fromOSString(new File(uri).getAbsolutePath());
		return uri.getPath() == null ? null : asPath(uri.getPath());
	}

	public static Set<IPath> asPaths(Set<String> strings) {
		if (strings == null)
			return null;
		Set<IPath> paths = new LinkedHashSet<IPath>();
		for (String s : strings)
			paths.add(asPath(s));
		return paths;
	}

	/** @return a file URI for an absolute path, a relative URI for a relative one, <code>null</code> for <code>null</code> */
	public static URI asURI(IPath path) {
		if (path == null)
			return null;
		if (path.isAbsolute() || path.getDevice() != null)
			return path.toFile().toURI();
		try {
			return new URI(null, null, path.toPortableString(), null);
		} catch (URISyntaxException x) {
			return null;
		}
	}

	/** @return the URI a string names: a URI with a scheme as is, else like {@link #asURI(IPath)} */
	public static URI asURI(String s) {
		if (s == null)
			return null;
		if (s.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) { //$NON-NLS-1$
			try {
				return new URI(s);
			} catch (URISyntaxException x) {
				// not a URI: a path
			}
		}
		return asURI(asPath(s));
	}

	// -- managed build model --

	public static IManagedBuildInfo getBuildInfo(IProject project) {
		return ManagedBuildManager.getBuildInfo(project);
	}

	public static IManagedProject getManagedProject(IProject project) {
		IManagedBuildInfo info = getBuildInfo(project);
		return info == null ? null : info.getManagedProject();
	}

	public static IConfiguration getActiveBuildConfiguration(IProject project) {
		IManagedBuildInfo info = getBuildInfo(project);
		return info == null ? null : info.getDefaultConfiguration();
	}

	/** @return whether saving succeeded */
	public static boolean saveBuildInfo(IProject project) {
		return ManagedBuildManager.saveBuildInfo(project, true);
	}

	public static IConfiguration findBuildConfigurationByName(String name, IProject project) {
		IManagedProject managedProject = getManagedProject(project);
		if (managedProject == null || name == null)
			return null;
		for (IConfiguration configuration : managedProject.getConfigurations()) {
			if (name.equals(configuration.getName()))
				return configuration;
		}
		return null;
	}

	/** @return the configuration holding the tool (through its tool-chain or resource info), or <code>null</code> */
	public static IConfiguration getConfiguration(ITool tool) {
		IBuildObject parent = tool == null ? null : tool.getParent();
		if (parent instanceof IToolChain)
			return ((IToolChain) parent).getParent();
		if (parent instanceof IResourceInfo)
			return ((IResourceInfo) parent).getParent();
		if (parent instanceof IConfiguration)
			return (IConfiguration) parent;
		return null;
	}

	public static ITool getRootSuperClass(ITool tool) {
		while (tool != null && tool.getSuperClass() != null)
			tool = tool.getSuperClass();
		return tool;
	}

	public static IOption getRootSuperClass(IOption option) {
		while (option != null && option.getSuperClass() != null)
			option = option.getSuperClass();
		return option;
	}

	public static IConfiguration getRootSuperClass(IConfiguration configuration) {
		while (configuration != null && configuration.getParent() != null)
			configuration = configuration.getParent();
		return configuration;
	}

	/** @return the nearest extension element in the tool's super-class chain (which defines its options) */
	public static ITool getOptionDefiningSuperClass(ITool tool) {
		for (ITool t = tool; t != null; t = t.getSuperClass()) {
			if (t.isExtensionElement())
				return t;
		}
		return tool;
	}

	/** @return a new unique id for a child of the element, e.g. "a.b.c.123456" */
	public static String generateChildId(IBuildObject parent) {
		String base = parent.getBaseId() != null ? parent.getBaseId() : parent.getId();
		return base + '.' + ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
	}

	/** @return the last segment of an id ("a.b.TAG" gives "TAG", "a.b:TAG" gives "TAG") */
	private static String tagOf(String id) {
		if (id == null)
			return null;
		int i = Math.max(id.lastIndexOf('.'), id.lastIndexOf(':'));
		return id.substring(i + 1);
	}

	/** @return the tool's tag: the last segment of its root super-class id, e.g. "compilerID" */
	public static String getToolTag(ITool tool) {
		ITool root = getRootSuperClass(tool);
		return root == null ? null : tagOf(root.getId());
	}

	/** @return the first option of the tool whose base id ends with the tag as last segment, or <code>null</code> */
	public static IOption getOptionByTag(ITool tool, String tag) {
		if (tool == null || tag == null)
			return null;
		for (IOption option : tool.getOptions()) {
			for (IOption o = option; o != null; o = o.getSuperClass()) {
				String id = o.getBaseId() != null ? o.getBaseId() : o.getId();
				if (tag.equals(tagOf(id))) {
					return option;
				}
			}
		}
		return null;
	}

	/** @return the id of the enumerated value of the option whose id ends with the tag, or <code>null</code> */
	public static String findEnumeratedLiteralIdByTag(String tag, IOption option, ITool tool) {
		String[] names = option.getApplicableValues();
		if (names == null || tag == null)
			return null;
		for (String name : names) {
			try {
				String id = option.getEnumeratedId(name);
				if (id != null && tag.equals(tagOf(id)))
					return id;
			} catch (BuildException x) {
				// not an enumerated option
			}
		}
		return null;
	}

	/** @return the option holding the libraries to link */
	public static IOption getLinkerLibraryOption(ITool linkerTool) {
		return getOptionByTag(linkerTool, "LIBRARY"); //$NON-NLS-1$
	}

	/** @return whether the tool or one of its super-classes has the id */
	private static boolean isBasedOn(ITool tool, String id) {
		for (ITool t = tool; t != null; t = t.getSuperClass()) {
			if (id.equals(t.getId()) || id.equals(t.getBaseId()))
				return true;
		}
		return false;
	}

	/**
	 * @param baseId a base tool id, optionally with a ':'-flavor (e.g. "...baseHexTool:objcopy") that the
	 *            tool's id or name must contain
	 * @return the tools of the tool-chain derived from the base tool
	 */
	public static ITool[] getToolsByBaseId(IToolChain toolChain, String baseId) {
		if (toolChain == null)
			return new ITool[0];
		List<ITool> tools = new ArrayList<ITool>();
		int colon = baseId.indexOf(':');
		String id = colon < 0 ? baseId : baseId.substring(0, colon);
		String flavor = colon < 0 ? null : baseId.substring(colon + 1).toLowerCase(java.util.Locale.ENGLISH);
		for (ITool tool : toolChain.getTools()) {
			if (isBasedOn(tool, baseId)) {
				tools.add(tool);
			} else if (flavor != null && isBasedOn(tool, id)) {
				String text = (tool.getId() + ' ' + tool.getName()).toLowerCase(java.util.Locale.ENGLISH);
				if (text.contains(flavor))
					tools.add(tool);
			}
		}
		return tools.toArray(new ITool[tools.size()]);
	}

	/** @return the base ids of the tool-chain's tools, in tool order */
	public static Set<String> getSupportedToolBaseIds(IToolChain toolChain) {
		Set<String> ids = new LinkedHashSet<String>();
		if (toolChain != null) {
			for (ITool tool : toolChain.getTools())
				ids.add(getRootSuperClass(tool).getId());
		}
		return ids;
	}

	private static ITool first(ITool[] tools) {
		return tools.length == 0 ? null : tools[0];
	}

	public static ITool getFirstToolBySuperClassId(ITool[] tools, String superClassId) {
		if (tools == null)
			return null;
		for (ITool tool : tools) {
			if (isBasedOn(tool, superClassId))
				return tool;
		}
		return null;
	}

	public static ITool[] getCompilerTools(IToolChain toolChain) {
		return getToolsByBaseId(toolChain, TOOL_ID__COMPILER);
	}

	public static ITool getCompilerTool(IToolChain toolChain) {
		return first(getCompilerTools(toolChain));
	}

	public static ITool getLinkerTool(IToolChain toolChain) {
		return first(getToolsByBaseId(toolChain, TOOL_ID__LINKER));
	}

	public static ITool getArchiverTool(IToolChain toolChain) {
		return first(getToolsByBaseId(toolChain, TOOL_ID__ARCHIVER));
	}

	public static ITool getHexTool(IToolChain toolChain) {
		return getHexTool(toolChain, "hex"); //$NON-NLS-1$
	}

	/** @param toolTag the hex tool flavor, e.g. "hex" or "objcopy" */
	public static ITool getHexTool(IToolChain toolChain, String toolTag) {
		return first(getToolsByBaseId(toolChain, TOOL_ID__HEX + ':' + toolTag));
	}

	public static ITool getObjcopyTool(IToolChain toolChain) {
		return getHexTool(toolChain, "objcopy"); //$NON-NLS-1$
	}

	public static ITool getSysConfigTool(IToolChain toolChain) {
		return first(getToolsByBaseId(toolChain, TOOL_ID__SYSCONFIG));
	}

	public static ITool getOptiShareTool(IToolChain toolChain) {
		return first(getToolsByBaseId(toolChain, TOOL_ID__OPTISHARE));
	}

	/**
	 * @return whether the tool (or a tool it derives from) is among its tool-chain's target tools, or its outputs
	 *         among the tool-chain's secondary outputs
	 */
	public static boolean isSecondaryToolEnabled(ITool tool) {
		IConfiguration configuration = getConfiguration(tool);
		if (tool == null || configuration == null)
			return false;
		for (String id : configuration.getToolChain().getTargetToolList()) {
			if (isBasedOn(tool, id))
				return true;
		}
		for (IOutputType output : configuration.getToolChain().getSecondaryOutputs()) {
			if (Arrays.asList(tool.getOutputTypes()).contains(output))
				return true;
		}
		return false;
	}

	/**
	 * Makes the tool's outputs secondary outputs of the configuration's tool-chain, so that it runs in the build
	 * whichever tool the tool-chain targets.
	 */
	public static void enableSecondaryTool(IConfiguration configuration, ITool tool) {
		if (tool == null || isSecondaryToolEnabled(tool))
			return;
		setSecondaryOutputs(configuration.getToolChain(), tool, true);
	}

	/** Adds the tool's output types to the tool-chain's secondary outputs, or takes them out. */
	private static void setSecondaryOutputs(IToolChain toolChain, ITool tool, boolean add) {
		Set<String> ids = new LinkedHashSet<String>();
		for (IOutputType output : toolChain.getSecondaryOutputs())
			ids.add(output.getId());
		for (IOutputType output : tool.getOutputTypes()) {
			if (add)
				ids.add(output.getId());
			else
				ids.remove(output.getId());
		}
		toolChain.setSecondaryOutputs(String.join(";", ids)); //$NON-NLS-1$
	}

	/** Base id of the custom post-build tools. */
	private static final String TOOL_ID__CUSTOM_POST_BUILD = "com.ti.ccstudio.buildDefinitions.baseCustomPostBuildTool"; //$NON-NLS-1$

	/**
	 * Removes the tool (and the tools it derives from) from the configuration's target tools, and its outputs from
	 * the secondary outputs.
	 */
	public static void disableSecondaryTool(IConfiguration configuration, ITool tool) {
		if (tool == null)
			return;
		IToolChain toolChain = configuration.getToolChain();
		setSecondaryOutputs(toolChain, tool, false);
		String[] targets = toolChain.getTargetToolList();
		if (targets == null)
			return;
		List<String> kept = new ArrayList<String>();
		for (String id : targets) {
			if (!isBasedOn(tool, id))
				kept.add(id);
		}
		if (kept.size() != targets.length)
			toolChain.setTargetToolIds(String.join(";", kept)); //$NON-NLS-1$
	}

	/**
	 * @return whether the tool runs in the build: secondary tools (hex, OptiShare, SysConfig, custom
	 *         post-build tools) only when enabled, all other tools always
	 */
	public static boolean isToolEnabled(ITool tool) {
		if (tool == null)
			return false;
		for (String id : new String[] { TOOL_ID__HEX, TOOL_ID__OPTISHARE, TOOL_ID__SYSCONFIG, TOOL_ID__CUSTOM_POST_BUILD }) {
			if (isBasedOn(tool, id))
				return isSecondaryToolEnabled(tool);
		}
		return true;
	}

	// -- options --

	/** @return the tool's option with the id, or derived from the option with the id, or <code>null</code> */
	public static IOption getOptionById(ITool tool, String id) {
		if (tool == null || id == null)
			return null;
		IOption option = tool.getOptionById(id);
		return option != null ? option : tool.getOptionBySuperClassId(id);
	}

	private static IConfiguration configurationOf(ITool tool) {
		return getConfiguration(tool);
	}

	/**
	 * For an enumerated option, a value "*.TAG" stands for the option's enumerated value whose id ends with ".TAG".
	 * A list option gets the value after the values the tool holds now.
	 */
	public static IOption setBuildOption(ITool tool, IOption option, String value) throws BuildException {
		if (value != null && option.getBasicValueType() == IOption.STRING_LIST)
			return setBuildOption(tool, option, (Object) new String[] { value }, false);
		if (value != null && value.startsWith("*.") && option.getValueType() == IOption.ENUMERATED) { //$NON-NLS-1$
			for (String name : option.getApplicableValues()) {
				String enumId = option.getEnumeratedId(name);
				if (enumId != null && enumId.endsWith(value.substring(1))) {
					value = enumId;
					break;
				}
			}
		}
		return ManagedBuildManager.setOption(configurationOf(tool), tool, option, value);
	}

	public static IOption setBuildOption(ITool tool, IOption option, String[] value) throws BuildException {
		return ManagedBuildManager.setOption(configurationOf(tool), tool, option, value);
	}

	public static IOption setBuildOption(ITool tool, IOption option, boolean value) throws BuildException {
		return ManagedBuildManager.setOption(configurationOf(tool), tool, option, value);
	}

	public static IOption setBuildOption(ITool tool, IOption option, Boolean value) throws BuildException {
		return setBuildOption(tool, option, value.booleanValue());
	}

	/** Sets a value of any of the supported kinds: Boolean, String, String[] or a collection of strings. */
	public static IOption setBuildOption(ITool tool, IOption option, Object value) throws BuildException {
		if (value instanceof Boolean)
			return setBuildOption(tool, option, ((Boolean) value).booleanValue());
		if (value instanceof String[])
			return setBuildOption(tool, option, (String[]) value);
		if (value instanceof Collection)
			return setBuildOption(tool, option, ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new));
		return setBuildOption(tool, option, value == null ? null : value.toString());
	}

	/**
	 * @param prepend for list options: whether the values go before (else after) the values the tool holds now
	 *            (in the option it holds in place of the one given, if any)
	 */
	public static IOption setBuildOption(ITool tool, IOption option, Object value, boolean prepend) throws BuildException {
		if (option.getBasicValueType() != IOption.STRING_LIST)
			return setBuildOption(tool, option, value);
		IOption held = tool.getOptionBySuperClassId(option.getId());
		if (held != null)
			option = held;
		List<String> values = new ArrayList<String>();
		if (value instanceof String[])
			values.addAll(Arrays.asList((String[]) value));
		else if (value instanceof Collection)
			for (Object o : (Collection<?>) value)
				values.add(String.valueOf(o));
		else if (value != null)
			values.add(value.toString());
		List<String> present = option.getBasicStringListValue() == null ? Collections.<String> emptyList()
			: Arrays.asList(option.getBasicStringListValue());
		List<String> merged = new ArrayList<String>(prepend ? values : present);
		for (String v : prepend ? present : values) {
			if (!merged.contains(v))
				merged.add(v);
		}
		return setBuildOption(tool, option, merged.toArray(new String[merged.size()]));
	}

	// -- macros and environment --

	private static String resolve(String value, int contextType, Object contextData) {
		if (value == null)
			return null;
		try {
			return ManagedBuildManager.getBuildMacroProvider().resolveValue(value, "", " ", contextType, contextData); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (BuildMacroException x) {
			return value;
		}
	}

	private static List<String> resolve(List<String> values, int contextType, Object contextData) {
		if (values == null)
			return null;
		List<String> result = new ArrayList<String>(values.size());
		for (String v : values) {
			for (String entry : listEntries(v, contextType, contextData))
				result.add(resolve(entry, contextType, contextData));
		}
		return result;
	}

	/** The entries of the list macro the value is a reference to and nothing else; else the value alone. */
	private static List<String> listEntries(String value, int contextType, Object contextData) {
		List<String> names = BuildMacroProvider.getReferencedNames(value);
		if (names.size() == 1 && value.equals(createMacroRef(names.get(0)))) {
			IBuildMacro macro =
				ManagedBuildManager.getBuildMacroProvider().getMacro(names.get(0), contextType, contextData, true);
			try {
				if (macro != null && BuildMacro.isList(macro.getMacroValueType()))
					return Arrays.asList(macro.getStringListValue());
			} catch (BuildMacroException x) {
				// taken as one entry
			}
		}
		return Collections.singletonList(value);
	}

	public static String expandMacros(String value, IConfiguration configuration) {
		return resolve(value, IBuildMacroProvider.CONTEXT_CONFIGURATION, configuration);
	}

	public static List<String> expandMacros(List<String> values, IConfiguration configuration) {
		return resolve(values, IBuildMacroProvider.CONTEXT_CONFIGURATION, configuration);
	}

	public static String expandMacros(String value, IOption option, ITool tool) {
		return resolve(value, IBuildMacroProvider.CONTEXT_OPTION, option.getOptionContextData(tool));
	}

	public static List<String> expandMacros(List<String> values, IOption option, ITool tool) {
		return resolve(values, IBuildMacroProvider.CONTEXT_OPTION, option.getOptionContextData(tool));
	}

	/** Expands in the context of building the input file into the output file with the tool. */
	public static String expandMacros(String value, IPath inputFileLocation, IPath outputFileLocation, ITool tool) {
		return resolve(value, IBuildMacroProvider.CONTEXT_FILE,
			new FileContextData(inputFileLocation, outputFileLocation, null, tool));
	}

	/** @return the configuration's build environment as "NAME=value" entries */
	public static String[] getEnvironmentAsArray(IConfiguration configuration) {
		IEnvironmentVariable[] variables =
			ManagedBuildManager.getEnvironmentVariableProvider().getVariables(configuration, true);
		List<String> env = new ArrayList<String>();
		if (variables != null) {
			for (IEnvironmentVariable v : variables)
				env.add(v.getName() + '=' + (v.getValue() == null ? "" : v.getValue())); //$NON-NLS-1$
		}
		return env.toArray(new String[env.size()]);
	}

	// -- build locations --

	/** @return the builder's build directory, by default the folder named after the configuration in the project */
	public static IPath getBuildDirectory(IConfiguration configuration) {
		IProject project = configuration.getOwner().getProject();
		IBuilder builder = configuration.getBuilder();
		if (builder != null && builder.getBuildPath() != null && !builder.getBuildPath().trim().isEmpty()) {
			IPath path = Path.fromOSString(expandMacros(builder.getBuildPath(), configuration));
			if (path.isAbsolute())
				return path;
		}
		return project.getLocation().append(configuration.getName());
	}

	public static IPath getBuildDirectory(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		return configuration == null ? null : getBuildDirectory(configuration);
	}

	/** @return the workspace folder of the build directory, or <code>null</code> if it lies outside the project */
	public static IFolder getBuildFolder(IConfiguration configuration) {
		IProject project = configuration.getOwner().getProject();
		IPath buildDirectory = getBuildDirectory(configuration);
		if (project.getLocation() == null || !project.getLocation().isPrefixOf(buildDirectory)
				|| project.getLocation().equals(buildDirectory))
			return null;
		return project.getFolder(buildDirectory.makeRelativeTo(project.getLocation()));
	}

	/** @return the location of the file the configuration builds */
	public static IPath getBuildArtifactLocation(IConfiguration configuration) {
		String name = expandMacros(configuration.getArtifactName(), configuration);
		String extension = configuration.getArtifactExtension();
		if (extension != null && !extension.isEmpty())
			name = name + '.' + extension;
		return getBuildDirectory(configuration).append(name);
	}

	public static IPath getBuildArtifactLocation(IProject project) {
		IConfiguration configuration = getActiveBuildConfiguration(project);
		return configuration == null ? null : getBuildArtifactLocation(configuration);
	}

	/** @return whether the resource is derived or is/lies in the build folder of one of the project's configurations */
	public static boolean isGeneratedResource(IResource resource) {
		if (resource.isDerived())
			return true;
		IManagedProject managedProject = getManagedProject(resource.getProject());
		if (managedProject == null || resource.getLocation() == null)
			return false;
		for (IConfiguration configuration : managedProject.getConfigurations()) {
			IPath buildDirectory = getBuildDirectory(configuration);
			if (buildDirectory != null && buildDirectory.isPrefixOf(resource.getLocation())
					&& !buildDirectory.equals(resource.getProject().getLocation()))
				return true;
		}
		return false;
	}

	/** @return whether the resource is a file the active configuration builds */
	public static boolean isBuildableResource(IResource resource) {
		if (resource.getType() != IResource.FILE || resource.getFileExtension() == null)
			return false;
		IConfiguration configuration = getActiveBuildConfiguration(resource.getProject());
		return configuration != null && configuration.buildsFileType(resource.getFileExtension());
	}

	/** @return whether a compiler of the file's active configuration builds the file */
	public static boolean isCompileableSourceFile(IFile file) {
		IConfiguration configuration = getActiveBuildConfiguration(file.getProject());
		if (configuration == null || file.getFileExtension() == null)
			return false;
		for (ITool compiler : getCompilerTools(configuration.getToolChain())) {
			if (compiler.buildsFileType(file.getFileExtension()))
				return true;
		}
		return false;
	}

	/** @return the project file at the file system location, or <code>null</code> */
	public static IFile findFileInProject(File file, IProject project) {
		for (IFile f : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI())) {
			if (project.equals(f.getProject()))
				return f;
		}
		return null;
	}

	// -- build exclusion --

	public static boolean isExcludedFromBuild(IResource resource, IConfiguration configuration) {
		IResourceInfo info = configuration.getResourceInfo(resource.getProjectRelativePath(), false);
		return info != null && info.isExcluded();
	}

	public static boolean isExcludedFromBuild(IFile file, IConfiguration configuration) {
		return isExcludedFromBuild((IResource) file, configuration);
	}

	/** @return whether the resource is excluded from the active build configuration */
	public static boolean isExcludedFromBuild(IResource resource) {
		IConfiguration configuration = getActiveBuildConfiguration(resource.getProject());
		return configuration != null && isExcludedFromBuild(resource, configuration);
	}

	/** @return whether anything changed */
	public static boolean excludeFromBuild(IResource resource, IConfiguration configuration, boolean exclude) {
		if (resource == null || isExcludedFromBuild(resource, configuration) == exclude)
			return false;
		IPath path = resource.getProjectRelativePath();
		IResourceInfo info = configuration.getResourceInfo(path, true);
		if (info == null) {
			info = resource instanceof IContainer ? configuration.createFolderInfo(path)
				: configuration.createFileInfo(path);
		}
		info.setExclude(exclude);
		return true;
	}

	public static boolean excludeFromBuild(IFile file, IConfiguration configuration, boolean exclude) {
		return excludeFromBuild((IResource) file, configuration, exclude);
	}

	public static boolean excludeFromBuild(IContainer container, IConfiguration configuration, boolean exclude) {
		return excludeFromBuild((IResource) container, configuration, exclude);
	}

	/** @param save whether the build information is saved right away when something changed */
	public static boolean excludeFromBuild(IContainer container, IConfiguration configuration, boolean exclude,
			boolean save) {
		boolean changed = excludeFromBuild(container, configuration, exclude);
		if (changed && save)
			saveBuildInfo(container.getProject());
		return changed;
	}

	// -- files --

	/** @return the result of asking the workspace to make the files writable (e.g. checking them out) */
	public static IStatus validateFilesWriteable(Set<IFile> files) {
		List<IFile> readOnly = new ArrayList<IFile>();
		for (IFile f : files) {
			if (f.exists() && f.isReadOnly())
				readOnly.add(f);
		}
		if (readOnly.isEmpty())
			return Status.OK_STATUS;
		return ResourcesPlugin.getWorkspace().validateEdit(readOnly.toArray(new IFile[readOnly.size()]), null);
	}

	/**
	 * Asks the workspace to make the read-only files editable (see {@link #validateFilesWriteable}).
	 *
	 * @return whether all files are writable now
	 */
	public static boolean ensureFilesWritable(Set<IFile> files) {
		validateFilesWriteable(files);
		for (IFile f : files) {
			if (f.exists() && f.isReadOnly())
				return false;
		}
		return true;
	}

	public static boolean ensureFilesWritable(IFile[] files) {
		return ensureFilesWritable(new LinkedHashSet<IFile>(Arrays.asList(files)));
	}

	// -- configuration settings --

	/** @return the settings stored for the configuration, or <code>null</code> outside a running platform */
	public static AConfigurationSettings getConfigurationSettings(IConfiguration configuration) {
		CommonProjectCorePlugin plugin = CommonProjectCorePlugin.getDefault();
		if (plugin == null || configuration == null)
			return null;
		return plugin.getInterfaceFactory().getProjectSettingsManager().getConfigurationSettings(configuration);
	}

	public static OutputTypeReference getOutputType(IConfiguration configuration) {
		AConfigurationSettings settings = getConfigurationSettings(configuration);
		return settings == null ? null : settings.getOutputType();
	}

	public static OutputTypeReference getOutputType(IProject project) {
		return getOutputType(getActiveBuildConfiguration(project));
	}

	public static ICommonTypes.OutputFormat getOutputFormat(IConfiguration configuration) {
		AConfigurationSettings settings = getConfigurationSettings(configuration);
		return settings == null ? null : settings.getOutputFormat();
	}

	public static ICommonTypes.OutputFormat getOutputFormat(IProject project) {
		return getOutputFormat(getActiveBuildConfiguration(project));
	}

	public static ICommonTypes.Endianness getEndianness(IConfiguration configuration) {
		AConfigurationSettings settings = getConfigurationSettings(configuration);
		return settings == null ? null : settings.getEndianness();
	}

	public static ICommonTypes.Endianness getEndianness(IProject project) {
		return getEndianness(getActiveBuildConfiguration(project));
	}

	/** @return the tool chain of the configuration's code generation tools, or <code>null</code> */
	public static ICommonTypes.ToolChain getToolChain(IConfiguration configuration) {
		if (configuration == null)
			return null;
		ProjectAttributes attributes = ProjectAttributes.createFrom(configuration);
		return attributes == null ? null : attributes.toolChain;
	}

	public static ICommonTypes.ToolChain getToolChain(IProject project) {
		return getToolChain(getActiveBuildConfiguration(project));
	}

	public static IPath getLinkerCommandFile(IConfiguration configuration) {
		AConfigurationSettings settings = getConfigurationSettings(configuration);
		return settings == null ? null : settings.getLinkerCommandFile();
	}

	public static IPath getRuntimeSupportLibrary(IConfiguration configuration) {
		AConfigurationSettings settings = getConfigurationSettings(configuration);
		return settings == null ? null : settings.getRuntimeSupportLibrary();
	}

	/** @return the configured link order (never <code>null</code>; empty when none is set) */
	public static List<String> getLinkOrder(IConfiguration configuration) {
		AConfigurationSettings settings = getConfigurationSettings(configuration);
		List<String> linkOrder = settings == null ? null : settings.getLinkOrder();
		return linkOrder == null ? new ArrayList<String>() : linkOrder;
	}

	/** @return the products the configuration uses (never <code>null</code>) */
	public static Set<ProductReference> getProducts(IConfiguration configuration) {
		AConfigurationSettings settings = getConfigurationSettings(configuration);
		Set<ProductReference> products = settings == null ? null : settings.getProducts();
		return products == null ? new LinkedHashSet<ProductReference>() : products;
	}

	public static void setProducts(IConfiguration configuration, Set<ProductReference> products) {
		AConfigurationSettings settings = getConfigurationSettings(configuration);
		if (settings != null)
			settings.setProducts(products);
	}

	/** @return the configuration's reference to a product of the type (by id or legacy id), or <code>null</code> */
	public static ProductReference getProduct(String typeId, IConfiguration configuration) {
		for (ProductReference ref : getProducts(configuration)) {
			if (typeId.equals(ref.typeId) || (ref.getType() != null && ref.getType().getLegacyIds().contains(typeId)))
				return ref;
		}
		return null;
	}

	/** @return the projects the configuration depends on, with the configuration referenced in each */
	public static Map<IProject, AConfigurationSettings.ConfigurationReference> getDependencies(
			IConfiguration configuration) {
		AConfigurationSettings settings = getConfigurationSettings(configuration);
		return settings == null ? new LinkedHashMap<IProject, AConfigurationSettings.ConfigurationReference>()
			: settings.getDependencies();
	}

	/** Replaces the projects the configuration depends on. */
	public static void setDependencies(Map<IProject, AConfigurationSettings.ConfigurationReference> dependencies,
			IConfiguration configuration) throws CoreException {
		AConfigurationSettings settings = getConfigurationSettings(configuration);
		if (settings != null)
			settings.setDependencies(dependencies);
	}
}
