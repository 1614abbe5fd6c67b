/* Stand-in for Eclipse CDT's EnvironmentVariableProvider (not available here): the process environment, macros resolved per configuration. */
package org.eclipse.cdt.managedbuilder.internal.envvar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.envvar.IEnvironmentVariableProvider;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;

public class EnvironmentVariableProvider implements IEnvironmentVariableProvider {
	private static final EnvironmentVariableProvider DEFAULT = new EnvironmentVariableProvider();

	public static EnvironmentVariableProvider getDefault() {
		return DEFAULT;
	}

	/**
	 * Only the process environment is listed here, sorted by name, while CDT's provider also adds
	 * the variables its other suppliers give the configuration, such as user-defined ones.
	 */
	@Override
	public IEnvironmentVariable[] getVariables(IConfiguration cfg, boolean resolveMacros) {
		List<IEnvironmentVariable> result = new ArrayList<>();
		for (Map.Entry<String, String> e : new TreeMap<>(System.getenv()).entrySet()) {
			String value = e.getValue();
			if (resolveMacros && cfg != null) {
				try {
					value = BuildMacroProvider.getDefault().resolveValue(value, "", " ", //$NON-NLS-1$ //$NON-NLS-2$
							IBuildMacroProvider.CONTEXT_CONFIGURATION, cfg);
				} catch (BuildMacroException x) {
					// keep the value as it is
				}
			}
			result.add(new EnvironmentVariable(e.getKey(), value));
		}
		return result.toArray(new IEnvironmentVariable[0]);
	}
}
