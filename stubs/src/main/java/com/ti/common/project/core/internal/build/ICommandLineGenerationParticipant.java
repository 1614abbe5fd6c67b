/* Stand-in for the platform plug-in's ICommandLineGenerationParticipant (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.build;

import org.eclipse.cdt.managedbuilder.core.ITool;

/** Edits the flags and inputs of generated tool commands. A null result leaves them unchanged. */
public interface ICommandLineGenerationParticipant {

	String[] processFlags(String[] flags, ITool tool);

	String[] processInputResources(String[] inputResources, ITool tool);
}
