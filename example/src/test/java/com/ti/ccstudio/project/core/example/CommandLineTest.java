/*
 * Creates projects with the same fixture, changes their settings through the project modifier or
 * by writing tool options directly, builds them with Host.build, and then reads the makefiles that
 * the build wrote to check the compile and link rules in them. The fixture is set up once for the
 * class. Each test names its own projects (cmdline1, cmdline2, cmdline3_TIC, cmdline3_GNU), so the
 * tests can share one workspace. Host.build returns true only when no error was reported and no
 * built project carries an error marker, so each assertTrue on it also checks that the build
 * passed.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.core.services.ProjectModifier.CCSProjectModificationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tool command lines and output names in the makefiles that the build of a created project writes.
 */
public class CommandLineTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// Runs once before every test in the class; Fixture.command and Fixture.create below
		// depend on it.
		Fixture.setUp();
	}

	@Test
	public void compileAndLinkRulesCarryTheProjectSettings() throws Exception {
		File dir = Files.createTempDirectory("cmdline").toFile();
		File linkerCommandFile = new File(dir, "lnk_msp430.cmd");
		Fixture.write(linkerCommandFile, "/* memory map */\n");
		// A folder whose name holds a space, so the test can check that the include path keeps its
		// quotes on the compile line.
		File spaced = new File(dir, "my includes");
		spaced.mkdirs();
		CCSProjectCreationCommand cmd = Fixture.command("cmdline1");
		// The makefile is later expected to name this file as "../lnk_msp430.cmd", a path relative
		// to the Debug build folder.
		cmd.setLinkerCommandFile(new Path(linkerCommandFile.getPath()), true);
		cmd.setRuntimeSupportLibrary(new Path(Fixture.RTS_LIBRARIES[0]), true);
		cmd.setCompilerBuildOptions("--define=FOO --include_path=\"" + spaced.getPath() + "\"");
		// The arguments after the command are pairs of path and content. skip.c holds an #error,
		// so the build below can only pass if that file is left out of the build.
		IProject project = Fixture.create(cmd, "src/main.c", "int main;\n", "src/other.c", "int other;\n", "src/skip.c",
				"#error not built\n");
		IConfiguration debug = Fixture.active(project);
		CCSProjectModificationCommand modify = (CCSProjectModificationCommand) ProjectModifier.INSTANCE.createCommand(project);
		// This option is meant for src/main.c alone; the rules checked below must show it on
		// main.obj and not on other.obj.
		modify.setCompilerBuildOptions("--define=ONLY_MAIN", false, Collections.<IPath> singleton(new Path("src/main.c")), null,
				null);
		CommonServiceCallback callback = new CommonServiceCallback();
		ProjectModifier.INSTANCE.modifyCCSProject(modify, callback);
		// Comparing with an empty list puts any reported errors into the failure message.
		assertEquals(Collections.emptyList(), callback.getErrors());
		// Excludes the file in the Debug configuration only. After this, subdir.mk must not
		// mention "skip" at all.
		CTIProjectCoreUtils.excludeFromBuild(project.getFile("src/skip.c"), debug, true);

		assertTrue(Host.build(project.getName()));
		String subdir = Fixture.read(project, "Debug/src/subdir.mk");
		// Fixture.rule cuts out the makefile rule for the named target, so each check looks at one
		// command line.
		String main = Fixture.rule(subdir, "main.obj");
		String other = Fixture.rule(subdir, "other.obj");
		for (String compile : new String[] { main, other }) {
			assertTrue(subdir, compile.contains("--define=FOO") && compile.contains("--obj_directory=\"src\"")
					&& compile.contains("--include_path=" + Fixture.toolFolder().getPath() + "/include"));
			assertTrue(compile, compile.contains("--include_path=\"" + spaced.getPath() + "\""));
		}
		assertTrue(main.contains("--define=ONLY_MAIN"));
		assertFalse(other.contains("--define=ONLY_MAIN"));
		assertFalse(subdir, subdir.contains("skip"));

		String makefile = Fixture.read(project, "Debug/makefile");
		String link = Fixture.rule(makefile, "cmdline1.out");
		assertTrue(makefile, link.contains(" -z -ocmdline1.out ") && link.contains("$(ORDERED_OBJS)"));
		// This is the text between the ORDERED_OBJS list and the makefile.init include. It throws
		// if the second marker comes before the first.
		String ordered = makefile.substring(makefile.indexOf("ORDERED_OBJS +="), makefile.indexOf("-include ../makefile.init"));
		assertTrue(ordered, ordered.contains("\"../lnk_msp430.cmd\"") && ordered.contains("-l")
				&& ordered.contains(Fixture.RTS_LIBRARIES[0]));
		// Shows that the link actually ran and wrote its output.
		assertTrue(project.getFile("Debug/cmdline1.out").exists());
	}

	/**
	 * In the manual modes the compile writes the object into the entered directory (manual: followed by the source's
	 * folder), and the makefiles name it there, so that the link finds it.
	 */
	@Test
	public void objectDirectoryFollowsTheDirectoryMode() throws Exception {
		IProject project = Fixture.create(Fixture.command("cmdline2"), "src/a.c", "int a;\n");
		ITool compiler = Fixture.compiler(project);
		// Options are written straight onto the tool here, not through the modifier. saveBuildInfo
		// is therefore needed after each change so that the build sees it.
		CTIProjectCoreUtils.setBuildOption(compiler, ProjectCoreUtils.getObjDirectoryOption(compiler), "objs");

		// In manual mode the source's folder is appended to the entered directory: objs + src
		// gives objs/src/a.obj.
		CTIProjectCoreUtils.setBuildOption(compiler, ProjectCoreUtils.getDirectoryModeOption(compiler), "*.manual");
		ManagedBuildManager.saveBuildInfo(project, true);
		assertTrue(Host.build(project.getName()));
		String rule = Fixture.rule(Fixture.read(project, "Debug/src/subdir.mk"), "./objs/src/a.obj");
		assertTrue(rule, rule.contains(" --obj_directory=\"objs/src\" ") && !rule.contains("--obj_directory=objs "));
		assertTrue(Fixture.read(project, "Debug/cmdline2.out").contains("./objs/src/a.obj"));

		// In manualStrict mode the entered directory is used as it is, so the object path becomes
		// objs/a.obj with no src.
		CTIProjectCoreUtils.setBuildOption(compiler, ProjectCoreUtils.getDirectoryModeOption(compiler), "*.manualStrict");
		ManagedBuildManager.saveBuildInfo(project, true);
		assertTrue(Host.build(project.getName()));
		rule = Fixture.rule(Fixture.read(project, "Debug/src/subdir.mk"), "./objs/a.obj");
		assertTrue(rule, rule.contains(" --obj_directory=objs ") && !rule.contains("objs/src"));
		assertTrue(Fixture.read(project, "Debug/cmdline2.out").contains("./objs/a.obj"));
	}

	/**
	 * TICLANG and GNU projects: the compiler folder's include folder (and, linking with TICLANG, its lib folder), which
	 * the host's compiler plug-ins name, on the command lines and in the language settings; the compiler's other flags.
	 */
	@Test
	public void clangAndGnuRulesNameTheCompilerFoldersIncludeAndLib() throws Exception {
		Fixture.addTools("TICLANG_2.2.0", "GNU_9.2.1");
		for (String version : new String[] { "TICLANG_2.2.0", "GNU_9.2.1" }) {
			// substring(0, 3) gives "TIC" or "GNU", so each tool chain gets its own project.
			CCSProjectCreationCommand cmd = Fixture.command("cmdline3_" + version.substring(0, 3));
			cmd.toolVersion = Version.parse(version);
			cmd.setCompilerBuildOptions("-mfoo -x c"); // flags that no option names: all kept, in order
			IProject project = Fixture.create(cmd, "main.c", "int main;\n");
			assertTrue(version, Host.build(project.getName()));
			// The test looks up the compiler folder the same way the build macros do, so the
			// expected paths match what the makefiles should contain.
			String tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(ISAFamily.getInstance(Fixture.ISA_FAMILY),
					cmd.toolVersion).getLocation().toString();
			String compile = Fixture.rule(Fixture.read(project, "Debug/subdir.mk"), "main.o");
			// The -I must be joined to a real folder. A bare "-I " would mean an include macro
			// that was left empty.
			assertTrue(compile, compile.contains(" -I" + tool + "/include ") && !compile.contains("-I "));
			assertTrue(compile, compile.contains(" -mfoo -x c "));
			String link = Fixture.rule(Fixture.read(project, "Debug/makefile"), project.getName() + ".out");
			// The lib folder must appear on the link line for TICLANG only; for GNU it must be
			// absent.
			assertEquals(link, version.startsWith("TICLANG"), link.contains(" -L" + tool + "/lib "));
			assertFalse(link, link.contains("-L "));
			assertTrue(LanguageSettingsTest.names(project, ICLanguageSettingEntry.INCLUDE_PATH).contains(tool + "/include"));
		}
	}
}
