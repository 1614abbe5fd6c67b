package com.ti.ccstudio.project.core.internal.build;

import com.ti.common.core.ICommonTypes;

import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Names the object files that a compiler tool writes.
 */
public class CompilerOutputNameProvider {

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
}
