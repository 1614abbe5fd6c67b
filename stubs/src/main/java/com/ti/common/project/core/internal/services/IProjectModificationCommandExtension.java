/* Stand-in for the platform plug-in's IProjectModificationCommandExtension (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.services;

import com.ti.common.project.core.services.IServiceCallback;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Adds product-specific steps to a project modification command. */
public interface IProjectModificationCommandExtension {

	boolean validate(IProjectModificationCommand cmd, IServiceCallback callback);

	/** @return extra initializer arguments, or null */
	Map<String, Object> getInitializerData(IProjectModificationCommand cmd);

	/** @return a resolver for template file locations, or null */
	AProjectService.IResolver getFileDataResolver(IProjectModificationCommand cmd);

	void modifyProject(IProjectModificationCommand cmd, IServiceCallback callback, IProgressMonitor monitor)
			throws CoreException;
}
