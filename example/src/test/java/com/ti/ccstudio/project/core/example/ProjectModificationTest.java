/*
 * Changes existing projects through ProjectModifier and checks the result in every configuration
 * and, in several tests, in a real build run by Host.build. Each test makes a project with create
 * or Fixture.create and asks ProjectModifier.INSTANCE.createCommand for a command for that
 * project. It sets only the fields to change and hands the command to modify, which fails the test
 * on any error and returns the callback so warnings can be read. setUp installs a second, older
 * compiler once, so toolVersion can be switched to it. The build tests read the project's build
 * console lines to see the command lines actually run.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.core.services.ProjectModifier.CCSProjectModificationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.cdt.internal.core.BuildConsole;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Modifies projects made by the plug-in's project creator through its project modifier, as a host does.
 */
public class ProjectModificationTest {

	/** A second, older compiler, installed by {@link #setUp()}. */
	private static final String OLDER_TOOL_VERSION = "18.0.2.LTS";

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.setUp();
		// The older compiler must be installed before any test sets cmd.toolVersion to
		// OLDER_TOOL_VERSION.
		Fixture.addTools(OLDER_TOOL_VERSION);
	}

	/**
	 * Creates a project from Fixture's default command, adding a linker command file only when one
	 * is given; any creation error fails the test at once.
	 */
	private static IProject create(String name, IPath linkerCommandFile) throws Exception {
		CCSProjectCreationCommand cmd = Fixture.command(name);
		if (linkerCommandFile != null) {
			cmd.setLinkerCommandFile(linkerCommandFile, true);
		}
		CommonServiceCallback callback = new CommonServiceCallback();
		IProject project = ProjectCreator.INSTANCE.createCCSProject(cmd, callback);
		assertEquals(Collections.emptyList(), callback.getErrors());
		return project;
	}

	/**
	 * Every modification must finish with no errors, while warnings stay in the returned callback
	 * for the caller to check.
	 */
	private static CommonServiceCallback modify(CCSProjectModificationCommand cmd) throws Exception {
		CommonServiceCallback callback = new CommonServiceCallback();
		ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback);
		assertEquals(Collections.emptyList(), callback.getErrors());
		return callback;
	}

	private static IConfiguration[] configurations(IProject project) {
		return CTIProjectCoreUtils.getManagedProject(project).getConfigurations();
	}

	@Test
	public void deviceToolVersionAndCompilerOptionsChangeInEveryConfiguration() throws Exception {
		IProject project = create("modify1", null);

		// Device, tool version and compiler options all change through this single command.
		CCSProjectModificationCommand cmd = (CCSProjectModificationCommand) ProjectModifier.INSTANCE.createCommand(project);
		cmd.device = Device.getInstance(Fixture.DEVICE_X);
		cmd.toolVersion = Version.parse(OLDER_TOOL_VERSION);
		// --no_such_option is unknown to every tool, so it must give one warning per
		// configuration, while --opt_level=2 and --define=FOO still take effect.
		cmd.setCompilerBuildOptions("--opt_level=2 --no_such_option --define=FOO");
		CommonServiceCallback callback = modify(cmd);

		// The project keeps exactly two configurations, and each of them must receive every
		// change.
		assertEquals(2, configurations(project).length);
		for (IConfiguration c : configurations(project)) {
			assertEquals(Fixture.DEVICE_X, ProjectCoreUtils.getDeviceId(c));
			assertEquals(Version.parse(OLDER_TOOL_VERSION), ProjectCoreUtils.getCodegenVersion(c));
			ITool compiler = CTIProjectCoreUtils.getCompilerTool(c.getToolChain());
			// --opt_level=2 is stored as an enumerated value whose id ends in .OPT_LEVEL.2.
			assertTrue(CTIProjectCoreUtils.getOptionByTag(compiler, "OPT_LEVEL").getStringValue().endsWith(".OPT_LEVEL.2"));
			// The defines become exactly FOO.
			assertEquals(Arrays.asList("FOO"), Fixture.defines(compiler));
			// what the project had before is carried over to the changed tool chain
			assertTrue(Arrays.asList(CTIProjectCoreUtils.getOptionByTag(compiler, "DIAG_WARNING").getBasicStringListValue())
					.contains("225"));
			// the option no tool knows is reported, the rest of the line applied
			assertTrue(callback.getWarnings().toString(), callback.getWarnings().contains(
					NLS.bind(ProjectCoreMessages.projectModifier_msg_unrecognizedOptionSetting, c.getName(), "--no_such_option")));
		}
	}

	@Test
	public void aListOptionNamedTwiceOnOneLineKeepsBothValuesInOrderAndTheNextBuildCompilesWithThem() throws Exception {
		// A first build runs before the change, so the later build follows a change of settings on
		// a project that has already been built.
		IProject project = Fixture.create(Fixture.command("modifyTwice"), "main.c", "int main;\n");
		assertTrue(Host.build(project.getName()));

		CCSProjectModificationCommand cmd = (CCSProjectModificationCommand) ProjectModifier.INSTANCE.createCommand(project);
		// --define appears twice on one line, and both values must be kept in order rather than
		// the second replacing the first.
		cmd.setCompilerBuildOptions("--define=BOARD_NAME=B1 --define=PINS=P1");
		modify(cmd);

		for (IConfiguration c : configurations(project)) {
			assertEquals(Arrays.asList("BOARD_NAME=B1", "PINS=P1"),
					Fixture.defines(CTIProjectCoreUtils.getCompilerTool(c.getToolChain())));
		}
		// changed settings make the next build a full one, as in CDT
		assertTrue(Host.build(project.getName()));
		// The compile line for main.c must carry both defines in the order given, which shows
		// main.c was compiled again with the new settings.
		assertTrue(BuildConsole.getLines(project).toString(), BuildConsole.getLines(project).stream()
				.anyMatch(l -> l.contains("--define=BOARD_NAME=B1 --define=PINS=P1") && l.contains("main.c")));
	}

	@Test
	public void optionsForAFileGoOnlyToThatFileInTheNamedConfiguration() throws Exception {
		IProject project = create("modify2", null);
		Fixture.write(project.getFile("main.c"), "int main(void) { return 0; }\n");

		CCSProjectModificationCommand cmd = (CCSProjectModificationCommand) ProjectModifier.INSTANCE.createCommand(project);
		// The options go only to the single file main.c, given relative to the project, and only
		// in the configuration named Debug.
		cmd.setCompilerBuildOptions("--define=ONLY_MAIN", false, Collections.<IPath> singleton(new Path("main.c")), null,
				Collections.singleton("Debug"));
		modify(cmd);

		for (IConfiguration c : configurations(project)) {
			// No configuration's project-level compiler tool receives ONLY_MAIN.
			assertFalse(Fixture.defines(CTIProjectCoreUtils.getCompilerTool(c.getToolChain())).contains("ONLY_MAIN"));
			// Passing true asks CDT for resource info at exactly main.c's path, so info inherited
			// from a folder does not count.
			Object info = c.getResourceInfo(new Path("main.c"), true);
			// In Debug, main.c gets its own file info whose first tool carries ONLY_MAIN; Release
			// gets no file info for it.
			if ("Debug".equals(c.getName())) {
				assertTrue(info instanceof IFileInfo);
				assertTrue(Fixture.defines(((IFileInfo) info).getToolsToInvoke()[0]).contains("ONLY_MAIN"));
			} else {
				assertFalse(info instanceof IFileInfo);
			}
		}
	}

	@Test
	public void aNewLinkerCommandFileReplacesTheOldOne() throws Exception {
		File dir = Files.createTempDirectory("cmd").toFile();
		File oldFile = new File(dir, "old.cmd");
		File newFile = new File(dir, "new.cmd");
		Fixture.write(oldFile, "/* old */\n");
		Fixture.write(newFile, "/* new */\n");
		// The project starts with old.cmd as its linker command file.
		IProject project = create("modify3", new Path(oldFile.getPath()));

		CCSProjectModificationCommand cmd = (CCSProjectModificationCommand) ProjectModifier.INSTANCE.createCommand(project);
		cmd.setLinkerCommandFile(new Path(newFile.getPath()), true);
		modify(cmd);

		// new.cmd is added to the project and named by every configuration; old.cmd is excluded
		// from the build, so only new.cmd reaches the linker.
		assertTrue(project.getFile("new.cmd").exists());
		for (IConfiguration c : configurations(project)) {
			assertEquals(new Path("new.cmd"), ProjectCoreUtils.getLinkerCommandFile(c));
			assertFalse(CTIProjectCoreUtils.isExcludedFromBuild(project.getFile("new.cmd"), c));
			assertTrue(CTIProjectCoreUtils.isExcludedFromBuild(project.getFile("old.cmd"), c));
		}
	}

	@Test
	public void aNewOutputTypeGivesItsToolTheOutputFileOfANewProject() throws Exception {
		IProject project = Fixture.create(Fixture.command("modify4"), "lib.c", "int lib;\n");
		// a default that the user took out stays out of the compiler, which both output types have
		CTIProjectCoreUtils.setBuildOption(Fixture.compiler(project),
				CTIProjectCoreUtils.getOptionByTag(Fixture.compiler(project), "DIAG_WARNING"), new String[0]);
		// Switching to a static library; the emptied DIAG_WARNING list must survive the switch.
		CCSProjectModificationCommand cmd = (CCSProjectModificationCommand) ProjectModifier.INSTANCE.createCommand(project);
		cmd.setOutputType(OutputType.STATIC_LIBRARY.createReference());
		modify(cmd);

		assertTrue(Host.build(project.getName()));
		assertTrue(BuildConsole.getLines(project).toString(),
				BuildConsole.getLines(project).stream().anyMatch(l -> l.trim().endsWith("ar430\" r modify4.lib ./lib.obj")));
		assertTrue(Fixture.output(project, "modify4.lib").isFile());
		// DIAG_WARNING is still empty, so the change did not put the cleared default back.
		assertEquals(0, CTIProjectCoreUtils.getOptionByTag(Fixture.compiler(project), "DIAG_WARNING").getBasicStringListValue().length);

		// Switching back to an executable must produce modify4.out.
		cmd = (CCSProjectModificationCommand) ProjectModifier.INSTANCE.createCommand(project);
		cmd.setOutputType(OutputType.EXECUTABLE.createReference());
		modify(cmd);
		assertTrue(Host.build(project.getName()));
		assertTrue(Fixture.output(project, "modify4.out").isFile());
	}

	@Test
	public void disablingTheHexToolTakesItsStepOutOfTheBuild() throws Exception {
		CCSProjectCreationCommand create = Fixture.command("modify5");
		// enableHexTool is a Boolean, set here to TRUE so the first build writes modify5.hex.
		create.enableHexTool = Boolean.TRUE;
		IProject project = Fixture.create(create, "main.c", "int main;\n");
		assertTrue(Host.build(project.getName()));
		assertTrue(Fixture.output(project, "modify5.hex").isFile());

		CCSProjectModificationCommand cmd = (CCSProjectModificationCommand) ProjectModifier.INSTANCE.createCommand(project);
		cmd.enableHexTool = Boolean.FALSE;
		modify(cmd);
		// A clean build first removes the hex file left by the earlier build, so its absence
		// afterwards shows the hex step no longer runs.
		assertTrue(Host.build("-clean", project.getName()));
		assertTrue(Host.build(project.getName()));
		assertTrue(Fixture.output(project, "modify5.out").isFile());
		assertFalse(Fixture.output(project, "modify5.hex").exists());
	}
}
