/*
 * Tests project creation through ProjectCreator. A CCS project gets its natures, project files,
 * device and per-configuration tool options, and keeps them after it is closed and opened.
 * Validation refuses a taken name, an uninstalled compiler version and an unknown template id. A
 * standard make project gets the make natures and builder arguments. A registered template copies
 * and links files and defines variables. A device whose core asks for a slave project yields a
 * second project. The options helper flattens the tool option values of every configuration into
 * sorted maps, so that whole projects compare in one assertion.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.ti.ccstudio.core.internal.CCSNature;
import com.ti.ccstudio.devicemodel.ACPUProperties;
import com.ti.ccstudio.devicemodel.ACPUProperties.SlaveProjectDirective;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.services.ProjectCreator.StandardMakeProjectCreationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.services.CommonServiceCallback;

import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.make.core.MakeProjectNature;
import org.eclipse.cdt.make.core.scannerconfig.ScannerConfigNature;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.core.ManagedCProjectNature;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.osgi.util.NLS;
import org.junit.Test;

public class ProjectCreationTest {

	@Test
	public void ccsProjectIsCreatedFromTheDefinitionsAndReadBackAfterReopening() throws Exception {
		Fixture.setUp();
		// The callback collects validation errors. A failed creation returns null, so the error
		// text is given as the message of the not-null check.
		CommonServiceCallback callback = new CommonServiceCallback();
		IProject project = ProjectCreator.INSTANCE.createCCSProject(Fixture.command("ccs1"), callback);
		assertNotNull(callback.getErrors().toString(), project);
		assertEquals("[]", callback.getErrors().toString());

		List<String> natures = Arrays.asList(project.getDescription().getNatureIds());
		assertTrue(natures.toString(), natures.containsAll(Arrays.asList(CCSNature.NATURE_ID,
				ManagedCProjectNature.MNG_NATURE_ID, CCProjectNature.CC_NATURE_ID)));
		for (String file : new String[] { ".project", ".cproject", ".ccsproject" }) {
			assertTrue(file, project.getLocation().append(file).toFile().isFile());
		}
		// Only options set on a tool itself appear. Debug sets the include paths, the debugging
		// model and the output name; Release must lack the debugging model.
		Map<String, Map<String, Object>> options = options(project);
		assertEquals("[Debug, Release]", options.keySet().toString());
		Map<String, Object> debug = options.get("Debug");
		assertEquals(Arrays.asList("${PROJECT_ROOT}", "${CG_TOOL_ROOT}/include"), debug.get("Compiler INCLUDE_PATH"));
		assertTrue(String.valueOf(debug.get("Compiler DEBUGGING_MODEL")).endsWith(".SYMDEBUG__DWARF"));
		assertEquals("${ProjName}.out", debug.get("Linker OUTPUT_FILE"));
		assertFalse(options.get("Release").containsKey("Compiler DEBUGGING_MODEL"));
		assertEquals(Fixture.DEVICE, ProjectCoreUtils.getDevice(project).getId());

		// closed and opened again, the project's C description and build info are read back from its files
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		project.close(null);
		project.open(null);
		assertNotSame(info, ManagedBuildManager.getBuildInfo(project));
		assertEquals(options, options(project));
		// After reopening, the managed build's default configuration and CDT's active
		// configuration must be the same one.
		assertEquals(ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getId(),
				CoreModel.getDefault().getProjectDescription(project).getActiveConfiguration().getId());
		assertEquals(Fixture.DEVICE, ProjectCoreUtils.getDevice(project).getId());
	}

	@Test
	public void validateRefusesAnExistingNameAndAnUnknownCompilerVersion() throws Exception {
		Fixture.setUp();
		// A make project takes the name first. The CCS creation with that name must then fail in
		// validation, return null and report only the projectExists message.
		IProject existing = ProjectCreator.INSTANCE.createStandardMakeProject(new StandardMakeProjectCreationCommand("taken"), null);

		CommonServiceCallback callback = new CommonServiceCallback();
		assertNull(ProjectCreator.INSTANCE.createCCSProject(Fixture.command(existing.getName()), callback));
		assertEquals(Arrays.asList(NLS.bind(ProjectCoreMessages.projectCreator_msg_projectExists, "taken")),
				callback.getErrors());

		CCSProjectCreationCommand cmd = Fixture.command("other");
		// 99.1.0.LTS is not an installed compiler version. The error must name it, and no project
		// "other" may be left in the workspace.
		cmd.toolVersion = Version.parse("99.1.0.LTS");
		callback = new CommonServiceCallback();
		assertNull(ProjectCreator.INSTANCE.createCCSProject(cmd, callback));
		assertEquals(Arrays.asList(NLS.bind(ProjectCoreMessages.projectCreator_msg_badCGT_notInstalled, "99.1.0.LTS")),
				callback.getErrors());
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("other").exists());
	}

	@Test
	public void standardMakeProjectGetsTheMakeNatures() throws Exception {
		TestHost.boot();
		StandardMakeProjectCreationCommand cmd = new StandardMakeProjectCreationCommand("make1");
		cmd.makefileName = "a.mak";
		IProject project = ProjectCreator.INSTANCE.createStandardMakeProject(cmd, null);
		// The expected natures are exactly C, C++, make and scanner configuration, in that order.
		assertEquals(Arrays.asList(CCProjectNature.C_NATURE_ID, CCProjectNature.CC_NATURE_ID,
				MakeProjectNature.NATURE_ID, ScannerConfigNature.NATURE_ID), Arrays.asList(project.getDescription().getNatureIds()));
		// makefileName a.mak appears as "-k -f a.mak" in the arguments of the first build command.
		assertEquals("-k -f a.mak", project.getDescription().getBuildSpec()[0].getArguments()
				.get("org.eclipse.cdt.make.core.build.arguments"));
	}

	@Test
	public void aRegisteredTemplateCopiesAndLinksItsFilesAndDefinesItsVariables() throws Exception {
		Fixture.setUp();
		CCSProjectCreationCommand cmd = Fixture.command("fromTemplate");
		// The id of a template registered in the host. A template id that no template has is
		// refused further down.
		cmd.templateId = "com.ti.ccstudio.project.core.example.hello";
		IProject project = Fixture.create(cmd);

		IFile main = project.getFile("main.c");
		// main.c is copied into the project, not linked. doc/README.txt is linked to a file that
		// exists, and HELLO_ROOT resolves to the project's src folder.
		assertTrue(main.exists() && !main.isLinked());
		assertTrue(Fixture.read(project, "main.c").startsWith("int main"));
		IFile readme = project.getFile("doc/README.txt");
		assertTrue(readme.isLinked());
		assertTrue(new File(readme.getLocationURI()).isFile());
		IPathVariableManager pathVariables = project.getPathVariableManager();
		assertEquals(project.getLocation().append("src").toFile().toURI(),
				pathVariables.resolveURI(pathVariables.getURIValue("HELLO_ROOT")));
		// The project is reopened before HELLO_GREETING is read, so the check shows the variable
		// is stored as "hello" in every configuration.
		project.close(null);
		project.open(null);
		for (ICConfigurationDescription cd : CoreModel.getDefault().getProjectDescription(project, false).getConfigurations()) {
			assertEquals(cd.getName(), "hello", CCorePlugin.getUserVarSupplier().getMacro("HELLO_GREETING", cd).getStringValue());
		}

		// an id that no template has is refused
		cmd = Fixture.command("noTemplate");
		cmd.templateId = "no.such.template";
		CommonServiceCallback callback = new CommonServiceCallback();
		assertNull(ProjectCreator.INSTANCE.createCCSProject(cmd, callback));
		assertEquals(Arrays.asList(NLS.bind(ProjectCoreMessages.projectModifier_msg_badTemplateId, "no.such.template")),
				callback.getErrors());
	}

	@Test
	public void aCoreThatAsksForASlaveProjectGetsItCreatedAndItsOverridesApplied() throws Exception {
		Fixture.setUp();
		// The device's core asks for a slave project. createWithSlaveProjects returns the main
		// project first and then the slave, which is named after the main project with "_second"
		// and gets its own device.
		CCSProjectCreationCommand cmd = new CCSProjectCreationCommand("multi", Device.getInstance(Fixture.HETERO_DEVICE));
		cmd.toolVersion = Version.parse(Fixture.TOOL_VERSION);
		CommonServiceCallback callback = new CommonServiceCallback();
		List<IProject> projects = Host.createWithSlaveProjects(cmd, callback);
		assertEquals("[]", callback.getErrors().toString());
		assertEquals(2, projects.size());
		IProject master = projects.get(0);
		IProject slave = projects.get(1);
		assertEquals("multi_second", slave.getName());
		assertEquals(Fixture.HETERO_SLAVE_DEVICE, ProjectCoreUtils.getDevice(slave).getId());

		// the main project records the slave project and takes its overrides, also when opened again
		master.close(null);
		master.open(null);
		assertEquals(Collections.singleton(ACPUProperties.PROP__SLAVE_PROJECT), CCSProjectSettings.getCreateSlaveProjects(master));
		assertTrue(Fixture.defines(Fixture.compiler(master)).contains("WITH_SECOND"));
		assertFalse(Fixture.defines(Fixture.compiler(slave)).contains("WITH_SECOND"));

		// a directive that sets onByDefault to false asks for no slave project
		assertFalse(SlaveProjectDirective.parse(ACPUProperties.PROP__SLAVE_PROJECT, "slaveCpuId:second;onByDefault:false").onByDefault);
	}

	/** Per configuration name: the values set on its tools ("Compiler TAG"), by the option tag. */
	private static Map<String, Map<String, Object>> options(IProject project) throws Exception {
		// TreeMaps sort configuration names and keys, so toString and equality do not depend on
		// iteration order; for example the key set prints as "[Debug, Release]".
		Map<String, Map<String, Object>> result = new TreeMap<>();
		for (IConfiguration c : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()) {
			Map<String, Object> values = new TreeMap<>();
			for (ITool t : c.getTools()) {
				for (IOption o : t.getOptions()) {
					// Only options held by this tool itself are kept, so values that come from
					// elsewhere are not counted twice.
					if (o.getOptionHolder() == t) {
						String id = o.getSuperClass().getId();
						// The key is the last word of the tool's name plus the last dot-separated
						// part of the option superclass's id. For example, a tool named "X
						// Compiler" whose superclass id ends in ".INCLUDE_PATH" gives "Compiler
						// INCLUDE_PATH".
						values.put(t.getName().replaceFirst(".* ", "") + " " + id.substring(id.lastIndexOf('.') + 1),
								o.getValue());
					}
				}
			}
			result.put(c.getName(), values);
		}
		return result;
	}
}
