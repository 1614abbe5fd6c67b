package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dependency files that the builds of created projects write, and the incremental builds that follow them.
 */
public class DependencyTest {

	/** The stand-in compilers of the other tool chains, installed by {@link #setUp()}. */
	private static final String TICLANG_TOOL_VERSION = "TICLANG_2.1.0";
	private static final String GNU_TOOL_VERSION = "GNU_9.2.1";

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.setUp();
		Fixture.addTools(TICLANG_TOOL_VERSION, GNU_TOOL_VERSION);
	}

	@Test
	public void aChangedHeaderRecompilesTheFileThatIncludesIt() throws Exception {
		assertHeaderChangeRecompiles("dep1", Fixture.TOOL_VERSION, "obj");
		assertHeaderChangeRecompiles("dep1clang", TICLANG_TOOL_VERSION, "o");
		assertHeaderChangeRecompiles("dep1gnu", GNU_TOOL_VERSION, "o");
	}

	/** Builds a project of the tool version twice, the second time after a change to a header of one source. */
	private static void assertHeaderChangeRecompiles(String name, String toolVersion, String objectExtension)
			throws Exception {
		CCSProjectCreationCommand cmd = Fixture.command(name);
		cmd.toolVersion = Version.parse(toolVersion);
		IProject project = Fixture.create(cmd, "src/main.c", "#include \"main.h\"\nint main;\n", "src/main.h",
				"extern int main;\n", "src/other.c", "int other;\n");
		assertTrue(toolVersion, Host.build(project.getName()));
		String dependencies = Fixture.read(project, "Debug/src/main.d");
		// a rule of the object with the header among its prerequisites (one per line for TI, all in one otherwise)
		String rule = "(?s).*\\nsrc/main\\." + objectExtension + ":[^\\n]* \\.\\./src/main\\.h\\n.*";
		assertTrue(dependencies, dependencies.matches(rule));
		File main = Fixture.output(project, "src/main." + objectExtension);
		File other = Fixture.output(project, "src/other." + objectExtension);
		long mainTime = main.lastModified();
		long otherTime = other.lastModified();

		Thread.sleep(1100);
		Fixture.write(project.getFile("src/main.h"), "extern int main; /* changed */\n");
		assertTrue(Host.build(project.getName()));
		assertNotEquals(toolVersion, mainTime, main.lastModified());
		assertEquals(toolVersion, otherTime, other.lastModified());
	}

	@Test
	public void inManualPreprocessorModeTheGeneratorAddsNoDependencyFlags() throws Exception {
		IProject project = Fixture.create(Fixture.command("dep2"), "main.c", "int main;\n");
		ITool compiler = Fixture.compiler(project);
		CTIProjectCoreUtils.setBuildOption(compiler, ProjectCoreUtils.getPreprocModeOption(compiler), "*.manual");
		ManagedBuildManager.saveBuildInfo(project, true);

		assertTrue(Host.build(project.getName()));
		String rule = Fixture.rule(Fixture.read(project, "Debug/subdir.mk"), "main.obj");
		assertFalse(rule, rule.contains("--preproc_dependency") || rule.contains("--preproc_with_compile"));
		assertFalse(Fixture.output(project, "main.d").exists());
	}
}
