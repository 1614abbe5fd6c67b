/*
 * Exposes each EXPORT_FILE_ key in the project's defined exports map as a variable, and resolves
 * such a name by reading its path from the same map. The path is macro-expanded against the active
 * build configuration. It is then returned as a URI when absolute, as the location URI of a
 * matching project member when relative, or as the expanded text when no member matches. Both
 * methods fetch the map afresh from CCSProjectSettings, so they share no state.
 */
package com.ti.ccstudio.project.core.internal.variables;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CCSPathVariableResolver__EXPORT_FILE extends
                    BaseCCSPathVariableResolver
{
	// =========================================================================
	// Inherited Methods (Template Method)

	/**
	 * @see com.ti.common.project.core.variables.APathVariableResolver#requiresAccessToProjectModel()
	 */
	@Override
	protected boolean requiresAccessToProjectModel ()
	{
		return false;
	}

	/**
	 * @see com.ti.common.project.core.variables.APathVariableResolver#doGetVariableNames(java.lang.String, org.eclipse.core.resources.IResource)
	 */
	@Override
	protected String[] doGetVariableNames (String name,
	                                       IResource resourceInContext)
	{
		final IProject project = resourceInContext.getProject();
		// A LinkedHashSet keeps the names in the map's iteration order.
		final Set<String> exportFileVariables = new LinkedHashSet<String>();
		final Map<String, String> definedExports =
			CCSProjectSettings.INSTANCE.getDefinedExports(project);
		
		if (definedExports != null)
		{
			for (final String definedVariable : definedExports.keySet())
			{
				// Only prefixed keys count, so a key such as OTHER_VAR is skipped; a null map or
				// no matching keys give an empty array.
				if (definedVariable.startsWith(VAR__EXPORT_FILE))
					exportFileVariables.add(definedVariable);
			}
		}
		
		return exportFileVariables.toArray(
			new String[exportFileVariables.size()]);
	}

	/**
	 * @see com.ti.common.project.core.variables.APathVariableResolver#doGetValue(java.lang.String, org.eclipse.core.resources.IResource)
	 */
	@Override
	protected String doGetValue (String name,
	                             IResource resourceInContext)
	{
		// If variable is not an EXPORT_FILE_* variable, return null.
		if (!name.startsWith(VAR__EXPORT_FILE))
			return null;
		
		// Get the project.
		final IProject project = resourceInContext.getProject();
		
		final Map<String, String> definedExports =
			CCSProjectSettings.INSTANCE.getDefinedExports(project);
		
		if (definedExports != null)
		{
			String exportFilePath = definedExports.get(name);
			
			if (exportFilePath != null)
			{
				// Expansion comes before the absolute test, so a value that expands to an absolute
				// path takes the URI branch.
				exportFilePath = 
					CTIProjectCoreUtils.expandMacros(exportFilePath, 
					             ProjectCoreUtils.getActiveBuildConfiguration(project));
			
				final IPath resolvedPath = Path.fromOSString(exportFilePath);
				
				if (resolvedPath.isAbsolute())
					return CTIProjectCoreUtils.asURI(resolvedPath).toString();
				
				// A relative path is looked up against the project; with no matching member, the
				// expanded text itself is returned below.
				final IResource resolvedResource =
					project.findMember(exportFilePath);
				
				if (resolvedResource != null)
				{
					return resolvedResource.getLocationURI().toString();
				}

				return exportFilePath;
			}
		}
		
		return null;
	}

}
