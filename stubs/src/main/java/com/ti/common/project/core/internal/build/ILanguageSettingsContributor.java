/* Stand-in for the platform plug-in's ILanguageSettingsContributor (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.build;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/** Adds include paths and symbols to the language settings of a project. */
public interface ILanguageSettingsContributor {

	/** @return whether the contributed paths changed since the state was last stored */
	boolean collectIncludePaths(IProject project, List<String> includePaths);

	/** @return whether the contributed symbols changed since the state was last stored */
	boolean collectSymbols(IProject project, Map<String, String> symbols);

	void storeState(IProject project);
}
