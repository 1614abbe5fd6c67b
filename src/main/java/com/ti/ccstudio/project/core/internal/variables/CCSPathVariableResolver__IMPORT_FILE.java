/*
 * Lists the IMPORT_FILE_ names among the project's declared imports and resolves such a name
 * through SystemProjectSettings.findBoundVariableValue. Names and values come from different
 * sources, so a listed name can still resolve to null when no value, or more than one value, is
 * bound to it.
 */
package com.ti.ccstudio.project.core.internal.variables;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class CCSPathVariableResolver__IMPORT_FILE extends BaseCCSPathVariableResolver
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
		// A LinkedHashSet keeps the declared set's iteration order in the returned array.
		final Set<String> importFileVariables = new LinkedHashSet<String>();
		final Set<String> declaredImports =
			CCSProjectSettings.INSTANCE.getDeclaredImports(project);
		
		if (declaredImports != null)
		{
			for (final String declaredVariable : declaredImports)
			{
				// Declared entries without the IMPORT_FILE_ prefix are ignored, and a null set
				// gives an empty array.
				if (declaredVariable.startsWith(VAR__IMPORT_FILE))
					importFileVariables.add(declaredVariable);
			}
		}
		
		return importFileVariables.toArray(
			new String[importFileVariables.size()]);
	}

	/**
	 * @see com.ti.common.project.core.variables.APathVariableResolver#doGetValue(java.lang.String, org.eclipse.core.resources.IResource)
	 */
	@Override
	protected String doGetValue (String name,
	                             IResource resourceInContext)
	{
		// If variable is not an IMPORT_FILE_* variable, return null.
		if (!name.startsWith(VAR__IMPORT_FILE))
			return null;
		
		// Get the project.
		final IProject project = resourceInContext.getProject();
		
		// The full name, prefix included, is what gets looked up.
		final List<String> values = SystemProjectSettings.findBoundVariableValue(name, project);
		
		// Exactly one bound value is required; a list of two values, an empty list or a null list
		// all yield null.
		return (values != null && values.size() == 1) ? values.get(0) : null;
	}
}
