/*
 * Serves TI_PRODUCTS_DIR together with every path variable known to the resource explorer
 * breadcrumb reader. A name resolves to its breadcrumb location when that location is a non-empty
 * directory. Otherwise, a name starting with TI_PRODUCTS_DIR falls back to a per-OS default
 * folder, which getProductsDirPath computes and getProductsDirURI converts. Both static helpers
 * are public and return null when no default can be formed.
 */
package com.ti.ccstudio.project.core.internal.variables;

import com.ti.common.project.core.internal.resexplorer.ResourceExplorerBreadcrumbFileReader;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class CCSPathVariableResolver__TI_PRODUCTS_DIR extends BaseCCSPathVariableResolver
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
		final Set<String> names = new LinkedHashSet<String>();
		
		// Added first so it leads the array; if the breadcrumb map also has this key, the set
		// keeps one copy.
		names.add("TI_PRODUCTS_DIR");
		names.addAll(ResourceExplorerBreadcrumbFileReader.INSTANCE.getPathVariablesToLocations().keySet());
		
		return names.toArray(new String[names.size()]);
	}

	/**
	 * @see com.ti.common.project.core.variables.APathVariableResolver#doGetValue(java.lang.String, org.eclipse.core.resources.IResource)
	 */
	@Override
	protected String doGetValue (String name,
	                             IResource resourceInContext)
	{
		// Use the location known to the resource explorer breadcrumb reader if
		// it is a non-empty directory.
		final IPath path = 
			(IPath) ResourceExplorerBreadcrumbFileReader.INSTANCE.getPathVariablesToLocations().get(name);
		
		// A missing or empty directory at the mapped location is passed over in favour of the
		// default.
		if (path != null && 
		    path.toFile().isDirectory() && 
		    path.toFile().list().length > 0)
		{
			return CTIProjectCoreUtils.asURI(path).toString();
		}
		
		// Otherwise fall back to the default products directory.
		if (name.startsWith("TI_PRODUCTS_DIR"))
		{
			final URI tiProductsDirURI = getProductsDirURI();
			
			if (tiProductsDirURI != null)
				return tiProductsDirURI.toString();
		}
		
		return null;
	}

	public static IPath getProductsDirPath ()
	{
		try
		{
			// Windows uses SystemDrive plus TI and Linux uses HOME plus ti; any other OS reaches
			// the final null.
			if ("win32".equals(Platform.getOS()))
			{
				String systemDriveEnvVar = System.getenv("SystemDrive");
				
				if (systemDriveEnvVar != null)
				{
					// A separator is appended so that a bare drive such as C: becomes the root C:\
					// and passes the absolute check. C:\TI is then canonicalized.
					if (!systemDriveEnvVar.endsWith(System.getProperty("file.separator"))) 
						systemDriveEnvVar = systemDriveEnvVar.concat(System.getProperty("file.separator"));
					
					final IPath systemDriveDirPath =
						Path.fromOSString(systemDriveEnvVar);
					
					if (!systemDriveDirPath.isEmpty() &&
					    systemDriveDirPath.isAbsolute())
					{
						return Path.fromOSString(
							systemDriveDirPath.append("TI")
								.toFile().getCanonicalPath());
					}
				}
			}
			else if ("linux".equals(Platform.getOS()))
			{
				String homeEnvVar = System.getenv("HOME");
				
				// Without HOME there is no default; on Windows, an unset SystemDrive also ends at
				// null.
				if (homeEnvVar == null)
					return null;
				
				if (!homeEnvVar.endsWith(System.getProperty("file.separator"))) 
					homeEnvVar = homeEnvVar.concat(System.getProperty("file.separator"));
				
				final IPath homeDirPath = Path.fromOSString(homeEnvVar);
				
				if (!homeDirPath.isEmpty() &&
				    homeDirPath.isAbsolute())
				{
					return Path.fromOSString(
						homeDirPath.append("ti")
								.toFile().getCanonicalPath());
				}
			}
		}
		catch (final IOException e)
		{
		}
		
		// Reached on other systems, when an environment value is unusable, or after an IOException
		// from getCanonicalPath.
		return null;
	}
	
	/**
	 * Converts the default path to a URI and passes null through when there is no default.
	 */
	public static URI getProductsDirURI ()
	{
		final IPath productsDirPath = getProductsDirPath();
		
		if (productsDirPath != null)
			return CTIProjectCoreUtils.asURI(productsDirPath);
		
		return null;
	}
}
