/* Stand-in for the platform plug-in's CTIConfigurationBuildMacroSupplier (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.build;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.macros.IConfigurationBuildMacroSupplier;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Configuration macro supplier built from registered {@link LazyResolver}s: each resolver owns a set of
 * macro names and computes their values only when asked. Names no resolver owns are handed to
 * {@link #getDynamicallyNamedMacro(String, IConfiguration)}.
 */
public class CTIConfigurationBuildMacroSupplier implements IConfigurationBuildMacroSupplier {

	/** Computes the macros for a fixed set of names on demand. */
	public abstract static class LazyResolver {
		private final String[] macroNames;

		public LazyResolver(String... macroNames) {
			this.macroNames = macroNames;
		}

		/** @return the macro for one of this resolver's names, or null when it is undefined */
		public IBuildMacro resolve(String macroName, IConfiguration configuration, Object provider) {
			return resolveAll(configuration, provider).get(macroName);
		}

		/** @return the defined macros of this resolver, by name; resolves each name on its own by default */
		public Map<String, IBuildMacro> resolveAll(IConfiguration configuration, Object provider) {
			Map<String, IBuildMacro> macros = new LinkedHashMap<String, IBuildMacro>();
			for (String name : macroNames) {
				registerMacro(macros, resolve(name, configuration, provider));
			}
			return macros;
		}
	}

	private final Map<String, LazyResolver> resolvers = new LinkedHashMap<String, LazyResolver>();

	/** Registers the platform's own macros: PROJECT_ROOT, the location of the configuration's project. */
	public CTIConfigurationBuildMacroSupplier() {
		registerResolver(new LazyResolver("PROJECT_ROOT") { //$NON-NLS-1$
			@Override
			public IBuildMacro resolve(String macroName, IConfiguration configuration, Object provider) {
				IProject project = configuration.getOwner() != null ? configuration.getOwner().getProject() : null;
				return createDirMacro(macroName, project != null ? project.getLocation() : null);
			}
		});
	}

	protected void registerResolver(LazyResolver resolver) {
		for (String name : resolver.macroNames) {
			resolvers.put(name, resolver);
		}
	}

	@Override
	public IBuildMacro getMacro(String macroName, IConfiguration configuration, IBuildMacroProvider provider) {
		LazyResolver resolver = resolvers.get(macroName);
		if (resolver != null) {
			return resolver.resolve(macroName, configuration, provider);
		}
		return getDynamicallyNamedMacro(macroName, configuration);
	}

	@Override
	public IBuildMacro[] getMacros(IConfiguration configuration, IBuildMacroProvider provider) {
		Map<String, IBuildMacro> macros = new LinkedHashMap<String, IBuildMacro>();
		Map<String, IBuildMacro> dynamic = getDynamicallyNamedMacros(configuration);
		if (dynamic != null) {
			macros.putAll(dynamic);
		}
		// registered names take precedence over dynamically named ones
		for (LazyResolver resolver : new LinkedHashMap<String, LazyResolver>(resolvers).values()) {
			Map<String, IBuildMacro> resolved = resolver.resolveAll(configuration, provider);
			for (String name : resolver.macroNames) {
				IBuildMacro macro = resolved.get(name);
				if (macro != null) {
					macros.put(name, macro);
				}
			}
		}
		return macros.values().toArray(new IBuildMacro[macros.size()]);
	}

	/** @return a macro for a name no resolver owns, or null; none by default */
	protected IBuildMacro getDynamicallyNamedMacro(String macroName, IConfiguration configuration) {
		return null;
	}

	/** @return all macros whose names no resolver owns; none by default */
	protected Map<String, IBuildMacro> getDynamicallyNamedMacros(IConfiguration configuration) {
		return new LinkedHashMap<String, IBuildMacro>();
	}

	// factories

	public static IBuildMacro createMacro(String name, String value) {
		return (value == null) ? null : new BuildMacro(name, IBuildMacro.VALUE_TEXT, value);
	}

	public static IBuildMacro createDirMacro(String name, IPath path) {
		return (path == null) ? null : new BuildMacro(name, IBuildMacro.VALUE_PATH_DIR, path.toString());
	}

	public static IBuildMacro createFileMacro(String name, IPath path) {
		return (path == null) ? null : new BuildMacro(name, IBuildMacro.VALUE_PATH_FILE, path.toString());
	}

	public static IBuildMacro createPathMacro(String name, IPath path) {
		return (path == null) ? null : new BuildMacro(name, IBuildMacro.VALUE_PATH_ANY, path.toString());
	}

	public static IBuildMacro createListMacro(String name, String[] values) {
		return (values == null) ? null : new BuildMacro(name, IBuildMacro.VALUE_TEXT_LIST, values.clone());
	}

	public static IBuildMacro createListMacro(String name, Collection<String> values) {
		return (values == null) ? null : createListMacro(name, values.toArray(new String[values.size()]));
	}

	public static IBuildMacro createFileListMacro(String name, Collection<IPath> paths) {
		if (paths == null) {
			return null;
		}
		List<String> values = new LinkedList<String>();
		for (IPath path : paths) {
			values.add(path.toString());
		}
		return new BuildMacro(name, IBuildMacro.VALUE_PATH_FILE_LIST, values.toArray(new String[values.size()]));
	}

	// registration into a name-to-macro map; undefined (null) macros are skipped

	protected static void registerMacro(Map<String, IBuildMacro> macros, IBuildMacro macro) {
		if (macro != null) {
			macros.put(macro.getName(), macro);
		}
	}

	protected static void registerMacro(Map<String, IBuildMacro> macros, String name, String value) {
		registerMacro(macros, createMacro(name, value));
	}

	protected static void registerDirMacro(Map<String, IBuildMacro> macros, String name, IPath path) {
		registerMacro(macros, createDirMacro(name, path));
	}

	protected static void registerFileMacro(Map<String, IBuildMacro> macros, String name, IPath path) {
		registerMacro(macros, createFileMacro(name, path));
	}

	protected static void registerPathMacro(Map<String, IBuildMacro> macros, String name, IPath path) {
		registerMacro(macros, createPathMacro(name, path));
	}

	protected static void registerListMacro(Map<String, IBuildMacro> macros, String name, String[] values) {
		registerMacro(macros, createListMacro(name, values));
	}

	protected static void registerListMacro(Map<String, IBuildMacro> macros, String name, Collection<String> values) {
		registerMacro(macros, createListMacro(name, values));
	}
}
