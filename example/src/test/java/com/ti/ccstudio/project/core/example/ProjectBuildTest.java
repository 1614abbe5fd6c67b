/*
 * Builds projects made by the plug-in through the host's build command or the plug-in's
 * ProjectBuilder, then checks the resulting files, problem markers, console lines and callback
 * errors. A managed project compiles each source folder into objects in the output and links them
 * into the artifact, while a standard make project runs its own makefile with the given targets.
 * The cases cover incremental and clean builds, the order of referenced projects, a compile error,
 * a missing configuration name and the objcopy step of the GNU tool chain.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.ccstudio.project.core.services.ProjectBuilder.ProjectBuildCommand;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.services.ProjectCreator.StandardMakeProjectCreationCommand;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.internal.core.BuildConsole;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Builds projects created by the plug-in through its ProjectBuilder, the workspace, the managed build's builder,
 * CCSMakefileGenerator and make, on the host's stand-in compiler.
 */
public class ProjectBuildTest {

	/** The stand-in GNU tools, installed by {@link #setUp()}. */
	private static final String GNU_TOOL_VERSION = "GNU_9.3.1";

	@BeforeClass
	public static void setUp() throws Exception {
		// Runs once for the class. Adding the GNU tools lets GNU_9.3.1 serve as an installed tool
		// version when a project is created.
		Fixture.setUp();
		Fixture.addTools(GNU_TOOL_VERSION);
	}

	@Test
	public void buildsTwoFoldersThenOnlyTheTouchedFileThenCleans() throws Exception {
		IProject project = Fixture.create(Fixture.command("build1"), "src/one.c", "int one;\n", "lib/two.c", "int two;\n");
		// The artifact location comes from the active configuration before any build, so the same
		// path is checked after building and after cleaning.
		IPath artifact = CTIProjectCoreUtils.getBuildArtifactLocation(Fixture.active(project));

		assertTrue(Host.build(project.getName()));
		File one = Fixture.output(project, "src/one.obj");
		File two = Fixture.output(project, "lib/two.obj");
		assertTrue(one.isFile() && two.isFile() && artifact.toFile().isFile());
		// The linked artifact's text must name both objects, which shows the link took the output
		// of both folders.
		String linked = new String(Files.readAllBytes(artifact.toFile().toPath()), StandardCharsets.UTF_8);
		assertTrue(linked, linked.contains("one.obj") && linked.contains("two.obj"));

		long oneTime = one.lastModified();
		long twoTime = two.lastModified();
		// Sleeping just over a second gives the rewritten one.c a later time than one.obj even
		// where file times have one-second resolution. Then make rebuilds only one.obj, and
		// two.obj keeps its time.
		Thread.sleep(1100);
		Fixture.write(project.getFile("src/one.c"), "int one = 1;\n");
		assertTrue(Host.build(project.getName()));
		assertNotEquals(oneTime, one.lastModified());
		assertEquals(twoTime, two.lastModified());

		// A clean build must remove both objects and the artifact.
		assertTrue(Host.build("-clean", project.getName()));
		assertFalse(one.exists() || two.exists() || artifact.toFile().exists());
	}

	@Test
	public void referencedProjectIsBuiltFirst() throws Exception {
		IProject referenced = Fixture.create(Fixture.command("build4lib"), "lib.c", "int lib;\n");
		IProject project = Fixture.create(Fixture.command("build4app"), "app.c", "int app;\n");
		// The referenced project is entered with its ACTIVE configuration. A LinkedHashMap keeps
		// the dependencies in the order they were put.
		Map<IProject, AConfigurationSettings.ConfigurationReference> dependencies = new LinkedHashMap<>();
		dependencies.put(referenced, AConfigurationSettings.ConfigurationReference.ACTIVE);
		CTIProjectCoreUtils.setDependencies(dependencies, Fixture.active(project));

		assertTrue(Host.build(project.getName()));
		assertTrue(Fixture.output(referenced, "lib.obj").isFile() && Fixture.output(project, "app.obj").isFile());
		// The build console's start times show that the referenced project was built before the
		// one that refers to it.
		assertTrue(BuildConsole.getStartTime(referenced) < BuildConsole.getStartTime(project));
	}

	@Test
	public void compileErrorFailsTheBuildAndIsReported() throws Exception {
		IProject project = Fixture.create(Fixture.command("build2"), "ok.c", "int ok;\n", "bad.c", "int bad;\n#error broken here\n");

		assertFalse(Host.build(project.getName()));
		IMarker[] markers = project.getFile("bad.c").findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));
		assertEquals(2, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
		assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").contains("broken here"));
	}

	@Test
	public void standardMakeProjectRunsItsOwnMakefile() throws Exception {
		// The project runs make on my.mak; a build makes the file's first target, and a clean runs
		// the target tidy.
		StandardMakeProjectCreationCommand cmd = new StandardMakeProjectCreationCommand("make2");
		cmd.buildCommand = "make";
		cmd.makefileName = "my.mak";
		cmd.cleanTarget = "tidy";
		IProject project = ProjectCreator.INSTANCE.createStandardMakeProject(cmd, null);
		Fixture.write(project.getFile("my.mak"), "all:\n\techo built > out.txt\ntidy:\n\trm -f out.txt\n");

		// with no tool chain of its own, the plug-in's build listeners (advice) leave it alone
		assertEquals("[]", Fixture.loggedErrors(() -> assertTrue(Host.build(project.getName()))).toString());
		assertTrue(project.getFile("out.txt").exists());
		// The console lines must include the recipe line that make echoed.
		assertTrue(BuildConsole.getLines(project).toString(), BuildConsole.getLines(project).contains("echo built > out.txt"));

		assertTrue(Host.build("-clean", project.getName()));
		assertFalse(project.getFile("out.txt").exists());
	}

	@Test
	public void fullBuildOfAStandardMakeProjectRunsTheInstallsMakeOnItsCleanThenItsBuild() throws Exception {
		// With default command values the makefile is the one named makefile. A full build must
		// run clean and then build, and because both recipes append with >>, log.txt records that
		// order.
		IProject project = ProjectCreator.INSTANCE.createStandardMakeProject(new StandardMakeProjectCreationCommand("make3"), null);
		Fixture.write(project.getFile("makefile"), "all:\n\techo built >> log.txt\nclean:\n\techo cleaned >> log.txt\n");

		assertTrue(Host.build("-full", project.getName()));
		assertEquals("cleaned\nbuilt\n", Fixture.read(project, "log.txt"));
	}

	@Test
	public void missingConfigurationIsReported() throws Exception {
		IProject project = Fixture.create(Fixture.command("build3"), "main.c", "int main;\n");
		// A configuration name the project lacks must give exactly one callback error, formatted
		// with that name and the project's name, and no object file.
		ProjectBuildCommand cmd = new ProjectBuildCommand(project);
		cmd.configurationName = "NoSuchConfiguration";
		CommonServiceCallback callback = new CommonServiceCallback();

		ProjectBuilder.INSTANCE.buildProjects(cmd, callback);

		assertEquals(Arrays.asList(NLS.bind(ProjectCoreMessages.projectBuilder_msg_noBuildConfig, "NoSuchConfiguration",
				project.getName())), callback.getErrors());
		assertFalse(Fixture.output(project, "main.obj").exists());
	}

	@Test
	public void gnuProjectRunsObjcopyAfterItsLink() throws Exception {
		CCSProjectCreationCommand cmd = Fixture.command("build6gnu");
		// The GNU version and the objcopy flag make the link produce the hex file as well.
		cmd.toolVersion = Version.parse(GNU_TOOL_VERSION);
		cmd.enableObjcopyTool = Boolean.TRUE;
		IProject project = Fixture.create(cmd, "main.c", "int main;\n");

		assertTrue(Host.build(project.getName()));
		// The makefile rule for build6gnu.hex runs msp430-elf-objcopy on $(EXE_OUTPUTS) into the
		// target $@. The produced file must end with the end-of-file record of the Intel HEX
		// format.
		String rule = Fixture.rule(Fixture.read(project, "Debug/makefile"), "build6gnu.hex");
		assertTrue(rule, rule.contains("msp430-elf-objcopy\" $(EXE_OUTPUTS) $@"));
		assertTrue(Fixture.read(project, "Debug/build6gnu.hex").endsWith(":00000001FF\n"));
	}
}
