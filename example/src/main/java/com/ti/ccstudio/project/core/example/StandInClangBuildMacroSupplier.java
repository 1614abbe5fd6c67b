/* Stand-in for the host's compiler plug-ins (not available here): the build macros of the TICLANG tool chain's
   executables and of the TICLANG and GNU compiler folders, on top of the plug-in's macros. */
package com.ti.ccstudio.project.core.example;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.build.CCSConfigurationBuildMacroSupplier;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;

/**
 * The plug-in's configuration macros and CG_TOOL_CLANG (the compiler, which also links) and CG_TOOL_OPTISHARE (the
 * OptiShare tool), which a system project's OptiShare build names: bin/&lt;tool name&gt; of the configuration's compiler
 * folder, named by the family's tool name pattern; CG_TOOL_INCLUDE_PATH (its include folder) and CG_TOOL_SEARCH_PATH
 * (its lib folder), which the plug-in puts into the include paths of TICLANG and GNU projects and the library search
 * path of TICLANG projects.
 */
public class StandInClangBuildMacroSupplier extends CCSConfigurationBuildMacroSupplier {

	public StandInClangBuildMacroSupplier() {
		registerResolver(new LazyResolver("CG_TOOL_CLANG", "CG_TOOL_OPTISHARE", "CG_TOOL_INCLUDE_PATH", "CG_TOOL_SEARCH_PATH") {
			@Override
			public IBuildMacro resolve(String macroName, IConfiguration configuration, Object provider) {
				ISAFamily family = ProjectCoreUtils.getISAFamily(configuration);
				Version version = family != null ? ProjectCoreUtils.getCodegenVersion(configuration) : null;
				CodegenToolDescriptor tool = version != null
						? CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(family, version) : null;
				if (tool == null) {
					return null;
				}
				if (macroName.equals("CG_TOOL_INCLUDE_PATH")) {
					return createDirMacro(macroName, tool.getLocation().append("include"));
				}
				if (macroName.equals("CG_TOOL_SEARCH_PATH")) {
					return createDirMacro(macroName, tool.getLocation().append("lib"));
				}
				String seed = macroName.equals("CG_TOOL_CLANG") ? "cl" : "optishare";
				return createFileMacro(macroName, tool.getLocation().append("bin").append(family.getBuildToolName(seed, version)));
			}
		});
	}
}
