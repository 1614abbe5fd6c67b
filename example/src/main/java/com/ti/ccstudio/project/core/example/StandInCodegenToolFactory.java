/* Stand-in for the host's compiler plug-ins (not available here): a codegen tool factory whose build definition
   templates are this bundle's templates/ folder. */
package com.ti.ccstudio.project.core.example;

import com.ti.ccstudio.buildmodel.ACodegenToolFactory;
import com.ti.ccstudio.buildmodel.CodegenToolDefinition;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.buildmodel.CodegenToolType;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Answers no types, definitions or descriptors of its own, so that the plug-in's base classes serve every tool
 * chain; what it adds is the templates of the tool chains' build definitions.
 */
public class StandInCodegenToolFactory extends ACodegenToolFactory {

	@Override
	protected Bundle getHostBundle() {
		return FrameworkUtil.getBundle(getClass());
	}

	@Override
	public CodegenToolType createToolType(ISAFamily isaFamily, ToolChain toolChain) {
		return null;
	}

	@Override
	public CodegenToolDefinition createToolDefinition(Version definitionVersion, CodegenToolType type) {
		return null;
	}

	@Override
	public CodegenToolDescriptor createToolDescriptor(Version descriptorVersion, IPath location,
			CodegenToolDefinition definition) {
		return null;
	}
}
