/* Stand-in for Eclipse CDT's make BuildInfoFactory (not available here): make settings stored as build command arguments. */
package org.eclipse.cdt.make.internal.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.make.core.IMakeBuilderInfo;
import org.eclipse.cdt.make.core.MakeProjectNature;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;

/**
 * Keeps make settings as arguments of the project's build command for the builder ID, adding that
 * command when constructed if it is absent; each setter writes the project description straight
 * away, and a null value removes the argument.
 */
public class BuildInfo implements IMakeBuilderInfo {
	private final IProject fProject;
	private final String fBuilderID;

	public BuildInfo(IProject project, String builderID) throws CoreException {
		fProject = project;
		fBuilderID = builderID;
		MakeProjectNature.addToBuildSpec(project, builderID, null);
	}

	@Override
	public void setBuildAttribute(String name, String value) throws CoreException {
		IProjectDescription description = fProject.getDescription();
		ICommand[] commands = description.getBuildSpec();
		for (ICommand command : commands) {
			if (fBuilderID.equals(command.getBuilderName())) {
				Map<String, String> args = new HashMap<>(command.getArguments());
				if (value == null)
					args.remove(name);
				else
					args.put(name, value);
				command.setArguments(args);
			}
		}
		description.setBuildSpec(commands);
		fProject.setDescription(description, null);
	}

	@Override
	public void setUseDefaultBuildCmd(boolean on) throws CoreException {
		setBuildAttribute(USE_DEFAULT_BUILD_CMD, Boolean.toString(on));
	}

	@Override
	public void setErrorParsers(String[] parsers) throws CoreException {
		setBuildAttribute(ErrorParserManager.PREF_ERROR_PARSER, parsers == null ? null : String.join(";", parsers)); //$NON-NLS-1$
	}
}
