package com.ti.ccstudio.project.core.internal.variables;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Resolves the EXTERNAL_BUILD_ARTIFACT variable for resources in the build
 * directory when the build artifact lies outside the project.
 */
public class CCSPathVariableResolver__EXTERNAL_BUILD_ARTIFACT extends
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
		return true;
	}

	/**
	 * @see com.ti.common.project.core.variables.APathVariableResolver#doGetVariableNames(java.lang.String, org.eclipse.core.resources.IResource)
	 */
	@Override
	protected String[] doGetVariableNames (String name,
	                                       IResource resourceInContext)
	{
		final IProject project = resourceInContext.getProject();
		final IPath buildDirectory = CTIProjectCoreUtils.getBuildDirectory(project);
		
		// Only resources whose location (project location plus project-relative path) lies under
		// the build directory see the variable. For example, with the project at /p and the build
		// directory at /p/Debug, /p/Debug/a.out qualifies and /p/src/a.c does not.
		if (buildDirectory != null &&
		    buildDirectory.isPrefixOf(
		    project.getLocation().append(resourceInContext.getProjectRelativePath()))) 
		{
			final IPath buildArtifactPath =
				CTIProjectCoreUtils.getBuildArtifactLocation(project);
			
			// Without an artifact location there is nothing to resolve.
			if (buildArtifactPath == null || buildArtifactPath.isEmpty())
				return NO_NAMES;
			
			// If the build artifact is actually in the project there IS no such
			// variable.
			if (project.getLocation().isPrefixOf(buildArtifactPath))
				return NO_NAMES;
			
			// This class serves only EXTERNAL_BUILD_ARTIFACT variables.
			return new String[] {VAR__EXTERNAL_BUILD_ARTIFACT};
		}
		
		return NO_NAMES;
	}

	/**
	 * @see com.ti.common.project.core.variables.APathVariableResolver#doGetValue(java.lang.String, org.eclipse.core.resources.IResource)
	 */
	@Override
	protected String doGetValue (String name,
	                             IResource resourceInContext)
	{
		// Get the project.
		final IProject project = resourceInContext.getProject();
		
		if (VAR__EXTERNAL_BUILD_ARTIFACT.equals(name))
		{
			try
			{
				// These checks repeat doGetVariableNames, so a value is returned only for a name
				// that would be listed for this resource.
				final IPath buildDirectory = CTIProjectCoreUtils.getBuildDirectory(project);
				
				if (buildDirectory == null ||
				    !buildDirectory.isPrefixOf(project.getLocation().append(
						    resourceInContext.getProjectRelativePath()))) 
				{
					return null;
				}
				
				final IPath buildArtifactPath =
					CTIProjectCoreUtils.getBuildArtifactLocation(project);

				if (buildArtifactPath == null || buildArtifactPath.isEmpty())
					return null;
				
				// If the build artifact is actually in the project there IS no
				// such variable.
				if (project.getLocation().isPrefixOf(buildArtifactPath))
					return null;
				
				// Canonicalizing can throw IOException, which the catch below turns into null.
				final File buildArtifactAsFile =
					buildArtifactPath.toFile().getCanonicalFile();
				
				return CTIProjectCoreUtils.asURI(buildArtifactAsFile.getAbsolutePath()).toString();
			}
			catch (Exception exc)
			{
				// The variable cannot be resolved; fall through to null.
			}
		}
		
		return null;
	}
}
