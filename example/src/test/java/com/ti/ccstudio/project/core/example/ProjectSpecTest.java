/*
 * Creates projects from .projectspec files by passing the spec file to CCSProjectCreationCommand
 * and ProjectCreator, then checks the projects, files, options and builds that result. Each test
 * writes its spec and any sources into a fresh temporary folder with Fixture.write, and calls
 * Fixture.setUp itself. It then reads the workspace and the managed build info. Errors are
 * compared as a string, so a failing assertion prints the messages. A spec may import another
 * spec, and one spec can yield several projects, of which the creator returns only the first.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.osgi.util.NLS;
import org.junit.Test;

public class ProjectSpecTest {

	@Test
	public void specWithAnImportYieldsItsProjectsWithTheirFilesAndOptions() throws Exception {
		// Setup is called at the start of each test here rather than once for the class.
		Fixture.setUp();
		File dir = Files.createTempDirectory("spec").toFile();
		Fixture.write(new File(dir, "main.c"), "int main(void) { return 0; }\n");
		Fixture.write(new File(dir, "shared/board.h"), "#define BOARD 1\n");
		// lib.projectspec declares a static library. app.projectspec imports it and declares two
		// projects, and the first of them references specLib by name.
		Fixture.write(new File(dir, "lib.projectspec"), "<projectSpec>\n"
				+ "  <project name=\"specLib\" device=\"" + Fixture.DEVICE + "\" toolVersion=\"" + Fixture.TOOL_VERSION + "\""
				+ " outputType=\"staticLibrary\"/>\n</projectSpec>\n");
		File spec = new File(dir, "app.projectspec");
		Fixture.write(spec, "<projectSpec>\n"
				+ "  <import spec=\"lib.projectspec\"/>\n"
				+ "  <project name=\"specApp\" device=\"" + Fixture.DEVICE + "\" toolVersion=\"" + Fixture.TOOL_VERSION + "\""
				+ " compilerBuildOptions=\"--define=FROM_SPEC\" references=\"specLib\">\n"
				+ "    <file path=\"main.c\" action=\"copy\"/>\n"
				+ "    <file path=\"shared/board.h\" action=\"link\"/>\n"
				+ "  </project>\n"
				+ "  <project name=\"specApp2\" device=\"" + Fixture.DEVICE_X + "\" toolVersion=\"" + Fixture.TOOL_VERSION + "\"/>\n"
				+ "</projectSpec>\n");

		CommonServiceCallback callback = new CommonServiceCallback();
		// createCCSProject returns the spec's first own project, specApp; specLib from the import
		// and specApp2 are created as well and are looked up in the workspace by name.
		IProject app = ProjectCreator.INSTANCE.createCCSProject(new CCSProjectCreationCommand(spec), callback);
		assertEquals("[]", callback.getErrors().toString());
		assertNotNull(app);
		assertEquals("specApp", app.getName());
		IProject lib = ResourcesPlugin.getWorkspace().getRoot().getProject("specLib");
		IProject app2 = ResourcesPlugin.getWorkspace().getRoot().getProject("specApp2");
		assertTrue(lib.exists() && app2.exists());
		assertTrue(CTIProjectCoreUtils.getOutputType(lib).isSubTypeOf(OutputType.STATIC_LIBRARY));
		assertEquals(Fixture.DEVICE_X, ProjectCoreUtils.getDevice(app2).getId());
		assertEquals(Arrays.asList(lib), Arrays.asList(app.getDescription().getReferencedProjects()));

		IFile copied = app.getFile("main.c");
		assertTrue(copied.exists() && !copied.isLinked());
		// The copy has the same length as its source, and the linked file sits at the project root
		// under its bare name board.h while its location still points to shared/board.h.
		assertEquals(new File(dir, "main.c").length(), copied.getLocation().toFile().length());
		IFile linked = app.getFile("board.h");
		assertTrue(linked.isLinked());
		assertEquals(new File(dir, "shared/board.h").getCanonicalFile(), linked.getLocation().toFile().getCanonicalFile());

		// compilerBuildOptions reaches every configuration of specApp, while specApp2 from the
		// same spec does not get it.
		for (IConfiguration c : ManagedBuildManager.getBuildInfo(app).getManagedProject().getConfigurations()) {
			assertTrue(c.getName(), Fixture.defines(CTIProjectCoreUtils.getCompilerTool(c.getToolChain()))
					.contains("FROM_SPEC"));
		}
		IConfiguration app2Default = ManagedBuildManager.getBuildInfo(app2).getDefaultConfiguration();
		assertFalse(Fixture.defines(CTIProjectCoreUtils.getCompilerTool(app2Default.getToolChain())).contains("FROM_SPEC"));
	}

	@Test
	public void aSpecsRuntimeLibraryNamedAloneStaysANameBesideItsOwnLinkerCommandFile() throws Exception {
		Fixture.setUp();
		File dir = Files.createTempDirectory("spec").toFile();
		Fixture.write(new File(dir, "cmd/lnk_own.cmd"), "/* memory map */\n");
		File spec = new File(dir, "rts.projectspec");
		// runtimeSupportLibrary gives a bare library name, and the linker command file, kept in
		// cmd/, is copied into the project.
		Fixture.write(spec, "<projectSpec>\n  <project name=\"specRts\" device=\"" + Fixture.DEVICE + "\" toolVersion=\""
				+ Fixture.TOOL_VERSION + "\" runtimeSupportLibrary=\"rts430.lib\" linkerCommandFile=\"cmd/lnk_own.cmd\">\n"
				+ "    <file path=\"cmd/lnk_own.cmd\" action=\"copy\"/>\n  </project>\n</projectSpec>\n");

		CommonServiceCallback callback = new CommonServiceCallback();
		IProject project = ProjectCreator.INSTANCE.createCCSProject(new CCSProjectCreationCommand(spec), callback);
		assertEquals("[]", callback.getErrors().toString());
		IConfiguration c = Fixture.active(project);
		// the name goes to the linker as given, to be found on its library search path (not in the project folder)
		assertEquals("rts430.lib", CTIProjectCoreUtils.getRuntimeSupportLibrary(c).toString());
		assertEquals(Arrays.asList("rts430.lib"), Arrays.asList(ProjectCoreUtils.getLibraryOption(
				CTIProjectCoreUtils.getLinkerTool(c.getToolChain())).getBasicStringListValue()));
		// The command file is copied to the project root, so the configuration names it without
		// the cmd/ folder.
		assertEquals("lnk_own.cmd", CTIProjectCoreUtils.getLinkerCommandFile(c).toString());
		assertTrue(project.getFile("lnk_own.cmd").exists());
	}

	@Test
	public void aSpecNamingNoDeviceRangesOverTheDevicesItAppliesTo() throws Exception {
		Fixture.setUp();
		File spec = new File(Files.createTempDirectory("spec").toFile(), "anyDevice.projectspec");
		// The project names no device. The applicability allows the MSP430 family but excludes any
		// device whose id matches the regular expression .*F2274.
		Fixture.write(spec, "<projectSpec>\n  <applicability>\n"
				+ "    <when><context deviceFamily=\"MSP430\"/></when>\n"
				+ "    <except><context deviceId=\".*F2274\"/></except>\n  </applicability>\n"
				+ "  <project name=\"anyDevice\" toolVersion=\"" + Fixture.TOOL_VERSION + "\"/>\n</projectSpec>\n");

		CCSProjectCreationCommand cmd = new CCSProjectCreationCommand(spec);
		CommonServiceCallback callback = new CommonServiceCallback();
		IProject project = ProjectCreator.INSTANCE.createCCSProject(cmd, callback);
		assertEquals("[]", callback.getErrors().toString());
		// the project, naming no device, may be made for the devices the spec applies to: not the excluded one
		assertEquals(new HashSet<Device>(Arrays.asList(Device.getInstance(Fixture.DEVICE_X),
				Device.getInstance(Fixture.HETERO_DEVICE), Device.getInstance(Fixture.HETERO_SLAVE_DEVICE),
				Device.getInstance(Fixture.OLD_DEVICE))),
				new HashSet<Device>(cmd.subCommands.get(0).deviceRange));
		// The project itself is made for DEVICE_X, one of the devices in the range.
		assertEquals(Fixture.DEVICE_X, ProjectCoreUtils.getDevice(project).getId());
	}

	@Test
	public void aSpecWhoseImportIsMissingCreatesNothing() throws Exception {
		Fixture.setUp();
		File dir = Files.createTempDirectory("spec").toFile();
		File spec = new File(dir, "broken.projectspec");
		// The import names a file that does not exist beside the spec.
		Fixture.write(spec, "<projectSpec>\n  <import spec=\"missing.projectspec\"/>\n"
				+ "  <project name=\"brokenApp\" device=\"" + Fixture.DEVICE + "\"/>\n</projectSpec>\n");

		CommonServiceCallback callback = new CommonServiceCallback();
		// Nothing is created: the call returns null, the single error gives the missing import's
		// absolute path resolved against the spec's folder, and brokenApp does not exist.
		assertNull(ProjectCreator.INSTANCE.createCCSProject(new CCSProjectCreationCommand(spec), callback));
		assertEquals(Arrays.asList(NLS.bind(ProjectCoreMessages.projectSpecParser_msg_importNotFound,
				new File(dir, "missing.projectspec").getAbsolutePath())), callback.getErrors());
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("brokenApp").exists());
	}

	@Test
	public void aSpecsHexToolConvertsTheExecutableAfterTheLinkAndItsCustomToolRuns() throws Exception {
		Fixture.setUp();
		File dir = Files.createTempDirectory("spec").toFile();
		Fixture.write(new File(dir, "main.c"), "int main(void) { return 0; }\n");
		File spec = new File(dir, "hexApp.projectspec");
		// Sizer runs wc -c on ${BuildArtifactFileName} and writes its result to size.txt; the hex
		// tool gets the --intel option.
		Fixture.write(spec, "<projectSpec>\n  <project name=\"hexApp\" device=\"" + Fixture.DEVICE + "\" toolVersion=\""
				+ Fixture.TOOL_VERSION + "\" enableHexTool=\"true\" hexBuildOptions=\"--intel\">\n"
				+ "    <file path=\"main.c\" action=\"copy\"/>\n"
				+ "    <customPostBuildTool name=\"Sizer\" command=\"wc\" flags=\"-c\""
				+ " inputFiles=\"${BuildArtifactFileName}\" outputFiles=\"size.txt\"/>\n  </project>\n</projectSpec>\n");

		CommonServiceCallback callback = new CommonServiceCallback();
		IProject project = ProjectCreator.INSTANCE.createCCSProject(new CCSProjectCreationCommand(spec), callback);
		assertEquals("[]", callback.getErrors().toString());
		// the configuration was initialised to its end: the compiler has the tool's include folder
		ITool compiler = Fixture.compiler(project);
		assertTrue(Arrays.toString(compiler.getToolCommandFlags(null, null)),
				Arrays.asList(compiler.getToolCommandFlags(null, null)).contains("--include_path=" + new File(Fixture.toolFolder(), "include")));

		// The build must succeed before its outputs are read from the Debug folder.
		assertTrue(Host.build(project.getName()));
		// the custom tool ran after the link, on the executable
		assertEquals(String.valueOf(Fixture.output(project, "hexApp.out").length()),
				Fixture.read(project, "Debug/size.txt").trim().split("\\s+")[0]);
		// The hex file's first and last lines are compared with fixed text.
		String hex = Fixture.read(project, "Debug/hexApp.hex");
		assertTrue(hex, hex.startsWith(":10000000") && hex.endsWith(":00000001FF\n"));
		// The makefile rule that makes hexApp.hex must carry the spec's hexBuildOptions just
		// before -o.
		assertTrue(Fixture.rule(Fixture.read(project, "Debug/makefile"), "hexApp.hex").contains("--intel -o"));
	}
}
