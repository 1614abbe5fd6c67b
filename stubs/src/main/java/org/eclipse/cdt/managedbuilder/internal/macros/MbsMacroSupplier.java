/* Stand-in for Eclipse CDT's MbsMacroSupplier (not available here): the macros the managed build defines itself. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class MbsMacroSupplier {
	/**
	 * These name lists hold only some of the macros CDT's own supplier defines for each context;
	 * others, such as CWD or HostOsName, give null here.
	 */
	private static final String[] FILE_MACROS = { "InputFileName", "InputFileExt", "InputFileBaseName", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"InputFileRelPath", "InputDirRelPath", "OutputFileName", "OutputFileExt", "OutputFileBaseName", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"OutputFileRelPath", "OutputDirRelPath" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] CONFIGURATION_MACROS = { "ConfigName", "ConfigDescription", //$NON-NLS-1$ //$NON-NLS-2$
			"BuildArtifactFileName", "BuildArtifactFileExt", "BuildArtifactFileBaseName" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final String[] PROJECT_MACROS = { "ProjName", "ProjDirPath" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] WORKSPACE_MACROS = { "WorkspaceDirPath" }; //$NON-NLS-1$

	private static final MbsMacroSupplier INSTANCE = new MbsMacroSupplier();

	public static MbsMacroSupplier getInstance() {
		return INSTANCE;
	}

	public String[] getMacroNames(int contextType) {
		switch (contextType) {
		case IBuildMacroProvider.CONTEXT_FILE:
			return FILE_MACROS.clone();
		case IBuildMacroProvider.CONTEXT_CONFIGURATION:
			return CONFIGURATION_MACROS.clone();
		case IBuildMacroProvider.CONTEXT_PROJECT:
			return PROJECT_MACROS.clone();
		case IBuildMacroProvider.CONTEXT_WORKSPACE:
			return WORKSPACE_MACROS.clone();
		default:
			return new String[0];
		}
	}

	/** The macro of the context, or null when the name is not one of its macros or has no value there. */
	public IBuildMacro getMacro(String macroName, int contextType, Object contextData) {
		String value = null;
		int type = IBuildMacro.VALUE_TEXT;
		if (contextType == IBuildMacroProvider.CONTEXT_FILE && contextData instanceof FileContextData) {
			FileContextData fcd = (FileContextData) contextData;
			value = fileMacro(macroName, fcd.getInputFileLocation(), fcd.getOutputFileLocation());
		} else if (contextType == IBuildMacroProvider.CONTEXT_CONFIGURATION && contextData instanceof IConfiguration) {
			IConfiguration cfg = (IConfiguration) contextData;
			String ext = cfg.getArtifactExtension();
			String base = cfg.getArtifactName();
			switch (macroName) {
			case "ConfigName": value = cfg.getName(); break; //$NON-NLS-1$
			case "ConfigDescription": value = cfg.getDescription(); break; //$NON-NLS-1$
			case "BuildArtifactFileBaseName": value = base; break; //$NON-NLS-1$
			case "BuildArtifactFileExt": value = ext; break; //$NON-NLS-1$
			case "BuildArtifactFileName": value = ext == null || ext.isEmpty() ? base : base + '.' + ext; break; //$NON-NLS-1$
			default: break;
			}
		} else if (contextType == IBuildMacroProvider.CONTEXT_PROJECT && contextData instanceof IManagedProject) {
			IResource owner = ((IManagedProject) contextData).getOwner();
			if (owner != null) {
				if ("ProjName".equals(macroName)) //$NON-NLS-1$
					value = owner.getName();
				else if ("ProjDirPath".equals(macroName) && owner.getLocation() != null) { //$NON-NLS-1$
					value = owner.getLocation().toOSString();
					type = IBuildMacro.VALUE_PATH_DIR;
				}
			}
		} else if (contextType == IBuildMacroProvider.CONTEXT_WORKSPACE && "WorkspaceDirPath".equals(macroName)) { //$NON-NLS-1$
			IPath root = ResourcesPlugin.getWorkspace().getRoot().getLocation();
			value = root != null ? root.toOSString() : null;
			type = IBuildMacro.VALUE_PATH_DIR;
		}
		return value == null ? null : new BuildMacro(macroName, type, value);
	}

	private static String fileMacro(String macroName, IPath input, IPath output) {
		IPath p = macroName.startsWith("Input") ? input : macroName.startsWith("Output") ? output : null; //$NON-NLS-1$ //$NON-NLS-2$
		if (p == null)
			return null;
		String kind = macroName.substring(macroName.startsWith("Input") ? 5 : 6); //$NON-NLS-1$
		switch (kind) {
		case "FileName": return p.lastSegment(); //$NON-NLS-1$
		case "FileExt": return p.getFileExtension() == null ? "" : p.getFileExtension(); //$NON-NLS-1$ //$NON-NLS-2$
		case "FileBaseName": return p.removeFileExtension().lastSegment(); //$NON-NLS-1$
		// CDT makes the relative-path macros relative to the build working directory, while this
		// stub returns the path as it was given.
		case "FileRelPath": return p.toString(); //$NON-NLS-1$
		case "DirRelPath": return p.removeLastSegments(1).addTrailingSeparator().toString(); //$NON-NLS-1$
		default: return null;
		}
	}
}
