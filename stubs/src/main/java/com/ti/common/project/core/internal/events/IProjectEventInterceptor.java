/* Stand-in for the platform plug-in's IProjectEventInterceptor (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.events;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** Listener that is called before the regular project state events, while an operation is being set up. */
public interface IProjectEventInterceptor {

	void onProjectMetadataPreParsed(IProject project, String projectTypeId, Set<String> toolChainIds)
			throws CoreException;

	/** @return ids of build definitions generated for the project being imported */
	Set<String> onProjectImportIntercepted(IProject project) throws CoreException;

	void onProjectBuildIntercepted(List<IBuildConfiguration> configurations, Set<IProject> affectedProjects,
			int buildKind) throws CoreException;
}
