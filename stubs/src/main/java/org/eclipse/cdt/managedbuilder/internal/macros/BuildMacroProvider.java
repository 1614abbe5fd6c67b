/* Stand-in for Eclipse CDT's BuildMacroProvider (not available here): resolves build macros through the context chain. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.CdtVariableStatus;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.macros.IConfigurationBuildMacroSupplier;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;

public class BuildMacroProvider implements IBuildMacroProvider {
	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^${}]+)\\}"); //$NON-NLS-1$
	private static final int MAX_DEPTH = 32;
	private static final BuildMacroProvider DEFAULT = new BuildMacroProvider();

	public static BuildMacroProvider getDefault() {
		return DEFAULT;
	}

	/**
	 * Replaces each ${name} in the text by what the resolver gives for the name; references the resolver answers
	 * with null stay as they are.
	 */
	public static String expand(String text, Function<String, String> resolver) {
		if (text == null)
			return null;
		Matcher m = REFERENCE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = resolver.apply(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The names referenced as ${name} in the text, in order. */
	public static List<String> getReferencedNames(String text) {
		List<String> names = new ArrayList<>();
		if (text != null) {
			Matcher m = REFERENCE.matcher(text);
			while (m.find())
				names.add(m.group(1));
		}
		return names;
	}

	/** The file macros referenced by the tool's command or option values: they need a rule per file. */
	public static IBuildMacro[] getReferencedExplitFileMacros(ITool tool) {
		StringBuilder text = new StringBuilder(tool.getToolCommand());
		for (IOption option : tool.getOptions()) {
			Object value = option.getValue();
			if (value instanceof String)
				text.append(' ').append(value);
			else if (value instanceof List<?>)
				for (Object v : (List<?>) value)
					text.append(' ').append(v);
		}
		return getReferencedExplitFileMacros(text.toString(), CONTEXT_FILE, null);
	}

	/** The file macros the expression references, valued in the given context when it is a file context. */
	public static IBuildMacro[] getReferencedExplitFileMacros(String expression, int contextType, Object contextData) {
		Set<String> fileMacros = Set.of(MbsMacroSupplier.getInstance().getMacroNames(CONTEXT_FILE));
		Map<String, IBuildMacro> result = new LinkedHashMap<>();
		for (String name : getReferencedNames(expression)) {
			if (!fileMacros.contains(name) || result.containsKey(name))
				continue;
			IBuildMacro macro = MbsMacroSupplier.getInstance().getMacro(name, contextType, contextData);
			result.put(name, macro != null ? macro : new BuildMacro(name, IBuildMacro.VALUE_TEXT, "${" + name + '}')); //$NON-NLS-1$
		}
		return result.values().toArray(new IBuildMacro[0]);
	}

	@Override
	public IBuildMacro getMacro(String macroName, int contextType, Object contextData, boolean includeParentContexts) {
		int type = contextType;
		Object data = contextData;
		while (type > 0) {
			IBuildMacro macro = getContextMacro(macroName, type, data);
			if (macro != null || !includeParentContexts)
				return macro;
			Object[] parent = parentContext(type, data);
			type = (Integer) parent[0];
			data = parent[1];
		}
		return null;
	}

	@Override
	public IBuildMacro[] getMacros(int contextType, Object contextData, boolean includeParentContexts) {
		Map<String, IBuildMacro> macros = new LinkedHashMap<>();
		int type = contextType;
		Object data = contextData;
		while (type > 0) {
			List<IBuildMacro> list = new ArrayList<>();
			for (ICdtVariable var : userVariables(type, data))
				list.add(asBuildMacro(var));
			if (type == CONTEXT_CONFIGURATION && data instanceof IConfiguration) {
				IConfigurationBuildMacroSupplier supplier = supplierOf((IConfiguration) data);
				if (supplier != null)
					list.addAll(List.of(supplier.getMacros((IConfiguration) data, this)));
			}
			for (String name : MbsMacroSupplier.getInstance().getMacroNames(type)) {
				IBuildMacro macro = MbsMacroSupplier.getInstance().getMacro(name, type, data);
				if (macro != null)
					list.add(macro);
			}
			if (type == CONTEXT_ECLIPSEENV)
				for (Map.Entry<String, String> e : System.getenv().entrySet())
					list.add(new BuildMacro(e.getKey(), IBuildMacro.VALUE_TEXT, e.getValue()));
			for (IBuildMacro m : list)
				if (m != null)
					macros.putIfAbsent(m.getName(), m);
			if (!includeParentContexts)
				break;
			Object[] parent = parentContext(type, data);
			type = (Integer) parent[0];
			data = parent[1];
		}
		return macros.values().toArray(new IBuildMacro[0]);
	}

	private IBuildMacro getContextMacro(String macroName, int type, Object data) {
		for (ICdtVariable var : userVariables(type, data))
			if (var.getName().equals(macroName))
				return asBuildMacro(var);
		if (type == CONTEXT_CONFIGURATION && data instanceof IConfiguration) {
			IConfigurationBuildMacroSupplier supplier = supplierOf((IConfiguration) data);
			IBuildMacro macro = supplier != null ? supplier.getMacro(macroName, (IConfiguration) data, this) : null;
			if (macro != null)
				return macro;
		}
		if (type == CONTEXT_ECLIPSEENV) {
			String value = System.getenv(macroName);
			return value != null ? new BuildMacro(macroName, IBuildMacro.VALUE_TEXT, value) : null;
		}
		return MbsMacroSupplier.getInstance().getMacro(macroName, type, data);
	}

	/** CDT's user-defined variables of the context: those of the configuration's description, or of the workspace. */
	private static ICdtVariable[] userVariables(int type, Object data) {
		if (type == CONTEXT_WORKSPACE)
			return CCorePlugin.getUserVarSupplier().getMacros(null);
		if (type == CONTEXT_CONFIGURATION && data instanceof IConfiguration && ((IConfiguration) data).getOwner() != null) {
			IConfiguration configuration = (IConfiguration) data;
			ICProjectDescription pd = CoreModel.getDefault().getProjectDescription(configuration.getOwner().getProject(), false);
			ICConfigurationDescription cd = pd == null ? null : pd.getConfigurationById(configuration.getId());
			if (cd != null)
				return CCorePlugin.getUserVarSupplier().getMacros(cd);
		}
		return new ICdtVariable[0];
	}

	private static IBuildMacro asBuildMacro(ICdtVariable var) {
		try {
			return CdtVariable.isListType(var.getValueType())
					? new BuildMacro(var.getName(), var.getValueType(), var.getStringListValue())
					: new BuildMacro(var.getName(), var.getValueType(), var.getStringValue());
		} catch (CdtVariableException e) {
			return null;
		}
	}

	private static IConfigurationBuildMacroSupplier supplierOf(IConfiguration configuration) {
		return configuration.getToolChain() instanceof ToolChain
				? ((ToolChain) configuration.getToolChain()).getConfigurationMacroSupplier()
				: null;
	}

	/** The enclosing context: {type, data}; type 0 when there is none. */
	private static Object[] parentContext(int type, Object data) {
		switch (type) {
		case CONTEXT_FILE:
			if (data instanceof FileContextData) {
				FileContextData fcd = (FileContextData) data;
				if (fcd.getOptionContextData() != null)
					return new Object[] { CONTEXT_OPTION, fcd.getOptionContextData() };
				return new Object[] { CONTEXT_CONFIGURATION, OptionContextData.configurationOf(fcd.getOptionHolder()) };
			}
			return new Object[] { CONTEXT_CONFIGURATION, null };
		case CONTEXT_OPTION:
			IBuildObject parent = data instanceof IOptionContextData ? ((IOptionContextData) data).getParent() : null;
			return new Object[] { CONTEXT_CONFIGURATION, parent };
		case CONTEXT_CONFIGURATION:
			IManagedProject project = data instanceof IConfiguration ? ((IConfiguration) data).getManagedProject() : null;
			return new Object[] { CONTEXT_PROJECT, project };
		case CONTEXT_PROJECT:
			return new Object[] { CONTEXT_WORKSPACE, null };
		case CONTEXT_WORKSPACE:
		case CONTEXT_INSTALLATIONS:
			return new Object[] { CONTEXT_ECLIPSEENV, null };
		default:
			return new Object[] { 0, null };
		}
	}

	/**
	 * A null delimiter joins list values with a space here, while CDT's provider throws a
	 * BuildMacroException when the value references a list macro.
	 */
	@Override
	public String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, int contextType,
			Object contextData) throws BuildMacroException {
		return resolve(value, nonexistentMacrosValue, listDelimiter == null ? " " : listDelimiter, contextType, //$NON-NLS-1$
				contextData, new HashSet<>(), 0);
	}

	private String resolve(String value, String nonexistent, String delimiter, int contextType, Object contextData,
			Set<String> resolving, int depth) throws BuildMacroException {
		if (value == null)
			return null;
		Matcher m = REFERENCE.matcher(value);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String name = m.group(1);
			IBuildMacro macro = depth < MAX_DEPTH && !resolving.contains(name)
					? getMacro(name, contextType, contextData, true)
					: null;
			String replacement;
			if (macro == null) {
				if (nonexistent == null)
					throw new BuildMacroException(
							new CdtVariableStatus(CdtVariableStatus.TYPE_MACRO_UNDEFINED, name, value, name));
				replacement = nonexistent;
			} else {
				String raw = BuildMacro.isList(macro.getMacroValueType())
						? String.join(delimiter, macro.getStringListValue())
						: macro.getStringValue();
				resolving.add(name);
				replacement = resolve(raw == null ? "" : raw, nonexistent, delimiter, contextType, contextData, //$NON-NLS-1$
						resolving, depth + 1);
				resolving.remove(name);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
