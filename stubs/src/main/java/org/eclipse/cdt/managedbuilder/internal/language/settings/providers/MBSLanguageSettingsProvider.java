/* Stand-in for Eclipse CDT's MBSLanguageSettingsProvider (not available here): the include paths and symbols set in a managed configuration's tool options. */
package org.eclipse.cdt.managedbuilder.internal.language.settings.providers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.internal.macros.FileContextData;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * For a file: the include path and defined symbols options of the tools that build it (by its extension); for a
 * folder, the project or no resource: those of all tools of the configuration. Build macros in the values are
 * resolved; a value naming an unknown macro has it replaced by nothing.
 */
public class MBSLanguageSettingsProvider implements ILanguageSettingsProvider {
	public static final String ID = "org.eclipse.cdt.managedbuilder.core.MBSLanguageSettingsProvider"; //$NON-NLS-1$

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getName() {
		return "CDT Managed Build Setting Entries"; //$NON-NLS-1$
	}

	@Override
	public List<ICLanguageSettingEntry> getSettingEntries(ICConfigurationDescription cfgDescription, IResource rc,
			String languageId) {
		IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(cfgDescription);
		if (configuration == null)
			return null;
		String extension = rc instanceof IFile ? rc.getFileExtension() : null;
		List<ICLanguageSettingEntry> entries = new ArrayList<>();
		for (ITool tool : configuration.getFilteredTools()) {
			if (extension != null && !tool.buildsFileType(extension))
				continue;
			for (IOption option : tool.getOptions()) {
				try {
					int type = option.getValueType();
					if (type != IOption.INCLUDE_PATH && type != IOption.PREPROCESSOR_SYMBOLS)
						continue;
					for (String value : option.getBasicStringListValue()) {
						value = resolve(value, option, tool);
						if (value.isEmpty())
							continue;
						if (type == IOption.INCLUDE_PATH) {
							entries.add(new CIncludePathEntry(value, 0));
						} else {
							int eq = value.indexOf('=');
							entries.add(eq < 0 ? new CMacroEntry(value, "", 0) //$NON-NLS-1$
									: new CMacroEntry(value.substring(0, eq), value.substring(eq + 1), 0));
						}
					}
				} catch (BuildException x) {
					// an option whose value does not fit its type gives nothing
				}
			}
		}
		return entries;
	}

	private static String resolve(String value, IOption option, ITool tool) {
		try {
			String resolved = BuildMacroProvider.getDefault().resolveValue(value, "", " ", //$NON-NLS-1$ //$NON-NLS-2$
					IBuildMacroProvider.CONTEXT_FILE, new FileContextData(null, null, option, tool));
			return resolved == null ? "" : resolved.trim(); //$NON-NLS-1$
		} catch (BuildMacroException x) {
			return value;
		}
	}
}
