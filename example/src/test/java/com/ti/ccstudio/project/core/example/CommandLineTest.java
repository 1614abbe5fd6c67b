package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.core.services.ProjectModifier.CCSProjectModificationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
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
		Fixture.setUp();
	}

	static IProject create(String name, CCSProjectCreationCommand cmd, String... sources) throws Exception {
		CommonServiceCallback callback = new CommonServiceCallback();
		IProject project = ProjectCreator.INSTANCE.createCCSProject(cmd, callback);
		assertNotNull(callback.getErrors().toString(), project);
		for (int i = 0; i < sources.length; i += 2) {
			write(project.getFile(sources[i]), sources[i + 1]);
		}
		return project;
	}

	static CCSProjectCreationCommand command(String name) {
		CCSProjectCreationCommand cmd = new CCSProjectCreationCommand(name, Device.getInstance(Fixture.DEVICE));
		cmd.toolVersion = Version.parse(Fixture.TOOL_VERSION);
		return cmd;
	}

	static void write(IFile file, String text) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(in, true, false, null);
			return;
		}
		if (!file.getParent().exists()) {
			file.getProject().getFolder(file.getParent().getProjectRelativePath()).create(true, true, null);
		}
		file.create(in, true, null);
	}

	static String read(IProject project, String path) throws Exception {
		return new String(Files.readAllBytes(project.getLocation().append(path).toFile().toPath()), StandardCharsets.UTF_8);
	}

	/** @return the makefile rule (target line and commands) whose target ends with the given name, or null */
	static String rule(String makefile, String target) {
		for (String block : makefile.split("\n\n")) {
			for (String line : block.split("\n")) {
				int colon = line.indexOf(": ");
				if (!line.startsWith("#") && !line.startsWith("\t") && colon > 0 && line.substring(0, colon).endsWith(target)) {
					return block.substring(block.indexOf(line));
				}
			}
		}
		return null;
	}

	@Test
	public void compileAndLinkRulesCarryTheProjectSettings() throws Exception {
		File dir = Files.createTempDirectory("cmdline").toFile();
		File linkerCommandFile = new File(dir, "lnk_msp430.cmd");
		Fixture.write(linkerCommandFile, "/* memory map */\n");
		File spaced = new File(dir, "my includes");
		spaced.mkdirs();
		CCSProjectCreationCommand cmd = command("cmdline1");
		cmd.setLinkerCommandFile(new Path(linkerCommandFile.getPath()), true);
		cmd.setRuntimeSupportLibrary(new Path(Fixture.RTS_LIBRARIES[0]), true);
		cmd.setCompilerBuildOptions("--define=FOO --include_path=\"" + spaced.getPath() + "\"");
		IProject project = create("cmdline1", cmd, "src/main.c", "int main;\n", "src/other.c", "int other;\n", "src/skip.c",
				"#error not built\n");
		IConfiguration debug = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
		CCSProjectModificationCommand modify = (CCSProjectModificationCommand) ProjectModifier.INSTANCE.createCommand(project);
		modify.setCompilerBuildOptions("--define=ONLY_MAIN", false, Collections.<IPath> singleton(new Path("src/main.c")), null,
				null);
		CommonServiceCallback callback = new CommonServiceCallback();
		ProjectModifier.INSTANCE.modifyCCSProject(modify, callback);
		assertEquals(Collections.emptyList(), callback.getErrors());
		CTIProjectCoreUtils.excludeFromBuild(project.getFile("src/skip.c"), debug, true);

		assertTrue(Host.build(project.getName()));
		String subdir = read(project, "Debug/src/subdir.mk");
		String main = rule(subdir, "main.obj");
		String other = rule(subdir, "other.obj");
		for (String compile : new String[] { main, other }) {
			assertTrue(subdir, compile.contains("--define=FOO") && compile.contains("--obj_directory=\"src\"")
					&& compile.contains("--include_path=" + Fixture.toolFolder().getPath() + "/include"));
			assertTrue(compile, compile.contains("--include_path=\"" + spaced.getPath() + "\""));
		}
		assertTrue(main.contains("--define=ONLY_MAIN"));
		assertFalse(other.contains("--define=ONLY_MAIN"));
		assertFalse(subdir, subdir.contains("skip"));

		String makefile = read(project, "Debug/makefile");
		String link = rule(makefile, "cmdline1.out");
		assertTrue(makefile, link.contains(" -z -ocmdline1.out ") && link.contains("$(ORDERED_OBJS)"));
		String ordered = makefile.substring(makefile.indexOf("ORDERED_OBJS +="), makefile.indexOf("-include ../makefile.init"));
		assertTrue(ordered, ordered.contains("\"../lnk_msp430.cmd\"") && ordered.contains("-l")
				&& ordered.contains(Fixture.RTS_LIBRARIES[0]));
		assertTrue(project.getFile("Debug/cmdline1.out").exists());
	}

	/**
	 * The compile rule only: the makefiles still name the objects after the project structure, not after the entered
	 * directory, so that the link of these builds does not find them.
	 */
	@Test
	public void objectDirectoryFollowsTheDirectoryMode() throws Exception {
		IProject project = create("cmdline2", command("cmdline2"), "src/a.c", "int a;\n");
		IConfiguration debug = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
		ITool compiler = CTIProjectCoreUtils.getCompilerTool(debug.getToolChain());
		CTIProjectCoreUtils.setBuildOption(compiler, ProjectCoreUtils.getObjDirectoryOption(compiler), "objs");

		CTIProjectCoreUtils.setBuildOption(compiler, ProjectCoreUtils.getDirectoryModeOption(compiler), "*.manual");
		ManagedBuildManager.saveBuildInfo(project, true);
		Host.build(project.getName());
		String rule = rule(read(project, "Debug/src/subdir.mk"), "a.obj");
		assertTrue(rule, rule.contains(" --obj_directory=\"objs/src\" ") && !rule.contains("--obj_directory=objs "));

		CTIProjectCoreUtils.setBuildOption(compiler, ProjectCoreUtils.getDirectoryModeOption(compiler), "*.manualStrict");
		ManagedBuildManager.saveBuildInfo(project, true);
		Host.build(project.getName());
		rule = rule(read(project, "Debug/src/subdir.mk"), "a.obj");
		assertTrue(rule, rule.contains(" --obj_directory=objs ") && !rule.contains("objs/src"));
	}
}
