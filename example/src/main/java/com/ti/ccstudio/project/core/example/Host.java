package com.ti.ccstudio.project.core.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.HashMap;
import java.util.Map;

import com.ti.ccstudio.devicemodel.ACPUProperties.SlaveProjectDirective;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.ccstudio.project.core.internal.legacy.PJTFileParser;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.core.services.ProjectModifier.CCSProjectModificationCommand;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import com.ti.ccstudio.project.core.services.ProjectImporter;
import com.ti.ccstudio.project.core.services.ProjectImporter.LegacyProjectImportCommand;
import com.ti.ccstudio.project.core.services.ProjectImporter.ProjectImportCommand;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.ccstudio.project.core.services.ProjectBuilder.BuildType;
import com.ti.ccstudio.project.core.services.ProjectBuilder.ProjectBuildCommand;
import com.ti.ccstudio.project.core.services.ProjectBuilder.WorkspaceBuildCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.internal.headless.HeadlessInitialization;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.services.CommonServiceCallback;

import org.apache.felix.atomos.Atomos;
import org.eclipse.cdt.internal.core.BuildConsole;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Plays the host IDE's part, and no more: boots Equinox through Apache Felix Atomos with every bundle of the
 * class path (the Eclipse platform, the stand-ins of stubs/ and this plug-in), starts all but the UI ones, and
 * then runs what the command line asks of the plug-in through the host's headless initialisation.
 * <p>
 * Usage: {@code Host <workspace folder> [headless options] [create ... | import ... | modify ... | build ...]}: one
 * command a run.
 */
public class Host {

	/** One framework per JVM: the platform keeps static state. */
	private static Framework framework;

	/**
	 * Boots the framework once, with its workspace (instance area) in the given folder and its install area in the
	 * eclipse folder of the install root ({@code ccs.installRoot}), and starts every bundle but fragments and the UI
	 * ones.
	 */
	public static synchronized Framework boot(File workspace) throws BundleException {
		if (framework != null) {
			return framework;
		}
		Map<String, String> props = new HashMap<>();
		props.put(Constants.FRAMEWORK_STORAGE, new File(workspace, ".metadata/.osgi").getAbsolutePath());
		props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		props.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
		// as in the IDE's install, the platform's install area (${eclipse_home}) is the eclipse folder of the install root
		String installRoot = System.getProperty("ccs.installRoot");
		if (installRoot != null) {
			props.put("osgi.install.area", new File(installRoot, "eclipse").getAbsoluteFile().toURI().toString());
		}
		// Atomos would start the class path's bundles itself, in id order; they are started below instead
		props.put("atomos.content.start", "false");
		framework = Atomos.newAtomos().newFramework(props);
		framework.start();
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		// Lazy activation does not happen on a shared class path, so each bundle starts after the bundles that it
		// is wired to; Declarative Services first, as the platform's content types come from it.
		Set<Bundle> seen = new HashSet<>();
		for (Bundle b : framework.getBundleContext().getBundles()) {
			if ("org.apache.felix.scr".equals(b.getSymbolicName())) {
				start(b, seen);
			}
		}
		for (Bundle b : framework.getBundleContext().getBundles()) {
			start(b, seen);
		}
		return framework;
	}

	private static void start(Bundle b, Set<Bundle> seen) {
		if (!seen.add(b) || b.getHeaders().get(Constants.FRAGMENT_HOST) != null || isUIBundle(b.getSymbolicName())) {
			return;
		}
		BundleWiring wiring = b.adapt(BundleWiring.class);
		if (wiring != null) {
			for (BundleWire wire : wiring.getRequiredWires(null)) {
				start(wire.getProvider().getBundle(), seen);
			}
		}
		try {
			b.start();
		} catch (BundleException x) {
			// e.g. org.apache.commons.jxpath, which imports javax.servlet: nothing here needs it
			System.err.println("not started: " + b.getSymbolicName() + ": " + x.getMessage());
		}
	}

	private static boolean isUIBundle(String name) {
		return name == null || name.startsWith("org.eclipse.ui") || name.startsWith("org.eclipse.e4")
				|| name.startsWith("org.eclipse.jface") || name.startsWith("org.eclipse.swt")
				|| name.equals("org.apache.commons.jxpath");
	}

	/**
	 * Runs the host's headless initialisation with the given command-line arguments, as the host does when it starts
	 * without a workbench: the participants that the registry names are called with them.
	 *
	 * @return the result code of the participants
	 */
	public static int runHeadless(String... args) throws CoreException {
		return HeadlessInitialization.run(args);
	}

	/**
	 * Imports the project in the folder (or the project spec, import spec or legacy .pjt file) into the workspace with
	 * the projects it references, and prints the imported projects, then any errors and warnings.
	 *
	 * @return false when an error was reported
	 */
	public static boolean importProjects(File location) throws CoreException {
		CommonServiceCallback callback = new CommonServiceCallback();
		IPath path = new Path(location.getAbsolutePath());
		if (PJTFileParser.FILE_EXTENSION.equalsIgnoreCase(path.getFileExtension())) {
			IProject project = ProjectImporter.INSTANCE.importLegacyProject(new LegacyProjectImportCommand(path), callback);
			if (project != null) {
				callback.handleNewProject(project, path.toString());
			}
		} else {
			ProjectImportCommand cmd = new ProjectImportCommand(path);
			cmd.autoImportReferencedProjects = true;
			ProjectImporter.INSTANCE.importProject(cmd, callback);
		}
		for (IProject project : callback.getNewProjects().keySet()) {
			System.out.println("imported " + project.getName() + " " + project.getLocation());
		}
		callback.getErrors().forEach(e -> System.out.println("error: " + e));
		callback.getWarnings().forEach(w -> System.out.println("warning: " + w));
		return !callback.hasErrors();
	}

	/**
	 * Builds the named projects (the workspace when none is named) through the plug-in's project builder, then
	 * prints the build console of every project that was built, the errors of the build and its verdict.
	 *
	 * @param args {@code [-full|-clean] [-config <configuration>] [<project> ...]}
	 * @return true when the build succeeded: no error was reported and no built project has an error marker
	 */
	public static boolean build(String... args) {
		BuildType type = BuildType.INCREMENTAL;
		String configuration = null;
		List<String> names = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if ("-full".equals(args[i])) {
				type = BuildType.FULL;
			} else if ("-clean".equals(args[i])) {
				type = BuildType.CLEAN;
			} else if ("-config".equals(args[i]) && i + 1 < args.length) {
				configuration = args[++i];
			} else {
				names.add(args[i]);
			}
		}
		CommonServiceCallback callback = new CommonServiceCallback();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		Set<IProject> projects = new LinkedHashSet<>();
		for (String name : names) {
			if (root.getProject(name).exists()) {
				projects.add(root.getProject(name));
			} else {
				callback.handleError("No project " + name, 0);
			}
		}
		long start = System.nanoTime();
		boolean aborted = false;
		if (!callback.hasErrors()) {
			ProjectBuildCommand cmd = names.isEmpty() ? new WorkspaceBuildCommand() : new ProjectBuildCommand(projects);
			cmd.buildType = type;
			cmd.configurationName = configuration;
			try {
				if (cmd instanceof WorkspaceBuildCommand) {
					ProjectBuilder.INSTANCE.buildWorkspace((WorkspaceBuildCommand) cmd, callback);
				} else {
					ProjectBuilder.INSTANCE.buildProjects(cmd, callback);
				}
			} catch (CoreException x) {
				callback.handleError(x.getMessage(), 0);
				aborted = true;
			}
		}
		boolean failed = callback.hasErrors();
		List<IProject> built = new ArrayList<>();
		for (IProject project : root.getProjects()) {
			if (BuildConsole.getStartTime(project) >= start) {
				built.add(project);
			}
		}
		built.sort((a, b) -> Long.compare(BuildConsole.getStartTime(a), BuildConsole.getStartTime(b)));
		for (IProject project : built) {
			System.out.println("**** build console of " + project.getName());
			BuildConsole.getLines(project).forEach(System.out::println);
			for (IMarker marker : ProjectCoreUtils.findProblemMarkers(project, IMarker.SEVERITY_ERROR)) {
				System.out.println("error: " + marker.getResource().getFullPath()
						+ (marker.getAttribute(IMarker.LINE_NUMBER, -1) > 0 ? ":" + marker.getAttribute(IMarker.LINE_NUMBER, -1) : "")
						+ ": " + marker.getAttribute(IMarker.MESSAGE, ""));
				failed = true;
			}
		}
		callback.getErrors().forEach(e -> System.out.println("error: " + e));
		callback.getWarnings().forEach(w -> System.out.println("warning: " + w));
		System.out.println(aborted ? ProjectCoreMessages.buildRunner_verdict_buildAborted
				: failed ? "Build failed" : "Build succeeded");
		return !failed;
	}

	/**
	 * Creates a project for the device with the compiler of that version (from the template, when one is named)
	 * through the plug-in's project creator, with the slave projects that the device asks for (see
	 * {@link #createWithSlaveProjects}), then prints each project's configurations with the option values set on their
	 * tools, then any errors and warnings.
	 *
	 * @return false when no project was created or an error was reported
	 */
	public static boolean create(String name, String deviceId, String toolVersion, String templateId)
			throws CoreException {
		CommonServiceCallback callback = new CommonServiceCallback();
		CCSProjectCreationCommand cmd = new CCSProjectCreationCommand(name, Device.getInstance(deviceId));
		cmd.deviceId = deviceId;
		cmd.toolVersion = Version.parse(toolVersion);
		cmd.templateId = templateId;
		List<IProject> projects = createWithSlaveProjects(cmd, callback);
		for (IProject project : projects) {
			System.out.println("created " + project.getName() + " " + project.getLocation());
			for (IConfiguration c : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()) {
				System.out.println("configuration " + c.getName());
				for (ITool t : c.getTools()) {
					for (IOption o : t.getOptions()) {
						if (o.getOptionHolder() == t) {
							System.out.println("  " + t.getName() + ": " + o.getName() + " = " + o.getValue());
						}
					}
				}
			}
		}
		callback.getErrors().forEach(e -> System.out.println("error: " + e));
		callback.getWarnings().forEach(w -> System.out.println("warning: " + w));
		return !projects.isEmpty() && !callback.hasErrors();
	}

	/**
	 * Creates the project of the command as the host's new-project wizard does on a device with several cores: the
	 * slave projects that the device's CPU properties turn on by default are asked for on the command (so that the
	 * plug-in applies their overrides to the command's project), the command's project is created, then one project
	 * for each slave core, for the device of that core in the same device description, named as the command's
	 * project with the directive's suffix.
	 *
	 * @return the created projects, the command's first; empty when it was not created
	 */
	public static List<IProject> createWithSlaveProjects(CCSProjectCreationCommand cmd, CommonServiceCallback callback)
			throws CoreException {
		List<CCSProjectCreationCommand> slaves = new ArrayList<>();
		if (cmd.device instanceof RealDevice && ((RealDevice) cmd.device).hasHeterogeneousCPUs()
				&& ((RealDevice) cmd.device).getTarget() != null) {
			ProjectAttributes context = cmd.getProjectAttributes(new CommonServiceCallback());
			for (SlaveProjectDirective directive : cmd.device.getSlaveProjectsDirective(context)) {
				RealDevice slaveDevice = ((RealDevice) cmd.device).getTarget().findDeviceByCoreId(directive.slaveCpuId);
				if (directive.onByDefault && slaveDevice != null) {
					cmd.createSlaveProject(directive);
					String suffix = directive.projectNameSuffix != null ? directive.projectNameSuffix : "_" + directive.slaveCpuId;
					slaves.add(new CCSProjectCreationCommand(cmd.getName() + suffix, slaveDevice));
				}
			}
		}
		List<IProject> projects = new ArrayList<>();
		IProject project = ProjectCreator.INSTANCE.createCCSProject(cmd, callback);
		if (project == null) {
			return projects;
		}
		projects.add(project);
		for (CCSProjectCreationCommand slave : slaves) {
			IProject slaveProject = ProjectCreator.INSTANCE.createCCSProject(slave, callback);
			if (slaveProject != null) {
				projects.add(slaveProject);
			}
		}
		return projects;
	}

	/**
	 * Changes the device of the project and sets the compiler options given as a command line in all its configurations
	 * through the plug-in's project modifier, with the settings given as {@code outputType=<id>} or as
	 * {@code <field>=true|false} for the command's Boolean fields (e.g. {@code enableHexTool=false}), then prints what
	 * the modifier reported.
	 *
	 * @return false when the project is no CCS project or an error was reported
	 */
	public static boolean modify(String name, String deviceId, String compilerOptions, String... settings) throws Exception {
		CommonServiceCallback callback = new CommonServiceCallback();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		CCSProjectModificationCommand cmd = (CCSProjectModificationCommand) ProjectModifier.INSTANCE.createCommand(project);
		if (cmd == null) {
			System.out.println("error: " + name + " is no CCS project");
			return false;
		}
		cmd.deviceId = deviceId;
		cmd.device = Device.getInstance(deviceId);
		cmd.setCompilerBuildOptions(compilerOptions);
		for (String setting : settings) {
			String[] nameAndValue = setting.split("=", 2);
			if (nameAndValue[0].equals("outputType")) {
				cmd.setOutputType(OutputType.fromString(nameAndValue[1]).createReference());
			} else {
				cmd.getClass().getField(nameAndValue[0]).set(cmd, Boolean.valueOf(nameAndValue[1]));
			}
		}
		ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback);
		System.out.println("modified " + project.getName());
		callback.getErrors().forEach(e -> System.out.println("error: " + e));
		callback.getWarnings().forEach(w -> System.out.println("warning: " + w));
		callback.getInfos().forEach(i -> System.out.println("info: " + i));
		return !callback.hasErrors();
	}

	private static final List<String> COMMANDS = Arrays.asList("create", "import", "modify", "build");

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: Host <workspace folder> [headless options, e.g. -ccs.toolDiscoveryPath <paths>]"
					+ " [create <name> <deviceId> <toolVersion> [template] | import <folder> | modify <project> <deviceId>"
					+ " <compiler options> [outputType=<id>] [<Boolean field>=true|false ...] | build [-full|-clean] [-config <name>] [<project> ...]]");
			System.exit(2);
		}
		Framework fw = boot(new File(args[0]));
		int command = 1;
		while (command < args.length && !COMMANDS.contains(args[command])) {
			command++;
		}
		int rc = runHeadless(Arrays.copyOfRange(args, 1, command));
		// as in the IDE, whose workbench opens once the workspace's projects are loaded (their builders set up)
		Job.getJobManager().join(ProjectStateMonitor.FAMILY, null);
		String[] rest = Arrays.copyOfRange(args, Math.min(command + 1, args.length), args.length);
		boolean ok = true;
		try {
			if (command == args.length) {
				for (Bundle b : fw.getBundleContext().getBundles()) {
					if (b.getSymbolicName() != null && b.getSymbolicName().startsWith("com.ti.")) {
						System.out.println(b.getSymbolicName() + " " + stateName(b.getState()));
					}
				}
			} else if ("create".equals(args[command])) {
				ok = rest.length >= 3 && create(rest[0], rest[1], rest[2], rest.length > 3 ? rest[3] : null);
			} else if ("import".equals(args[command])) {
				ok = rest.length >= 1 && importProjects(new File(rest[0]));
			} else if ("modify".equals(args[command])) {
				ok = rest.length >= 3 && modify(rest[0], rest[1], rest[2], Arrays.copyOfRange(rest, 3, rest.length));
			} else {
				// as a headless build does: only the build asked for runs, no auto-build of what its refresh finds
				IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
				description.setAutoBuilding(false);
				ResourcesPlugin.getWorkspace().setDescription(description);
				ok = build(rest);
			}
		} catch (Exception x) { // as the IDE reports a command that fails, and goes on to exit
			x.printStackTrace();
			ok = false;
		}
		// as the IDE does when it exits: a full save, so that the next run's builds are incremental
		ResourcesPlugin.getWorkspace().save(true, null);
		fw.stop();
		fw.waitForStop(10000);
		System.exit(ok ? rc : 1);
	}

	private static String stateName(int state) {
		return state == Bundle.ACTIVE ? "ACTIVE" : state == Bundle.RESOLVED ? "RESOLVED" : String.valueOf(state);
	}
}
