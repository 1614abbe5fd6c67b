/*
 * Works out the OptiShare tool's output file from its output file option: it removes the quotes,
 * expands macros and converts the value to a path. getOutputNames returns that path as the only
 * output. getOutputSSOBinaryFileLocation also makes a relative result absolute under the project
 * location and configuration name, and returns Path.EMPTY when the option, its value, the
 * configuration or the project location is missing.
 */
package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class OptiShareOutputNameProvider implements IManagedOutputNameProvider {

	@Override
	public IPath[] getOutputNames(ITool tool, IPath[] primaryInputNames) {
		IOption optOutputFile = ProjectCoreUtils.getOutputFileOption(tool);
		String outputFile = (String) optOutputFile.getValue();
		
		// A relative path is returned as is here, not resolved against the build folder.
		return new IPath[]{Path.fromOSString(
				CTIProjectCoreUtils.expandMacros(
						CTIProjectCoreUtils.unquote(outputFile), 
						optOutputFile, 
						tool
				)
		)};
	}
	
	public static IPath getOutputSSOBinaryFileLocation(ITool optiShareTool) {
		IOption optOutputFile = ProjectCoreUtils.getOutputFileOption(optiShareTool);
		// Missing data gives Path.EMPTY instead of null, so callers can test with isEmpty.
		if (optOutputFile == null) return Path.EMPTY;
		String outputFile = (String) optOutputFile.getValue();
		if (outputFile == null) return Path.EMPTY;
		IPath artifactPath = Path.fromOSString(
				CTIProjectCoreUtils.expandMacros(
						CTIProjectCoreUtils.unquote(outputFile), 
						optOutputFile, 
						optiShareTool
				)
		);
		
		if (!artifactPath.isAbsolute()) {
			IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(optiShareTool);
			if (configuration == null) return Path.EMPTY;
			IPath projectLocation = configuration.getOwner().getProject().getLocation();
			if (projectLocation == null) return Path.EMPTY;
			// A relative "app.out" in configuration "Debug" of a project at /ws/proj becomes
			// /ws/proj/Debug/app.out.
			artifactPath = projectLocation.append(configuration.getName()).append(artifactPath);
		}
		
		return artifactPath;
	}
}
