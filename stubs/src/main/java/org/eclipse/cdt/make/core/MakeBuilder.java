/* Stand-in for Eclipse CDT's MakeBuilder (not available here): the project builder of standard make projects. */
package org.eclipse.cdt.make.core;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.managedbuilder.internal.core.CommonBuilder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Builds a standard make project from the make settings kept as arguments of its build command (see
 * {@link IMakeBuilderInfo}): the build command runs with the build arguments and the build kind's targets
 * (incremental: the incremental target, all by default; full: the clean target, then the incremental one; clean: the
 * clean target, clean by default) in the build location (a workspace path unless absolute, variables resolved), with
 * the builder's error parsers, as the managed build runs make (see {@link CommonBuilder}).
 */
public class MakeBuilder extends CommonBuilder {
	public static final String BUILDER_ID = MakeCorePlugin.PLUGIN_ID + ".makeBuilder"; //$NON-NLS-1$

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		String targets = args.getOrDefault(IMakeBuilderInfo.BUILD_TARGET_INCREMENTAL, "all"); //$NON-NLS-1$
		if (kind == FULL_BUILD)
			targets = args.getOrDefault(IMakeBuilderInfo.BUILD_TARGET_CLEAN, "clean") + ' ' + targets; //$NON-NLS-1$
		invokeMake(kind, args, targets, monitor);
		return null;
	}

	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		Map<String, String> args = getCommand().getArguments();
		invokeMake(CLEAN_BUILD, args, args.getOrDefault(IMakeBuilderInfo.BUILD_TARGET_CLEAN, "clean"), monitor); //$NON-NLS-1$
	}

	private void invokeMake(int kind, Map<String, String> args, String targets, IProgressMonitor monitor)
			throws CoreException {
		IProject project = getProject();
		long start = System.currentTimeMillis();
		IStringVariableManager variables = VariablesPlugin.getDefault().getStringVariableManager();
		String make = variables.performStringSubstitution(args.getOrDefault(IMakeBuilderInfo.BUILD_COMMAND, "make"), false); //$NON-NLS-1$
		IPath location = new Path(variables.performStringSubstitution(args.getOrDefault(IMakeBuilderInfo.BUILD_LOCATION, ""), false)); //$NON-NLS-1$
		IResource folder = location.isAbsolute() ? null : project.getWorkspace().getRoot().findMember(location);
		IPath dir = folder != null ? folder.getLocation() : location.isAbsolute() ? location : project.getLocation();
		String errorParsers = args.get(ErrorParserManager.PREF_ERROR_PARSER);

		IConsole console = startConsole(project);
		try (ConsoleOutputStream info = console.getInfoStream()) {
			print(info, (kind == CLEAN_BUILD ? "**** Clean-only build of project " : "**** Build of project ") //$NON-NLS-1$ //$NON-NLS-2$
					+ project.getName() + " ****"); //$NON-NLS-1$
			project.deleteMarkers(PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
			runMake(project, Collections.singletonList(makeCommand(make, args.get(IMakeBuilderInfo.BUILD_ARGUMENTS), targets)),
					dir, errorParsers == null ? null : errorParsers.split(";"), null, console, info, start, monitor); //$NON-NLS-1$
		} catch (IOException x) {
			throw new CoreException(new Status(IStatus.ERROR, MakeCorePlugin.PLUGIN_ID, x.getMessage(), x));
		}
	}
}
