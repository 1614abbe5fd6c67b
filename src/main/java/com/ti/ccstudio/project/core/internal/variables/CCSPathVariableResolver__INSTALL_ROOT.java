/*
 * Serves the single name CCS_INSTALL_ROOT and resolves it to the canonical product directory from
 * PathManager, returned as a URI string. Other names, and any exception raised while resolving,
 * give null.
 */
package com.ti.ccstudio.project.core.internal.variables;

import com.ti.ccstudio.core.PathManager;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;

import org.eclipse.core.resources.IResource;

/**
 * Resolves the CCS_INSTALL_ROOT variable to the product directory.
 */
public class CCSPathVariableResolver__INSTALL_ROOT extends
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
		return new String[] {VAR__CCS_INSTALL_ROOT};
	}

	@Override
	protected String doGetValue (String name,
	                             IResource resourceInContext)
	{
		if (VAR__CCS_INSTALL_ROOT.equals(name))
		{
			try
			{
				// getCanonicalFile can throw IOException, and the catch below then makes the
				// method return null instead of a partial path.
				final File productAsFile = 
					PathManager.INSTANCE.getProductDir().toFile()
					.getCanonicalFile();
				
				// The absolute path of the canonical file is converted, so the URI carries no
				// relative segments.
				return CTIProjectCoreUtils.asURI(productAsFile.getAbsolutePath()).toString();
			}
			catch (Exception exc)
			{
				// The variable cannot be resolved; fall through to null.
			}
		}
		
		return null;
	}
}
