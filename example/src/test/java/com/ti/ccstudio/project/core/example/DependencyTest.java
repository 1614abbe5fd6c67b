package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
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

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.setUp();
	}

	private static File output(IProject project, String path) {
		return project.getLocation().append("Debug").append(path).toFile();
	}

	@Test
	public void aChangedHeaderRecompilesTheFileThatIncludesIt() throws Exception {
		IProject project = CommandLineTest.create("dep1", CommandLineTest.command("dep1"), "src/main.c",
				"#include \"main.h\"\nint main;\n", "src/main.h", "extern int main;\n", "src/other.c", "int other;\n");
		assertTrue(Host.build(project.getName()));
		String dependencies = CommandLineTest.read(project, "Debug/src/main.d");
		assertTrue(dependencies, dependencies.contains("src/main.obj: ../src/main.h"));
		File main = output(project, "src/main.obj");
		File other = output(project, "src/other.obj");
		long mainTime = main.lastModified();
		long otherTime = other.lastModified();

		Thread.sleep(1100);
		CommandLineTest.write(project.getFile("src/main.h"), "extern int main; /* changed */\n");
		assertTrue(Host.build(project.getName()));
		assertNotEquals(mainTime, main.lastModified());
		assertEquals(otherTime, other.lastModified());
	}

	@Test
	public void inManualPreprocessorModeTheGeneratorAddsNoDependencyFlags() throws Exception {
		IProject project = CommandLineTest.create("dep2", CommandLineTest.command("dep2"), "main.c", "int main;\n");
		ITool compiler = CTIProjectCoreUtils.getCompilerTool(CTIProjectCoreUtils.getActiveBuildConfiguration(project).getToolChain());
		CTIProjectCoreUtils.setBuildOption(compiler, ProjectCoreUtils.getPreprocModeOption(compiler), "*.manual");
		ManagedBuildManager.saveBuildInfo(project, true);

		assertTrue(Host.build(project.getName()));
		String rule = CommandLineTest.rule(CommandLineTest.read(project, "Debug/subdir.mk"), "main.obj");
		assertFalse(rule, rule.contains("--preproc_dependency") || rule.contains("--preproc_with_compile"));
		assertFalse(output(project, "main.d").exists());
	}
}
