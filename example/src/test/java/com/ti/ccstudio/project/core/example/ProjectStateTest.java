/*
 * Checks how CCS projects react to workspace changes. Each test changes projects through platform
 * or plug-in calls, then calls Fixture.settle before asserting on the active configuration, build
 * exclusions, project references or migrated settings. Projects come from the create helper. All
 * tests share the workspace prepared once by Fixture.setUp, so each test uses its own project
 * names.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.services.ProjectImporter;
import com.ti.ccstudio.project.core.services.ProjectImporter.ProjectImportCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.internal.core.BuildConsole;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.Path;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Project state tracking: the host's project state monitor, driven by the workspace, calls the
 * plug-in's ProjectStateListener and its implicit legacy project migrator through the registry.
 */
public class ProjectStateTest {

	/**
	 * A post-build step in its older form. Opening a CCS project migrates it to "${CG_TOOL_HEX}
	 * out.hex", keeping the " out.hex" argument, while a project without the CCS nature keeps this
	 * text unchanged.
	 */
	private static final String OLD_HEX_STEP = "${CG_TOOL_ROOT}/bin/hex${CG_TOOL_SUFFIX} out.hex";

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.setUp();
	}

	@Test
	public void importMakesTheDefaultConfigurationActive() throws Exception {
		// The project lives in a temporary folder outside the workspace, so it can be imported
		// again from the same place.
		File location = new File(Files.createTempDirectory("state").toFile(), "state_import");
		IProject project = create("state_import", location);
		IConfiguration release = CTIProjectCoreUtils.findBuildConfigurationByName("Release", project);
		// Precondition: Release must not already be active, or the later checks for Release would
		// pass without the import doing anything.
		assertNotEquals(release, Fixture.active(project));
		CCSProjectSettings.setDefaultBuildConfiguration(project, release, true);
		Fixture.settle();
		// From here the project comes back only by importing its folder, so its active
		// configuration can only come from what the default setting saved there.
		Fixture.forget(project);

		CommonServiceCallback callback = new CommonServiceCallback();
		IProject imported = ProjectImporter.INSTANCE.importProject(
				new ProjectImportCommand(new Path(location.getAbsolutePath())), callback);
		assertEquals(Collections.emptyList(), callback.getErrors());
		Fixture.settle();
		assertEquals("Release", Fixture.active(imported).getName());
		// kept in the project's metadata
		imported.close(null);
		imported.open(null);
		Fixture.settle();
		assertEquals("Release", Fixture.active(imported).getName());
	}

	@Test
	public void removedFileLosesItsExclusionAndExcludeFilesExcludeTheirFolder() throws Exception {
		IProject project = create("state_files", null);
		IConfiguration debug = Fixture.active(project);
		IFile file = project.getFile("gone.c");
		Fixture.write(file, "int gone;\n");
		// Returns true because the exclusion is newly set; the delete below must then clear it.
		assertTrue(CTIProjectCoreUtils.excludeFromBuild(file, debug, true));
		file.delete(true, null);
		Fixture.settle();
		// The handle still names the deleted file; once the deletion is settled, Debug no longer
		// lists it as excluded.
		assertFalse(CTIProjectCoreUtils.isExcludedFromBuild(file, debug));

		IFolder folder = project.getFolder("skipped");
		folder.create(true, true, null);
		IFile marker = folder.getFile(".exclude");
		Fixture.write(marker, "");
		Fixture.settle();
		// The folder is excluded in every configuration of the project, not only the active one;
		// the configuration name is the failure message.
		for (IConfiguration c : CTIProjectCoreUtils.getManagedProject(project).getConfigurations()) {
			assertTrue(c.getName(), CTIProjectCoreUtils.isExcludedFromBuild(folder, c));
		}
		marker.delete(true, null);
		Fixture.settle();
		assertFalse(CTIProjectCoreUtils.isExcludedFromBuild(folder, debug));
	}

	@Test
	public void buildTakesAnAddedProjectReferenceBeforeWritingTheMakefiles() throws Exception {
		IProject lib = create("state_lib", null);
		IProject app = create("state_app", null);
		Fixture.write(lib.getFile("lib.c"), "int lib;\n");
		Fixture.write(app.getFile("app.c"), "int app;\n");
		Fixture.settle();
		// a reference added on the platform's side only
		IProjectDescription description = app.getDescription();
		description.setReferencedProjects(new IProject[] { lib });
		app.setDescription(description, null);

		// Taken before the build, so the start-time check below shows the library was built during
		// this build and not earlier.
		long start = System.nanoTime();
		assertTrue(Host.build(app.getName()));
		// The CDT reference information of the active configuration now holds the library, picked
		// up from the platform-side reference.
		assertTrue(CoreModel.getDefault().getProjectDescription(app).getActiveConfiguration().getReferenceInfo()
				.containsKey(lib.getName()));
		// the builder of the application built the project it now references first
		assertTrue(start < BuildConsole.getStartTime(lib));
		assertTrue(BuildConsole.getStartTime(lib) < BuildConsole.getStartTime(app));
		assertTrue(lib.getLocation().append("Debug/lib.obj").toFile().isFile());
		// The platform's reference list still holds exactly the library.
		assertEquals(Arrays.asList(lib), Arrays.asList(app.getReferencedProjects()));
	}

	@Test
	public void olderCCSProjectIsMigratedWhenOpenedOtherProjectsAreLeftAlone() throws Exception {
		IProject project = create("state_old", null);
		IProject other = create("state_other", null);
		IProjectDescription description = other.getDescription();
		// Removing the CCS nature makes the second project a non-CCS project, as the last
		// assertion confirms, so it is the control case.
		description.setNatureIds(Arrays.stream(description.getNatureIds())
				.filter(n -> !n.equals("com.ti.ccstudio.core.ccsNature")).toArray(String[]::new));
		other.setDescription(description, null);
		for (IProject p : new IProject[] { project, other }) {
			IConfiguration c = Fixture.active(p);
			// Both projects are made to look older, with MBS version tag 5.0.0 and the old hex
			// step, and are saved to disk.
			CTIProjectCoreUtils.getConfigurationSettings(c).set("CCS_MBS_VERSION", "5.0.0");
			c.setPostbuildStep(OLD_HEX_STEP);
			assertTrue(CTIProjectCoreUtils.saveBuildInfo(p));
		}
		Fixture.settle();

		// Closing and opening each project is what sets off the migration check.
		for (IProject p : new IProject[] { project, other }) {
			p.close(null);
			p.open(null);
		}
		Fixture.settle();

		IConfiguration migrated = Fixture.active(project);
		assertEquals("${CG_TOOL_HEX} out.hex", migrated.getPostbuildStep());
		// The tag is raised to the current CCS_MBS_VERSION, and the new step also reaches the
		// .cproject file on disk.
		assertEquals(CCSConfigurationSettings.CCS_MBS_VERSION, ProjectCoreUtils.getCCSMBSVersionTag(migrated));
		assertTrue(Files.readString(project.getLocation().append(".cproject").toFile().toPath()).contains("${CG_TOOL_HEX}"));

		IConfiguration untouched = Fixture.active(other);
		// The project without the CCS nature keeps both its old step and its 5.0.0 tag.
		assertEquals(OLD_HEX_STEP, untouched.getPostbuildStep());
		assertEquals(Version.parse("5.0.0"), ProjectCoreUtils.getCCSMBSVersionTag(untouched));
		assertFalse(ProjectCoreUtils.isCCSProject(other));
	}

	/** Creates a CCS project (at the location, or in the workspace for null) and waits for its events. */
	private static IProject create(String name, File location) throws Exception {
		CCSProjectCreationCommand cmd = Fixture.command(name);
		if (location != null) {
			cmd.location = new Path(location.getAbsolutePath());
		}
		IProject project = Fixture.create(cmd);
		Fixture.settle();
		return project;
	}
}
