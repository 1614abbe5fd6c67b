/*
 * Serves the single name CCS_BASE_ROOT and resolves it to the canonical CCS base directory from
 * PathManager, returned as a URI string. Any other name, or any exception raised while resolving,
 * gives null.
 */
package com.ti.ccstudio.project.core.internal.variables;

import com.ti.ccstudio.core.PathManager;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;

import org.eclipse.core.resources.IResource;

/**
 * Resolves the CCS_BASE_ROOT variable to the CCS base directory.
 */
public class CCSPathVariableResolver__BASE_ROOT extends
		    BaseCCSPathVariableResolver
{
	// =========================================================================
	// Inherited Methods (Template Method)

	@Override
	protected boolean requiresAccessToProjectModel ()
	{
		return false;
	}
	
	@Override
	protected String[] doGetVariableNames (String name,
	                                       IResource resourceInContext)
	{
		return new String[] {VAR__CCS_BASE_ROOT};
	}
	
	@Override
	protected String doGetValue (String name,
	                             IResource resourceInContext)
	{
		// Any name other than CCS_BASE_ROOT skips the lookup and reaches the final null.
		if (VAR__CCS_BASE_ROOT.equals(name))
		{
			try
			{
				// Canonicalizing removes relative segments and links, and it can throw
				// IOException, which the catch turns into null.
				final File ccsBaseAsFile =
					PathManager.INSTANCE.getCCSBaseDir()
					.toFile()
					.getCanonicalFile();
				
				return CTIProjectCoreUtils.asURI(ccsBaseAsFile.getAbsolutePath()).toString();
			}
			catch (Exception exc)
			{
				// The variable cannot be resolved; fall through to null.
			}
		}
		
		return null;
	}
}
