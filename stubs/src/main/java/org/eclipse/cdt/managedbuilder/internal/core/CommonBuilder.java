/* Stand-in for Eclipse CDT's CommonBuilder (not available here): the managed build (makefile) project builder. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.ErrorParserManager;
import org.eclipse.cdt.core.IMarkerGenerator;
import org.eclipse.cdt.core.ProblemMarkerInfo;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.make.core.IMakeBuilderInfo;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.core.ManagedBuilderCorePlugin;
import org.eclipse.cdt.managedbuilder.makegen.IManagedBuilderMakefileGenerator;
import org.eclipse.cdt.managedbuilder.makegen.IManagedBuilderMakefileGenerator2;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Builds the configurations of a managed project as CDT's generated-makefile builder does: the configurations
 * the configuration references are built first; then for each configuration the makefile generator of its builder
 * writes the makefiles into the configuration's build folder (all of them for a full build or without a resource
 * delta, else from the delta), make runs there on the build kind's target (incremental: all; full: clean, then
 * all; clean: clean), its output goes to the project's build console and through the error parsers into problem
 * markers, and the project is refreshed.
 */
public class CommonBuilder extends IncrementalProjectBuilder implements IMarkerGenerator {
	/** Id of the managed build (makefile) project builder. */
	public static final String BUILDER_ID = ManagedBuilderCorePlugin.PLUGIN_ID + ".genmakebuilder"; //$NON-NLS-1$

	/** Type of the problem markers of builds (CDT's ICModelMarker.C_MODEL_PROBLEM_MARKER). */
	public static final String PROBLEM_MARKER = CCorePlugin.PLUGIN_ID + ".problem"; //$NON-NLS-1$

	private static final String TARGET_ALL = "all"; //$NON-NLS-1$
	private static final String TARGET_CLEAN = "clean"; //$NON-NLS-1$

	/** The project whose console and markers the running build writes to. */
	private IProject currentProject;

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		IConfiguration[] cfgs = getConfigurations(project, args);
		if (cfgs.length == 0)
			return null;
		String target = args != null ? args.get(IMakeBuilderInfo.BUILD_TARGET_INCREMENTAL) : null;
		Set<String> built = new LinkedHashSet<>();
		if (target == null) {
			for (IConfiguration cfg : cfgs)
				buildReferencedConfigurations(cfg, kind, built, monitor);
		}
		IConsole console = startConsole(project);
		for (IConfiguration cfg : cfgs) {
			if (monitor != null && monitor.isCanceled())
				break;
			built.add(key(cfg));
			buildConfiguration(cfg, kind, target, kind == FULL_BUILD ? null : getDelta(project), console, monitor);
		}
		return project.getReferencedProjects();
	}

	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		IConsole console = startConsole(project);
		for (IConfiguration cfg : getConfigurations(project, null))
			buildConfiguration(cfg, CLEAN_BUILD, null, null, console, monitor);
	}

	/** The configurations named by the arguments, else the one of the build configuration, else the active one. */
	private IConfiguration[] getConfigurations(IProject project, Map<String, String> args) {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		if (info == null || info.getManagedProject() == null)
			return new IConfiguration[0];
		List<IConfiguration> cfgs = new ArrayList<>();
		String ids = args != null ? args.get(ManagedBuildManager.BUILD_ARG_CONFIGURATION_IDS) : null;
		if (ids != null) {
			for (String id : ids.split("\\|")) { //$NON-NLS-1$
				IConfiguration cfg = info.getManagedProject().getConfiguration(id);
				if (cfg != null)
					cfgs.add(cfg);
			}
			return cfgs.toArray(new IConfiguration[0]);
		}
		IConfiguration cfg = info.getManagedProject().getConfiguration(getBuildConfig().getName());
		if (cfg == null)
			cfg = info.getDefaultConfiguration();
		return cfg == null ? new IConfiguration[0] : new IConfiguration[] { cfg };
	}

	private static String key(IConfiguration cfg) {
		return cfg.getOwner().getProject().getName() + '/' + cfg.getId();
	}

	/** Builds the configurations the configuration references (depth first, each once), as CDT does. */
	private void buildReferencedConfigurations(IConfiguration cfg, int kind, Set<String> built,
			IProgressMonitor monitor) throws CoreException {
		IProject project = cfg.getOwner().getProject();
		ICProjectDescription pd = CoreModel.getDefault().getProjectDescription(project, false);
		ICConfigurationDescription cd = pd == null ? null : pd.getConfigurationById(cfg.getId());
		if (cd == null)
			return;
		for (Map.Entry<String, String> e : cd.getReferenceInfo().entrySet()) {
			IProject referenced = ResourcesPlugin.getWorkspace().getRoot().getProject(e.getKey());
			IManagedBuildInfo info = referenced.isAccessible() ? ManagedBuildManager.getBuildInfo(referenced) : null;
			if (info == null || info.getManagedProject() == null)
				continue;
			IConfiguration referencedCfg = e.getValue() == null || e.getValue().isEmpty() ? info.getDefaultConfiguration()
					: info.getManagedProject().getConfiguration(e.getValue());
			if (referencedCfg == null || !built.add(key(referencedCfg)))
				continue;
			buildReferencedConfigurations(referencedCfg, kind, built, monitor);
			// a referenced configuration has no delta of this build: its makefiles are generated afresh
			buildConfiguration(referencedCfg, kind == CLEAN_BUILD ? CLEAN_BUILD : kind, null, null,
					startConsole(referenced), monitor);
		}
	}

	protected static IConsole startConsole(IProject project) {
		IConsole console = CCorePlugin.getDefault().getBuildConsole();
		console.start(project);
		return console;
	}

	/**
	 * Builds one configuration.
	 *
	 * @param target the make target asked for by the build's arguments, or null for the build kind's
	 * @param delta the changes since the last build, or null to generate all makefiles
	 */
	private void buildConfiguration(IConfiguration cfg, int kind, String target, IResourceDelta delta, IConsole console,
			IProgressMonitor monitor) throws CoreException {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		IProject project = cfg.getOwner().getProject();
		currentProject = project;
		long start = System.currentTimeMillis();
		try (ConsoleOutputStream info = console.getInfoStream()) {
			print(info, (kind == CLEAN_BUILD ? "**** Clean-only build of configuration " : "**** Build of configuration ") //$NON-NLS-1$ //$NON-NLS-2$
					+ cfg.getName() + " for project " + project.getName() + " ****"); //$NON-NLS-1$ //$NON-NLS-2$
			project.deleteMarkers(PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);

			IBuilder builder = cfg.getBuilder();
			IManagedBuilderMakefileGenerator generator = ManagedBuildManager.getBuildfileGenerator(cfg);
			if (generator == null) {
				reportBuildError(project, info, "No makefile generator is defined for configuration " + cfg.getName()); //$NON-NLS-1$
				return;
			}
			if (generator instanceof IManagedBuilderMakefileGenerator2)
				((IManagedBuilderMakefileGenerator2) generator).initialize(kind, cfg, builder, monitor);
			else
				generator.initialize(project, ManagedBuildManager.getBuildInfo(project), monitor);
			IPath buildDir = project.getLocation().append(generator.getBuildWorkingDir());
			boolean hasMakefile = buildDir.append(generator.getMakefileName()).toFile().exists();

			// Generate the makefiles (a clean build only needs them when there are none yet)
			boolean settingsChanged = cfg.needsFullRebuild();
			boolean rebuild = kind == FULL_BUILD || delta == null || settingsChanged;
			// as CDT does: changed settings make a full build, clean first
			boolean cleanFirst = kind != CLEAN_BUILD && settingsChanged;
			if (kind != CLEAN_BUILD || !hasMakefile) {
				MultiStatus status = rebuild ? generator.regenerateMakefiles() : generator.generateMakefiles(delta);
				if (status != null && status.getSeverity() == IStatus.ERROR) {
					for (IStatus child : status.getChildren().length > 0 ? status.getChildren() : new IStatus[] { status }) {
						if (child.getSeverity() == IStatus.ERROR)
							reportBuildError(project, info, child.getMessage());
					}
					print(info, "Build Failed. Makefile generation failed."); //$NON-NLS-1$
					return;
				}
				if (status != null && hasCode(status, 1)) { // GnuMakefileGenerator.NO_SOURCE_FOLDERS
					print(info, "Nothing to build for project " + project.getName()); //$NON-NLS-1$
					return;
				}
				if (kind != CLEAN_BUILD)
					cfg.setRebuildState(false);
			}
			if (!buildDir.append(generator.getMakefileName()).toFile().exists()) {
				print(info, "Nothing to build for project " + project.getName()); //$NON-NLS-1$
				return;
			}

			// Run make on the build kind's targets
			List<String> targets = new ArrayList<>();
			if (target != null)
				targets.add(target);
			else if (kind == CLEAN_BUILD)
				targets.add(TARGET_CLEAN);
			else if (kind == FULL_BUILD || cleanFirst)
				targets.addAll(Arrays.asList(TARGET_CLEAN, TARGET_ALL));
			else
				targets.add(TARGET_ALL);
			String make = builder != null ? builder.getCommand() : null;
			String arguments = builder != null ? builder.getArguments() : null;
			List<List<String>> commands = new ArrayList<>();
			for (String t : targets)
				commands.add(makeCommand(make == null || make.isBlank() ? "make" : make, arguments, t)); //$NON-NLS-1$
			runMake(project, commands, buildDir, null,
					ManagedBuildManager.getEnvironmentVariableProvider().getVariables(cfg, true), console, info, start, monitor);

			// Post-process the dependency files of what the build wrote
			if (kind != CLEAN_BUILD && target == null) {
				if (rebuild)
					generator.regenerateDependencies(false);
				else
					generator.generateDependencies();
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		} catch (IOException x) {
			throw new CoreException(new Status(IStatus.ERROR, ManagedBuilderCorePlugin.PLUGIN_ID,
					x.getMessage(), x));
		}
	}

	private static boolean hasCode(IStatus status, int code) {
		if (status.getCode() == code && status.getSeverity() == IStatus.INFO)
			return true;
		for (IStatus child : status.getChildren()) {
			if (hasCode(child, code))
				return true;
		}
		return false;
	}

	/** The command line of make: the command, then the words of the arguments and of the targets. */
	protected static List<String> makeCommand(String make, String arguments, String targets) {
		List<String> command = new ArrayList<>();
		command.add(make.trim());
		for (String words : new String[] { arguments, targets }) {
			if (words != null && !words.isBlank())
				command.addAll(Arrays.asList(words.trim().split("\\s+"))); //$NON-NLS-1$
		}
		return command;
	}

	/**
	 * Runs the make commands one after another in the folder until one fails: their output goes to the console and
	 * through the error parsers (null: all contributed ones) into problem markers, and a failure that no error parser
	 * reported becomes an error marker of the project. Then the project is refreshed (as CDT's external build runner
	 * does) and the result printed on the info stream.
	 *
	 * @param environment variables to set for make, or null
	 * @param start when the build started ({@link System#currentTimeMillis()})
	 */
	protected void runMake(IProject project, List<List<String>> commands, IPath dir, String[] errorParsers,
			IEnvironmentVariable[] environment, IConsole console, OutputStream info, long start, IProgressMonitor monitor)
			throws CoreException, IOException {
		ErrorParserManager epm = new ErrorParserManager(project, dir.toFile().toURI(), this, errorParsers);
		int exitCode = 0;
		for (List<String> command : commands) {
			exitCode = runCommand(project, command, dir, environment, console, epm, monitor);
			if (exitCode != 0)
				break;
		}
		epm.close();
		if (exitCode != 0 && !epm.hasErrors())
			reportBuildError(project, null, "make exited with code " + exitCode); //$NON-NLS-1$
		project.refreshLocal(IResource.DEPTH_INFINITE, null);

		int errors = epm.getErrorCount() + (exitCode != 0 && !epm.hasErrors() ? 1 : 0);
		print(info, (exitCode == 0 && errors == 0 ? "Build Finished. " : "Build Failed. ") + errors + " errors, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ epm.getWarningCount() + " warnings. (took " + (System.currentTimeMillis() - start) + "ms)"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Runs the command in the folder; its output goes to the console and the error parsers. */
	private int runCommand(IProject project, List<String> command, IPath dir, IEnvironmentVariable[] variables,
			IConsole console, ErrorParserManager epm, IProgressMonitor monitor) throws CoreException, IOException {
		try (ConsoleOutputStream out = console.getOutputStream()) {
			print(out, String.join(" ", command)); //$NON-NLS-1$
			ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
			Map<String, String> env = pb.environment();
			if (variables != null) {
				for (IEnvironmentVariable variable : variables) {
					if (variable.getValue() != null)
						env.put(variable.getName(), variable.getValue());
				}
			}
			Process process;
			try {
				process = pb.start();
			} catch (IOException x) {
				reportBuildError(project, null, "Cannot run " + command.get(0) + ": " + x.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				return -1;
			}
			process.getOutputStream().close();
			try (InputStream in = process.getInputStream()) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					epm.write(buffer, 0, n);
					if (monitor.isCanceled()) {
						process.destroy();
						break;
					}
				}
			}
			out.flush();
			try {
				return process.waitFor();
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
				process.destroy();
				return -1;
			}
		}
	}

	protected static void print(OutputStream stream, String line) throws IOException {
		stream.write((line + '\n').getBytes());
		stream.flush();
	}

	/** Adds an error marker of the build to the project and, when given, prints it on the console. */
	private void reportBuildError(IProject project, OutputStream console, String message) throws IOException {
		if (console != null)
			print(console, message);
		IProject previous = currentProject;
		currentProject = project;
		addMarker(new ProblemMarkerInfo(project, -1, message, SEVERITY_ERROR_BUILD, null, null));
		currentProject = previous;
	}

	@Override
	public void addMarker(IResource file, int lineNumber, String errorDesc, int severity, String errorVar) {
		addMarker(new ProblemMarkerInfo(file, lineNumber, errorDesc, severity, errorVar, null));
	}

	/** Creates a problem marker on the file (or the project being built when there is none). */
	@Override
	public void addMarker(ProblemMarkerInfo problemMarkerInfo) {
		IResource resource = problemMarkerInfo.file != null ? problemMarkerInfo.file : currentProject;
		if (resource == null || !resource.exists())
			return;
		try {
			IMarker marker = resource.createMarker(PROBLEM_MARKER);
			marker.setAttribute(IMarker.MESSAGE, problemMarkerInfo.description);
			marker.setAttribute(IMarker.SEVERITY, toMarkerSeverity(problemMarkerInfo.severity));
			if (problemMarkerInfo.lineNumber > 0)
				marker.setAttribute(IMarker.LINE_NUMBER, problemMarkerInfo.lineNumber);
			if (problemMarkerInfo.variableName != null)
				marker.setAttribute("variable", problemMarkerInfo.variableName); //$NON-NLS-1$
		} catch (CoreException x) {
			// the marker is lost; the console still shows the problem
		}
	}

	private static int toMarkerSeverity(int severity) {
		switch (severity) {
		case SEVERITY_INFO:
			return IMarker.SEVERITY_INFO;
		case SEVERITY_WARNING:
			return IMarker.SEVERITY_WARNING;
		default:
			return IMarker.SEVERITY_ERROR;
		}
	}
}
