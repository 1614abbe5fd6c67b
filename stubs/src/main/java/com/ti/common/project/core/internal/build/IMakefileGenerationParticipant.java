/* Stand-in for the platform plug-in's IMakefileGenerationParticipant (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.build;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;

/** Contributes targets and generated files to the makefiles of a configuration. */
public interface IMakefileGenerationParticipant {

	String[] getAdditionalPrebuildTargets(IConfiguration configuration);

	IPath getGeneratedCompilerOptionsFilePath(IConfiguration configuration);

	IPath getGeneratedLinkerCommandFilePath(IConfiguration configuration);
}
