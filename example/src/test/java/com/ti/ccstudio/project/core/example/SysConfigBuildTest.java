package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.core.internal.products.SysConfigProduct;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.Test;

/**
 * The build of a created project with a SysConfig product and a SysConfig script: the stubs' launcher
 * (sysconfig/sysconfig_cli.sh) in an installation on the product discovery path generates the files that its script
 * names.
 */
public class SysConfigBuildTest {

	@Test
	public void scriptIsRunAndItsGeneratedSourceCompiledAndLinked() throws Exception {
		Fixture.setUp();
		File container = Files.createTempDirectory("sysconfig-build").toFile();
		File installation = new File(container, "sysconfig_1_30_0");
		Fixture.write(new File(installation, "dist/version.txt"), "1.30.0\n");
		File launcher = new File(installation, "sysconfig_cli.sh");
		try (InputStream in = SysConfigBuildTest.class.getResourceAsStream("/sysconfig/sysconfig_cli.sh")) {
			assertNotNull(in);
			Files.copy(in, launcher.toPath());
		}
		launcher.setExecutable(true);
		Set<IPath> entry = Collections.<IPath> singleton(Path.fromOSString(container.getAbsolutePath()));
		ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(entry, null);
		ProductDiscoveryManager.INSTANCE.initialize();
		try {
			CCSProjectCreationCommand cmd = Fixture.command("syscfg1");
			cmd.addProduct(new ProductReference(SysConfigProduct.TYPE_ID, Version.parse("1.30.0")));
			IProject project = Fixture.create(cmd, "main.c", "#include \"board.h\"\nint main;\n",
					"app.syscfg", "// generates board.c\n// generates board.h\n");

			assertTrue(Host.build(project.getName()));
			String subdir = Fixture.read(project, "Debug/subdir.mk");
			// the SysConfig rule makes the outputs that the launcher lists, into the automatic output folder
			String sysconfig = Fixture.rule(subdir, "syscfg/board.c");
			assertTrue(subdir, sysconfig != null && sysconfig.startsWith("./syscfg/board.c: ../app.syscfg"));
			assertTrue(sysconfig, sysconfig.contains("\"" + launcher.getAbsolutePath() + "\" --script \""
					+ project.getLocation().append("app.syscfg") + "\" --output syscfg --compiler ccs"));
			// the further outputs: the header and, in the automatic mode, the output folder
			assertTrue(subdir, subdir.contains("\n./syscfg/board.h ./syscfg/: ./syscfg/board.c\n"));
			assertTrue(project.getFile("Debug/syscfg/board.h").exists());

			// the generated source is compiled and linked; every compile gets the output folder as include directory
			String include = "--include_path=\"" + project.getLocation().append("Debug/syscfg") + "\"";
			String board = Fixture.rule(subdir, "board.obj");
			assertTrue(subdir, board != null && board.contains(include) && board.contains(" ./syscfg/board.c"));
			assertTrue(subdir, Fixture.rule(subdir, "main.obj").contains(include));
			String linked = Fixture.read(project, "Debug/syscfg1.out");
			assertTrue(linked, linked.contains("board.obj") && linked.contains("main.obj"));
			// the compile of main.c found the generated header in that folder
			assertTrue(Fixture.read(project, "Debug/main.d").contains("main.obj: syscfg/board.h"));

			// in the manual mode the tool writes into the entered folder, which the compiler does not get
			ITool tool = CTIProjectCoreUtils.getSysConfigTool(Fixture.active(project).getToolChain());
			CTIProjectCoreUtils.setBuildOption(tool, ProjectCoreUtils.getDirectoryModeOption(tool), "*.manual");
			CTIProjectCoreUtils.setBuildOption(tool, CTIProjectCoreUtils.getOptionByTag(tool, "OUTPUT_DIR__MANUAL"), "gen");
			ManagedBuildManager.saveBuildInfo(project, true);
			assertTrue(Host.build(project.getName()));
			subdir = Fixture.read(project, "Debug/subdir.mk");
			sysconfig = Fixture.rule(subdir, "gen/board.c");
			assertTrue(subdir, sysconfig != null && sysconfig.contains(" --output gen --compiler ccs")
					&& subdir.contains("\n./gen/board.h: ./gen/board.c\n") && !subdir.contains("syscfg/"));
			assertTrue(subdir, Fixture.rule(subdir, "gen/board.obj") != null && !subdir.contains("/Debug/"));
			assertTrue(project.getFile("Debug/gen/board.h").exists());
		}
		finally {
			ProductDiscoveryManager.INSTANCE.setInactiveDiscoveryPathEntries(entry);
		}
	}
}
