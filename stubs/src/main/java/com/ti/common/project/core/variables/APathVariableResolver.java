/* Stand-in for the maker's platform APathVariableResolver (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.variables;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.variableresolvers.PathVariableResolver;

/**
 * Template for dynamic path variable resolvers. Subclasses name their variables and compute values;
 * this base answers <code>null</code> when there is no resource in context, or when a resolver that
 * needs the project model is asked about a project that is not open.
 */
public abstract class APathVariableResolver extends PathVariableResolver {

	/** The answer of a resolver that serves no variable for a resource. */
	protected static final String[] NO_NAMES = new String[0];

	/** @return <code>true</code> if resolving needs the project to be open (its settings readable) */
	protected abstract boolean requiresAccessToProjectModel();

	/** @return the names of the variables this resolver serves for the resource */
	protected abstract String[] doGetVariableNames(String name, IResource resourceInContext);

	/** @return the value (a URI string) of the variable for the resource, or <code>null</code> */
	protected abstract String doGetValue(String name, IResource resourceInContext);

	private boolean canResolve(IResource resource) {
		if (resource == null)
			return false;
		if (!requiresAccessToProjectModel())
			return true;
		IProject project = resource.getProject();
		return project != null && project.isOpen();
	}

	@Override
	public String[] getVariableNames(String variable, IResource resource) {
		return canResolve(resource) ? doGetVariableNames(variable, resource) : null;
	}

	@Override
	public String getValue(String variable, IResource resource) {
		return canResolve(resource) ? doGetValue(variable, resource) : null;
	}
}
