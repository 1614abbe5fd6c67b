package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.internal.options.DirectoryOptionApplicabilityCalculator;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Names the object files that a compiler tool writes (the name provider of the compiler's object output type).
 */
public class CompilerOutputNameProvider implements IManagedOutputNameProvider {

	/**
	 * Returns the extension of the object files that the compiler writes: the first extension of its primary
	 * output type, else the tool chain's usual one (obj for TI, o for the others).
	 */
	public static String getOutputExtension(ITool tool, ICommonTypes.ToolChain toolChain) {
		IOutputType outputType = tool.getPrimaryOutputType();
		String[] extensions = (outputType == null) ? null : outputType.getOutputExtensions(tool);
		if (extensions != null && extensions.length > 0) {
			return extensions[0];
		}
		return toolChain == ICommonTypes.ToolChain.TI ? "obj" : "o"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Names the object of each source after it, with the compiler's output extension. In the manual directory modes
	 * the object lies in the directory that the compile command gives the compiler (relative to the build
	 * directory, or absolute); otherwise the bare name, which the makefile generator puts in the source's build
	 * subdirectory. The source being built is the makefile generator's current resource.
	 */
	@Override
	public IPath[] getOutputNames(ITool tool, IPath[] primaryInputNames) {
		String extension = getOutputExtension(tool, CTIProjectCoreUtils.getToolChain(CTIProjectCoreUtils.getConfiguration(tool)));
		IPath objDirectory = getObjDirectory(tool);
		IPath[] names = new IPath[primaryInputNames.length];
		for (int i = 0; i < names.length; i++) {
			IPath name = new Path(primaryInputNames[i].removeFileExtension().lastSegment()).addFileExtension(extension);
			names[i] = (objDirectory == null) ? name : objDirectory.append(name);
		}
		return names;
	}

	/**
	 * The object directory of the manual modes, as the compile command gives it: in the manual mode the one that
	 * {@link CompilerCommandLineGenerator#flags_appendObjDirectory} composes for the current source, in the strict
	 * manual mode the entered one; <code>null</code> in automatic mode or when there is none.
	 */
	private static IPath getObjDirectory(ITool tool) {
		IOption objDirectoryOption = ProjectCoreUtils.getObjDirectoryOption(tool);
		if (objDirectoryOption == null || DirectoryOptionApplicabilityCalculator.inAutomaticMode(tool)) {
			return null;
		}
		String directory;
		if (DirectoryOptionApplicabilityCalculator.inManualStrictMode(tool)) {
			// The option's own flag, with its build macros resolved as in the command line
			String value = (String) objDirectoryOption.getValue();
			directory = (value == null) ? null : CTIProjectCoreUtils.expandMacros(value, objDirectoryOption, tool);
		}
		else {
			CCSMakefileGenerator.MakefileGeneratorState state = CCSMakefileGenerator.state;
			List<String> flags = new LinkedList<String>();
			CompilerCommandLineGenerator.flags_appendObjDirectory(flags, tool, state == null ? null : (IFile) state.getCurrentResource(),
					state == null ? null : state.getCurrentResourceLocation(), state != null && state.isCurrentResourceGenerated(), false);
			if (flags.isEmpty()) {
				return null;
			}
			directory = flags.get(0).substring(objDirectoryOption.getCommand().length());
		}
		directory = CTIProjectCoreUtils.unquote(directory);
		return (directory == null || directory.trim().isEmpty()) ? null : Path.fromOSString(directory);
	}
}
