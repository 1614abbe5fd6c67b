/*
 * Drives ProjectImporter through its two entry points, importProject and importLegacyProject,
 * against folders made in temporary directories. Most tests first build a real project with the
 * create helper and drop it from the workspace with Fixture.forget. They then import it back and
 * compare the result with what was there before, using the options helper to reduce each
 * configuration's tool flags to a map keyed by configuration name. Each importer call gets its own
 * CommonServiceCallback, since results come back as a returned project plus error messages held in
 * that callback. setUp runs once before any test in the class.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.services.ProjectImporter;
import com.ti.ccstudio.project.core.services.ProjectImporter.LegacyProjectImportCommand;
import com.ti.ccstudio.project.core.services.ProjectImporter.ProjectImportCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.services.CommonServiceCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Importing projects and legacy projects through {@link ProjectImporter}.
 */
public class ProjectImportTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// The shared setup runs once for the whole class, so tests share one workspace and each
		// uses its own project names, such as imp_lib and imp_copy, to keep apart.
		Fixture.setUp();
	}

	@Test
	public void refusesWhatIsNotAProject() throws Exception {
		// A fresh temporary folder holds no project metadata, so importProject returns null and
		// reports exactly one error that names the folder.
		File dir = Files.createTempDirectory("noproject").toFile();
		Path location = new Path(dir.getAbsolutePath());
		CommonServiceCallback callback = new CommonServiceCallback();
		assertNull(ProjectImporter.INSTANCE.importProject(new ProjectImportCommand(location), callback));
		assertEquals(Collections.singletonList(NLS.bind(ProjectCoreMessages.projectImporter_msg_notValidProject, location)),
				callback.getErrors());

		// Content that looks like a legacy project file is not enough: notes.txt still makes
		// importLegacyProject return null with the single fileNotPJT error.
		File text = new File(dir, "notes.txt");
		Files.writeString(text.toPath(), "[Project Settings]\n");
		Path pjt = new Path(text.getAbsolutePath());
		// A new callback, so the next assertion sees only the legacy importer's error and not the
		// one left by the first call.
		callback = new CommonServiceCallback();
		assertNull(ProjectImporter.INSTANCE.importLegacyProject(new LegacyProjectImportCommand(pjt), callback));
		assertEquals(Collections.singletonList(NLS.bind(ProjectCoreMessages.projectImporter_msg_fileNotPJT, pjt)),
				callback.getErrors());
	}

	@Test
	public void createdProjectImportsAgainWithTheProjectItReferences() throws Exception {
		File folder = Files.createTempDirectory("projects").toFile();
		// The library is created first, and the app then names imp_lib as a project it references.
		IProject lib = create("imp_lib", new File(folder, "imp_lib"), null);
		IProject app = create("imp_app", new File(folder, "imp_app"), "imp_lib");
		// Options are captured before the projects leave the workspace so they can be compared
		// after the re-import; the FOO define set in create must show up in Debug.
		Map<String, List<String>> options = options(app);
		assertTrue(options.toString(), options.get("Debug").contains("--define=FOO"));
		IPath appLocation = app.getLocation();
		// Both projects leave the workspace while their folders stay on disk, and the import below
		// reads the app from appLocation.
		Fixture.forget(app);
		Fixture.forget(lib);

		ProjectImportCommand cmd = new ProjectImportCommand(appLocation);
		// With this set, importing the app also brings back imp_lib, which it references;
		// lib.isOpen() checks this below.
		cmd.autoImportReferencedProjects = true;
		CommonServiceCallback callback = new CommonServiceCallback();
		IProject imported = ProjectImporter.INSTANCE.importProject(cmd, callback);
		assertEquals(Collections.emptyList(), callback.getErrors());
		assertEquals(app, imported);
		assertEquals(appLocation, imported.getLocation());
		assertEquals(options, options(imported));
		assertTrue(lib.isOpen());
		// The callback's new projects are expected in this key order: the app first, then the
		// project it pulled in.
		assertEquals(Arrays.asList(app, lib), Arrays.asList(callback.getNewProjects().keySet().toArray()));
	}

	@Test
	public void importCopiesIntoTheWorkspace() throws Exception {
		// The project folder lies outside the workspace root, inside a temporary directory.
		File original = new File(Files.createTempDirectory("projects").toFile(), "imp_copy");
		IProject project = create("imp_copy", original, null);
		// A source file added after creation shows that the folder's files are copied, not only
		// the project metadata.
		Files.writeString(new File(original, "main.c").toPath(), "int main() { return 0; }\n");
		Fixture.forget(project);

		ProjectImportCommand cmd = new ProjectImportCommand(new Path(original.getAbsolutePath()));
		cmd.copyIntoWorkspace = true;
		CommonServiceCallback callback = new CommonServiceCallback();
		IProject imported = ProjectImporter.INSTANCE.importProject(cmd, callback);
		assertEquals(Collections.emptyList(), callback.getErrors());
		assertEquals(ResourcesPlugin.getWorkspace().getRoot().getLocation().append("imp_copy"), imported.getLocation());
		assertTrue(imported.getFile("main.c").getLocation().toFile().isFile());
		assertTrue(new File(original, "main.c").isFile());
		// Both configurations made by create, Debug and Release, survive the copy.
		assertEquals(Set.of("Debug", "Release"), options(imported).keySet());
	}

	@Test
	public void importSpecCopiesItsProjectsWithTheSourcesTheyName() throws Exception {
		File folder = Files.createTempDirectory("projects").toFile();
		Fixture.forget(create("imp_spec", new File(folder, "imp_spec"), null));
		// src sits beside the project folder, not inside it, and the project's own .importspec
		// names it through the relative root ../src.
		Files.createDirectories(folder.toPath().resolve("src"));
		Files.writeString(folder.toPath().resolve("src/a.c"), "int a;\n");
		Files.writeString(folder.toPath().resolve("imp_spec/.importspec"), "<importspec><source root=\"../src\"/></importspec>");
		File spec = new File(folder, "all.importspec");
		// The top-level spec lists the project by a path relative to the spec's folder, and the
		// spec file itself is what gets passed to importProject.
		Files.writeString(spec.toPath(), "<importspec><import><project path=\"imp_spec\"/></import></importspec>");

		CommonServiceCallback callback = new CommonServiceCallback();
		IProject imported = ProjectImporter.INSTANCE.importProject(new ProjectImportCommand(new Path(spec.getAbsolutePath())),
				callback);
		assertEquals(Collections.emptyList(), callback.getErrors());
		assertEquals(ResourcesPlugin.getWorkspace().getRoot().getLocation().append("imp_spec"), imported.getLocation());
		// a.c from the source root lands at the project root, while the project's .importspec is
		// not carried into the copy.
		assertTrue(imported.getFile("a.c").exists());
		assertFalse(imported.getFile(".importspec").exists());
	}

	@Test
	public void olderBuildInfoIsConvertedUnlessItsMetadataIsReadOnly() throws Exception {
		File location = new File(Files.createTempDirectory("projects").toFile(), "imp_old");
		Fixture.forget(create("imp_old", location, null));
		File cproject = new File(location, ".cproject");
		// Lowering the build-info version in .cproject from 4.0.0 to 3.1.0 makes the file one the
		// importer converts, and making it read-only stops that conversion.
		Files.writeString(cproject.toPath(), Files.readString(cproject.toPath()).replace("version=\"4.0.0\"", "version=\"3.1.0\""));
		assertTrue(cproject.setReadOnly());

		Path path = new Path(location.getAbsolutePath());
		CommonServiceCallback callback = new CommonServiceCallback();
		// The whole import fails: it returns null, reports one metadataReadOnly error naming
		// imp_old, and leaves no imp_old project in the workspace.
		assertNull(ProjectImporter.INSTANCE.importProject(new ProjectImportCommand(path), callback));
		assertEquals(Collections.singletonList(NLS.bind(ProjectCoreMessages.projectImporter_msg_metadataReadOnly, "imp_old")),
				callback.getErrors());
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("imp_old").exists());

		// Once the file is writable, the same path imports without errors, and .cproject is
		// rewritten back to version 4.0.0.
		assertTrue(cproject.setWritable(true));
		callback = new CommonServiceCallback();
		assertNotNull(ProjectImporter.INSTANCE.importProject(new ProjectImportCommand(path), callback));
		assertEquals(Collections.emptyList(), callback.getErrors());
		assertTrue(Files.readString(cproject.toPath()).contains("version=\"4.0.0\""));
	}

	@Test
	public void importsALegacyProjectFile() throws Exception {
		File dir = Files.createTempDirectory("legacy").toFile();
		Files.writeString(new File(dir, "main.c").toPath(), "int main() { return 0; }\n");
		Files.writeString(new File(dir, "lnk.cmd").toPath(), "-stack 0x100\n");
		File pjt = new File(dir, "blinky.pjt");
		// Lines are joined with CRLF. CPUFamily comes from Fixture.ISA_FAMILY, and the imported
		// project's device must be Fixture.DEVICE. The compiler options mix quoted and unquoted
		// short forms, -d"ONE=1" and -dTWO=2, which must become --define="ONE=1" --define=TWO=2,
		// and -i"inc", which must become --include_path="inc".
		Files.writeString(pjt.toPath(), String.join("\r\n",
				"; Code Composer Project File, Version 2.0 (do not modify or remove this line)",
				"", "[Project Settings]", "ProjectDir=\"C:\\legacy\\blinky\\\"", "ProjectType=Executable",
				"CPUFamily=" + Fixture.ISA_FAMILY, "Tool=\"Compiler\"", "Tool=\"Linker\"", "Config=\"Debug\"",
				"", "[Source Files]", "Source=\"main.c\"", "Source=\"lnk.cmd\"",
				"", "[\"Compiler\" Settings: \"Debug\"]", "Options=-g -d\"ONE=1\" -dTWO=2 -i\"inc\"",
				"", "[\"Linker\" Settings: \"Debug\"]", "Options=-l\"rts430.lib\"", ""));

		CommonServiceCallback callback = new CommonServiceCallback();
		IProject project = ProjectImporter.INSTANCE.importLegacyProject(
				new LegacyProjectImportCommand(new Path(pjt.getAbsolutePath())), callback);
		assertEquals(Collections.emptyList(), callback.getErrors());
		// The project name blinky matches the base name of the .pjt file.
		assertEquals("blinky", project.getName());
		assertTrue(project.getFile("main.c").exists());
		assertTrue(project.getFile("lnk.cmd").exists());
		assertEquals(Device.getInstance(Fixture.DEVICE), ProjectCoreUtils.getDevice(project));
		// the legacy compiler's short forms become the current compiler's options, every value kept in order
		String flags = String.join(" ", options(project).get("Debug"));
		assertTrue(flags, flags.contains("--define=\"ONE=1\" --define=TWO=2"));
		assertTrue(flags, flags.contains("--include_path=\"inc\""));
	}

	/** Creates a CCS project at the location, referencing the named project (or none). */
	private static IProject create(String name, File location, String referenced) throws Exception {
		// Fixture.command supplies the rest of the command; this helper sets only the location,
		// one compiler option and an optional reference.
		CCSProjectCreationCommand cmd = Fixture.command(name);
		cmd.location = new Path(location.getAbsolutePath());
		// --define=FOO gives callers an option they can look for after an import.
		cmd.setCompilerBuildOptions("--define=FOO");
		if (referenced != null) {
			cmd.addReferencedProjectName(referenced);
		}
		return Fixture.create(cmd);
	}

	/** The command line flags of the tools of each configuration of the project, by configuration name. */
	private static Map<String, List<String>> options(IProject project) throws Exception {
		Map<String, List<String>> options = new TreeMap<>();
		// A TreeMap sorts the configurations by name, so two maps compare equal whatever order the
		// configurations come in.
		for (IConfiguration c : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()) {
			List<String> flags = new ArrayList<>();
			for (ITool tool : c.getTools()) {
				// The flags of all tools are joined in tool order into one list, so a comparison
				// also notices changes in order and duplicated flags.
				flags.addAll(Arrays.asList(tool.getToolCommandFlags(null, null)));
			}
			options.put(c.getName(), flags);
		}
		return options;
	}
}
