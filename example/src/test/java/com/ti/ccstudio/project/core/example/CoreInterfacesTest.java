/*
 * Checks how this plug-in is wired into the common project core, and a few platform behaviours it
 * relies on. The common plug-in's interface factory must return this plug-in's singleton services.
 * ProjectAttributes built from a created configuration must report its device and tool. A shallow
 * copy must keep a link whose target is missing. Workspace path variables must be visible as CDT
 * variables. The message bundle must be fully loaded. The class boots the host once; only the
 * attributes test also calls Fixture.setUp.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.initializer.CCSConfigurationInitializer;
import com.ti.ccstudio.project.core.internal.initializer.CCSProjectInitializer;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.common.core.ICommonTypes.DeviceFamily;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.IProjectCoreInterfaceFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.internal.core.cdtvariables.CdtVariableManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Suppresses the warnings for the internal CDT and plug-in classes used here, such as
 * CdtVariableManager.
 */
@SuppressWarnings("restriction")
public class CoreInterfacesTest {

	@BeforeClass
	public static void boot() throws Exception {
		TestHost.boot();
	}

	@Test
	public void hostGetsThisPluginsImplementationsFromTheRegisteredFactory() {
		CommonProjectCorePlugin common = CommonProjectCorePlugin.getDefault();
		IProjectCoreInterfaceFactory factory = common.getInterfaceFactory();
		// assertSame requires the very same instances that the plug-in uses, not just equal ones.
		assertSame(CodegenToolDiscoveryManager.INSTANCE, factory.getCodegenToolDiscoveryManager());
		assertSame(CCSProjectSettings.INSTANCE, factory.getProjectSettingsManager());
		assertSame(ProjectCreator.INSTANCE, factory.getProjectCreationService());
		assertTrue(common.getProjectInitializer(null) instanceof CCSProjectInitializer);
	}

	@Test
	public void projectAttributesOfACreatedConfigurationAnswerItsDeviceAndTool() throws Exception {
		Fixture.setUp();
		Device device = Device.getInstance(Fixture.DEVICE);
		CCSProjectCreationCommand cmd = Fixture.command("coreAttributes");
		IProject project = Fixture.create(cmd);
		// The attributes are read from the project's default configuration, just after the project
		// is created.
		IConfiguration configuration = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();

		assertTrue(CommonProjectCorePlugin.getDefault().getConfigurationInitializer(configuration)
				instanceof CCSConfigurationInitializer);
		// the host asks through its own class, which goes to the registered factory
		ProjectAttributes attributes = ProjectAttributes.createFrom(configuration);
		assertEquals(device.getId(), attributes.deviceId);
		assertTrue(attributes.isRealDevice);
		// The device fields come from Device itself, and the tool version comes from the creation
		// command.
		assertEquals(device.toCommonType(), attributes.deviceVariant);
		assertEquals(DeviceFamily.fromString(Fixture.ISA_FAMILY), attributes.deviceFamily);
		assertEquals(cmd.toolVersion, attributes.toolVersion);
		assertFalse(attributes.deviceProperties.isEmpty());
	}

	@Test
	public void copyingAFolderWithALinkWhoseTargetIsMissingGoesThrough() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("linkCopy");
		project.create(null);
		project.open(null);
		IFolder folder = project.getFolder("src");
		folder.create(true, true, null);
		// the target lies under a plain file, so it is missing and cannot be checked: the copy
		// recreates the link, which needs IResource.ALLOW_MISSING_LOCAL
		File plainFile = Files.createTempFile("notADir", ".txt").toFile();
		// The target lies beneath a plain file, so it can never exist; ALLOW_MISSING_LOCAL lets
		// the link be created anyway.
		IPath target = new Path(plainFile.getAbsolutePath()).append("data.c");
		folder.getFile("data.c").createLink(target, IResource.ALLOW_MISSING_LOCAL, null);

		// With SHALLOW, a linked file is copied as a link, so the copy must point at the same
		// missing target.
		folder.copy(new Path("copy"), IResource.SHALLOW, null);

		IFile copied = project.getFile("copy/data.c");
		assertTrue(copied.isLinked());
		assertEquals(target, copied.getLocation());
	}

	@Test
	public void cdtVariablesIncludeTheWorkspacePathVariables() throws Exception {
		File dir = Files.createTempDirectory("pathvar").toFile();
		ResourcesPlugin.getWorkspace().getPathVariableManager().setURIValue("CORE_TEST_ROOT", dir.toURI());

		CdtVariableManager manager = CdtVariableManager.getDefault();
		ICdtVariable variable = manager.getVariable("CORE_TEST_ROOT", null);
		// Path.toString gives the portable form with forward slashes, which is the form the CDT
		// variable must return.
		assertEquals(new Path(dir.getAbsolutePath()).toString(), variable.getStringValue());
		// Shows that the variable also resolves inside a larger expression, not only when it is
		// looked up alone.
		assertEquals(variable.getStringValue() + "/lib", manager.resolveValue("${CORE_TEST_ROOT}/lib", null, null, null));
	}

	@Test
	public void messagesAreLoadedAndBound() throws Exception {
		// The message has two placeholders, filled here with the format and the version.
		assertEquals("Output format ELF is not supported by code generation tools version 20.2.0.",
				NLS.bind(ProjectCoreMessages.projectCoreUtils_msg_outputFormatNotSupported, "ELF", "20.2.0"));
		// An NLS field whose key is missing from the properties file gets a value that starts with
		// "NLS missing message", so each public static String field is checked.
		for (Field f : ProjectCoreMessages.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
				assertFalse(f.getName(), ((String) f.get(null)).startsWith("NLS missing message"));
			}
		}
	}
}
