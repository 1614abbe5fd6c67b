/*
 * Builds real projects and reads back the validation markers they leave, comparing them as sorted
 * "severity: message" strings from the markers helper. The compiler-version tests change the
 * requested version, the device or the policy, then save and rebuild. The reference test points a
 * dependency at an absent project. The system-project tests write the system file by hand. They
 * then check the build order, the per-project output folders and the build start order recorded by
 * BuildConsole. They also check the OptiShare shared binary, switched on and off through a project
 * modification command.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.build.ProjectValidator;
import com.ti.ccstudio.project.core.internal.build.ProjectValidator.RuleBasedValidationPolicy;
import com.ti.ccstudio.project.core.internal.build.SystemProjectValidator;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.ccstudio.project.core.services.ProjectBuilder.ProjectBuildCommand;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.core.services.ProjectModifier.CCSProjectModificationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.internal.core.BuildConsole;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.osgi.util.NLS;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Builds projects through the plug-in's project builder and checks what its project validation marks before the
 * build: the compiler version under the project's policy, references, and the system file of a system project; and
 * how a system project is built: its steps around its projects, and its OptiShare build.
 */
public class ProjectValidationTest {

	/**
	 * The marker type searched by the markers helper; subtypes are included, so markers of derived
	 * types count too.
	 */
	private static final String MARKER = "com.ti.common.project.core.problemmarker";

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.setUp();
	}

	/**
	 * System projects are created empty. Any other output type gets a main.c declaring a variable
	 * named after the project, which gives the build one source to compile; for example, valid1
	 * gets "int valid1;".
	 */
	private static IProject createProject(String name, OutputType outputType) throws Exception {
		CCSProjectCreationCommand cmd = Fixture.command(name);
		cmd.outputType = outputType.createReference();
		return outputType == OutputType.SYSTEM ? Fixture.create(cmd) : Fixture.create(cmd, "main.c", "int " + name + ";\n");
	}

	/** @return "severity: message" of each validation marker on the resource and its members */
	private static List<String> markers(IResource resource) throws Exception {
		List<String> result = new ArrayList<>();
		// DEPTH_INFINITE collects markers on the resource and on everything beneath it, such as a
		// project's source files.
		for (IMarker m : resource.findMarkers(MARKER, true, IResource.DEPTH_INFINITE)) {
			// A missing severity shows as -1 and a missing message as empty text; an error reads
			// "2: ..." because IMarker.SEVERITY_ERROR is 2.
			result.add(m.getAttribute(IMarker.SEVERITY, -1) + ": " + m.getAttribute(IMarker.MESSAGE, ""));
		}
		// Sorted, so the comparison does not depend on the order in which findMarkers returns the
		// markers.
		Collections.sort(result);
		return result;
	}

	@Test
	public void compilerVersionIsCheckedUnderThePolicyReadBackAfterReopening() throws Exception {
		IProject project = createProject("valid1", OutputType.EXECUTABLE);
		assertTrue(Host.build(project.getName()));
		assertEquals("[]", markers(project).toString());

		// the project asks for 18.0.0.LTS; only the newer compiler of the same line is installed
		IConfiguration configuration = Fixture.active(project);
		new CCSConfigurationSettings(configuration).setCodegenToolVersion(Version.parse("18.0.0.LTS"));
		CTIProjectCoreUtils.saveBuildInfo(project);
		// The policy is set after the save; the reopen below shows it is read back from the
		// project.
		ProjectValidator.setCompilerVersionValidationPolicy(RuleBasedValidationPolicy.STRICT, project);
		project.close(null);
		project.open(null);
		assertEquals(RuleBasedValidationPolicy.STRICT, ProjectValidator.getCompilerVersionValidationPolicy(project));

		// Looked up again after reopening instead of reusing the object from before the close.
		configuration = Fixture.active(project);
		Object isa = ProjectCoreUtils.getISAFamily(configuration);
		// Under STRICT, a missing exact version is an error and the build fails.
		assertFalse(Host.build(project.getName()));
		assertEquals("[" + IMarker.SEVERITY_ERROR + ": " + NLS.bind(
				ProjectCoreMessages.makefileGenerator_msg_requiredCompilerNotInstalled_withLink, "18.0.0.LTS", isa) + "]",
				markers(project).toString());

		// flexible: the installed compiler stands in, with a warning
		ProjectValidator.setCompilerVersionValidationPolicy(RuleBasedValidationPolicy.FLEXIBLE, project);
		// The same request under FLEXIBLE succeeds, with a warning naming the requested version,
		// the ISA family and the installed Fixture.TOOL_VERSION.
		assertTrue(Host.build(project.getName()));
		assertEquals("[" + IMarker.SEVERITY_WARNING + ": " + NLS.bind(
				ProjectCoreMessages.makefileGenerator_msg_versionNotInstalled_withLink, new Object[] { "18.0.0.LTS", isa,
						Fixture.TOOL_VERSION }) + "]", markers(project).toString());
	}

	@Test
	public void aDeviceThatTheInstalledCompilerDoesNotSupportIsMarked() throws Exception {
		// the project asks for 18.0.0.LTS: the installed compiler of the same line stands in, but not for this device
		IProject project = createProject("valid3", OutputType.EXECUTABLE);
		CCSConfigurationSettings settings = new CCSConfigurationSettings(Fixture.active(project));
		settings.setDeviceId(Fixture.OLD_DEVICE);
		settings.setCodegenToolVersion(Version.parse("18.0.0.LTS"));
		CTIProjectCoreUtils.saveBuildInfo(project);

		assertFalse(Host.build(project.getName()));
		assertEquals("[" + IMarker.SEVERITY_ERROR + ": Compiler version " + Fixture.TOOL_VERSION + " does not support the "
				+ "device of the project. Select another compiler version or device in the project properties.]",
				markers(project).toString());

		// a project that names no device is validated on: the stand-in compiler is only warned of
		settings.setDeviceId(null);
		CTIProjectCoreUtils.saveBuildInfo(project);
		assertTrue(Host.build(project.getName()));
		assertEquals("[" + IMarker.SEVERITY_WARNING + ": " + NLS.bind(
				ProjectCoreMessages.makefileGenerator_msg_versionNotInstalled_withLink, new Object[] { "18.0.0.LTS",
						ProjectCoreUtils.getISAFamily(Fixture.active(project)), Fixture.TOOL_VERSION }) + "]",
				markers(project).toString());
	}

	@Test
	public void referenceToAMissingProjectIsMarked() throws Exception {
		IProject project = createProject("valid2", OutputType.EXECUTABLE);
		// getProject only makes a handle; no project of this name exists, which is what the
		// validation reports.
		IProject missing = ResourcesPlugin.getWorkspace().getRoot().getProject("noSuchProject");
		// The dependency, set on this project's active configuration, follows the missing
		// project's active configuration.
		CTIProjectCoreUtils.setDependencies(Collections.singletonMap(missing,
				AConfigurationSettings.ConfigurationReference.ACTIVE), Fixture.active(project));

		assertFalse(Host.build(project.getName()));
		// The message names the missing project first and the referencing project second.
		assertEquals("[" + IMarker.SEVERITY_ERROR + ": " + NLS.bind(
				ProjectCoreMessages.makefileGenerator_msg_referencedProjectNotFound, missing.getName(), project.getName())
				+ "]", markers(project).toString());
	}

	@Test
	public void systemProjectBuildsItsProjectsInOrderAndReportsARecursiveReference() throws Exception {
		IProject lib = createProject("sysLib", OutputType.EXECUTABLE);
		IProject app = createProject("sysApp", OutputType.EXECUTABLE);
		IProject system = createProject("sys1", OutputType.SYSTEM);
		// The output type becomes the failure message if the project is not seen as a system
		// project.
		assertTrue(String.valueOf(CTIProjectCoreUtils.getOutputType(system)), ProjectCoreUtils.isSystemProject(system));
		IFile systemFile = system.getFile(SystemProjectSettings.SYSTEM_FILE_NAME);
		// sysApp gets the id app, references sysLib and binds SYS_BOUND to "first"; sysLib is
		// pinned to Release; core0 maps to app.
		Fixture.write(systemFile, "<system>\n"
				+ "  <project id=\"app\" name=\"sysApp\"><reference project=\"sysLib\"/>"
				+ "<bind variable=\"SYS_BOUND\" value=\"first\"/></project>\n"
				+ "  <project name=\"sysLib\" configuration=\"Release\"/>\n"
				+ "  <core id=\"core0\" project=\"app\"/>\n"
				+ "</system>\n");

		assertTrue(Host.build(system.getName()));
		SystemProjectValidator validator = SystemProjectSettings.retrieveSystemProjectValidator(system);
		// sysLib comes first although it is listed second, because app references it; app appears
		// by its id and sysLib by its name.
		assertEquals("[sysLib, app]", validator.getBuildOrder().toString());
		SystemProjectSettings settings = validator.systemProjectSettings;
		assertEquals("core0", settings.getMappingConfigurations().get(0).id);
		assertEquals(app, settings.getMappingConfigurations().get(0).findProjectConfiguration().project);
		// The Release setting in the system file decides where sysLib builds, while sysApp stays
		// in its active Debug configuration.
		assertTrue(lib.getLocation().append("Release/main.obj").toFile().isFile());
		assertTrue(app.getLocation().append("Debug/main.obj").toFile().isFile());

		// The new file makes sysLib reference sysApp, closing a cycle, and changes the bound value
		// to "second".
		Fixture.write(systemFile, "<system>\n"
				+ "  <project id=\"app\" name=\"sysApp\"><reference project=\"sysLib\"/>"
				+ "<bind variable=\"SYS_BOUND\" value=\"second\"/></project>\n"
				+ "  <project name=\"sysLib\"><reference project=\"sysApp\"/></project>\n"
				+ "</system>\n");
		// once the build is over, the bound variables are read from the system file again
		assertEquals("[second]", String.valueOf(SystemProjectSettings.findBoundVariableValue("SYS_BOUND", app)));
		// The cycle fails the build; the error sits on the system file itself and names the id app
		// and the project sysApp.
		assertFalse(Host.build(system.getName()));
		assertEquals("[" + IMarker.SEVERITY_ERROR + ": " + NLS.bind(
				ProjectCoreMessages.systemProjectSettings_msg_recursiveProjectReference, "app", app.getName()) + "]",
				markers(systemFile).toString());
	}

	@Test
	public void systemProjectRunsItsPreBuildStepsBeforeItsProjectsAndItsPostBuildStepsAfterThem() throws Exception {
		IProject lib = createProject("stepLib", OutputType.EXECUTABLE);
		IProject app = createProject("stepApp", OutputType.EXECUTABLE);
		IProject system = createProject("sys2", OutputType.SYSTEM);
		// The first pre-build step runs false and so fails; the other steps echo lines that the
		// console checks look for.
		Fixture.write(system.getFile(SystemProjectSettings.SYSTEM_FILE_NAME), "<system>\n"
				+ "  <project name=\"stepApp\"><reference project=\"stepLib\"/></project>\n"
				+ "  <project name=\"stepLib\"/>\n"
				+ "  <preBuildStep>false</preBuildStep>\n"
				+ "  <preBuildStep>echo pre-build line</preBuildStep>\n"
				+ "  <postBuildStep>echo post-build line</postBuildStep>\n"
				+ "</system>\n");

		// the system project's console as each workspace build starts: first the system project's, then its projects'
		List<List<String>> consoles = new ArrayList<>();
		// Snapshots the system project's console each time a build starts. Three starts are
		// expected: one for the system project and one for each of its two projects.
		CommonServiceCallback callback = new CommonServiceCallback() {
			@Override
			public void handleEvent(int event, Object data) {
				if (event == ProjectBuilder.EVENT__STARTING_BUILD) {
					consoles.add(BuildConsole.getLines(system));
				}
			}
		};
		// Built through ProjectBuilder with this callback rather than through Host, so the
		// build-start events can be observed.
		ProjectBuilder.INSTANCE.buildProjects(new ProjectBuildCommand(system), callback);
		assertEquals("[]", callback.getErrors().toString());
		assertEquals(3, consoles.size());
		// The first snapshot already holds the pre-build output, so the pre-build steps ran before
		// the first build start.
		assertTrue(consoles.get(0).toString(), consoles.get(0).contains("pre-build line"));
		assertTrue(BuildConsole.getLines(system).toString(), BuildConsole.getLines(system).contains("post-build line"));
		assertTrue(BuildConsole.getStartTime(lib) < BuildConsole.getStartTime(app));
		// The system project's start time comes after both of its projects', and stepLib starts
		// first because stepApp references it.
		assertTrue(BuildConsole.getStartTime(app) < BuildConsole.getStartTime(system));
		assertTrue(app.getLocation().append("Debug/main.obj").toFile().isFile());
		// the failing step is ignored
		assertEquals("[]", ProjectCoreUtils.findProblemMarkers(system, IMarker.SEVERITY_ERROR).toString());
	}

	@Test
	public void optiShareSystemProjectLinksItsProjectsAgainstOneSharedBinaryOnlyWhileTheToolIsEnabled() throws Exception {
		// All three projects use the TICLANG_2.2.0 tools, which are added to the fixture first.
		Fixture.addTools("TICLANG_2.2.0");
		List<IProject> projects = new ArrayList<>();
		for (String name : new String[] { "osLib", "osApp", "os1" }) {
			CCSProjectCreationCommand cmd = Fixture.command(name);
			cmd.toolVersion = Version.parse("TICLANG_2.2.0");
			cmd.outputType = (name.equals("os1") ? OutputType.SYSTEM : OutputType.EXECUTABLE).createReference();
			projects.add(name.equals("os1") ? Fixture.create(cmd) : Fixture.create(cmd, "main.c", "int " + name + ";\n"));
		}
		IProject lib = projects.get(0), app = projects.get(1), system = projects.get(2);
		Fixture.write(system.getFile(SystemProjectSettings.SYSTEM_FILE_NAME), "<system>\n"
				+ "  <project name=\"osApp\"><reference project=\"osLib\"/></project>\n"
				+ "  <project name=\"osLib\"/>\n"
				+ "</system>\n");
		enableOptiShare(system, true);

		assertTrue(Host.build(system.getName()));
		// the OptiShare tool took both projects' link information, then the shared binary was linked
		List<String> lines = BuildConsole.getLines(system);
		// Exactly one console line runs the OptiShare tool, and that line gets the link-info files
		// of both projects.
		assertEquals(lines.toString(), 1, lines.stream().filter(l -> l.contains("optishare430-clang")
				&& l.contains(Fixture.output(lib, "osLib_linkInfo.xml").getPath())
				&& l.contains(Fixture.output(app, "osApp_linkInfo.xml").getPath())).count());
		File sharedBinary = Fixture.output(system, "os1.out");
		assertTrue(lines.toString(), sharedBinary.isFile());
		// each project relinked against it
		for (IProject project : new IProject[] { lib, app }) {
			assertTrue(BuildConsole.getLines(project).toString(), BuildConsole.getLines(project).stream()
					.anyMatch(l -> l.contains("--import_sso=\"" + sharedBinary.getPath() + "\"")));
			assertTrue(Fixture.output(project, project.getName() + "_optishare.out").isFile());
		}

		// disabled: an ordinary system project
		enableOptiShare(system, false);
		// Deleting this file first means its absence after the rebuild shows the OptiShare relink
		// no longer ran.
		Fixture.output(app, "osApp_optishare.out").delete();
		assertTrue(Host.build("-full", system.getName()));
		assertTrue(Fixture.output(app, "osApp.out").isFile());
		assertFalse(Fixture.output(app, "osApp_optishare.out").isFile());
		assertFalse(BuildConsole.getLines(system).toString(), BuildConsole.getLines(system).stream()
				.anyMatch(l -> l.contains("optishare430-clang")));
	}

	private static void enableOptiShare(IProject system, boolean enable) throws Exception {
		// The modification service creates a command for the project, which is cast to the CCS
		// kind to reach the OptiShare flag.
		CCSProjectModificationCommand cmd = (CCSProjectModificationCommand) ProjectModifier.INSTANCE.createCommand(system);
		cmd.enableOptiShareTool = enable;
		CommonServiceCallback callback = new CommonServiceCallback();
		ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback);
		// Both the absence of errors and the read-back flag are checked, so a change that is
		// silently ignored fails the test.
		assertEquals("[]", callback.getErrors().toString());
		assertEquals(enable, ProjectCoreUtils.isOptiShareEnabledProject(system));
	}
}
