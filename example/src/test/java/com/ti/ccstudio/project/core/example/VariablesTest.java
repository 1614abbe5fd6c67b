/*
 * Checks how the CCS variables resolve through Eclipse's path variable manager, its string
 * variable manager and the managed build's macro provider. The first test uses a plain project and
 * a breadcrumb file to cover the root and products-folder variables. The second uses a project
 * built with the fixture's tool to cover build macros, exported variables, the external build
 * artifact and the variables a system project binds.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.common.project.core.internal.resexplorer.ResourceExplorerBreadcrumbFileReader;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.junit.Test;

public class VariablesTest {

	@Test
	public void rootPathVariablesAndDynamicVariablesResolve() throws Exception {
		// TestHost boots one framework on one workspace per JVM, so projects made by other tests
		// may already exist; that is why the project below is created only if missing.
		TestHost.boot();
		// The expected URIs use canonical paths, so these assertions hold only if the resolvers
		// return canonical locations.
		File install = Fixture.installFolder().getCanonicalFile();
		File base = new File(install, "ccs_base");
		File sdk = Files.createTempDirectory("sdk").toFile().getCanonicalFile();
		new File(sdk, "readme.txt").createNewFile();
		File breadcrumb = File.createTempFile("breadcrumb", ".properties");
		try (FileWriter w = new FileWriter(breadcrumb)) {
			// The path is written with forward slashes because a backslash starts an escape in
			// properties syntax. MY_SDK_ROOT points nowhere and is only checked for being listed.
			w.write("TI_PRODUCTS_DIR=" + sdk.getPath().replace('\\', '/') + "\nMY_SDK_ROOT=/nowhere\n");
		}
		// The property names the breadcrumb file to read and is cleared in the finally block, so
		// later tests do not see this file.
		System.setProperty(ResourceExplorerBreadcrumbFileReader.PROP__FILE, breadcrumb.getPath());
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("varsPlain");
			if (!project.exists())
				project.create(null);
			project.open(null);

			// path variables of a project, through the workspace's resolvers
			IPathVariableManager pathVars = project.getPathVariableManager();
			// CCS_BASE_ROOT is the ccs_base folder under the install root.
			assertEquals(install.toURI(), pathVars.getURIValue("CCS_INSTALL_ROOT"));
			assertEquals(base.toURI(), pathVars.getURIValue("CCS_BASE_ROOT"));
			// TI_PRODUCTS_DIR: the breadcrumb's folder while it has content, else the default folder
			assertTrue(Arrays.asList(pathVars.getPathVariableNames()).contains("MY_SDK_ROOT"));
			// The breadcrumb folder is used here because it still holds readme.txt.
			assertEquals(sdk.toURI(), pathVars.getURIValue("TI_PRODUCTS_DIR"));
			// Deleting its only file empties the folder, so the next lookup falls back to the ti
			// folder under HOME.
			new File(sdk, "readme.txt").delete();
			assertEquals(new File(System.getenv("HOME"), "ti").getCanonicalFile().toURI(),
					pathVars.getURIValue("TI_PRODUCTS_DIR"));
			// a plain project has no codegen tool
			assertNull(pathVars.getURIValue("CG_TOOL_ROOT"));

			// dynamic variables through the string variable manager
			IStringVariableManager strings = VariablesPlugin.getDefault().getStringVariableManager();
			// Substitution yields File.getPath of the system property, so the expected value is
			// normalized in the same way.
			assertEquals(new File(System.getProperty("ccs.installRoot")).getPath(),
					strings.performStringSubstitution("${ccs_install_root}"));
			// Only the variable reference is replaced; the trailing /x stays as written.
			assertEquals(new File(System.getProperty("ccs.baseRoot")).getPath() + "/x",
					strings.performStringSubstitution("${ccs_base_root}/x"));
		} finally {
			System.clearProperty(ResourceExplorerBreadcrumbFileReader.PROP__FILE);
		}
	}

	@Test
	public void projectMacrosPathVariablesAndDynamicVariablesResolve() throws Exception {
		Fixture.setUp();
		IProject project = Fixture.create(Fixture.command("varsMacros"));
		assertTrue(project.isOpen());
		IConfiguration cfg = Fixture.active(project);
		File tool = Fixture.toolFolder();
		String install = System.getProperty("ccs.installRoot");
		// The expansion below joins seven macros with pipes. Both install names give the install
		// root. CCS_UTILS_DIR is base plus /utils, CG_TOOL_ROOT is the tool folder, CG_TOOL_CL is
		// that folder plus /bin/cl430, and DEVICE is the project's device, MSP430F2274.
		String base = System.getProperty("ccs.baseRoot");

		// build macros of the tool-chain's supplier, through the managed build's macro provider
		assertEquals(install + "|" + install + "|" + base + "|" + base + "/utils|" + tool.getPath() + "|"
				+ tool.getPath() + "/bin/cl430|MSP430F2274",
				CTIProjectCoreUtils.expandMacros("${CCS_INSTALL_ROOT}|${CCE_INSTALL_ROOT}|${CCS_BASE_ROOT}|"
						+ "${CCS_UTILS_DIR}|${CG_TOOL_ROOT}|${CG_TOOL_CL}|${DEVICE}", cfg));
		// a name the supplier does not know stays undefined
		IBuildMacroProvider provider = ManagedBuildManager.getBuildMacroProvider();
		// The last argument lets the lookup search the parent contexts, and the name is still not
		// found, so null is returned.
		assertNull(provider.getMacro("NO_SUCH_MACRO", IBuildMacroProvider.CONTEXT_CONFIGURATION, cfg, true));

		// exported variables: EXPORT_FILE_ ones are path variables, the others list macros
		new File(project.getLocation().toFile(), "readme.txt").createNewFile();
		// readme.txt was created through java.io, so the workspace must be refreshed before the
		// project's resources can see it.
		project.refreshLocal(IResource.DEPTH_ONE, null);
		Map<String, String> exports = new LinkedHashMap<String, String>();
		exports.put("EXPORT_FILE_LIB", "${CG_TOOL_ROOT}/lib/mklib");
		exports.put("EXPORT_FILE_README", "readme.txt");
		// The empty element between the two separators is dropped, so this value lists two
		// entries: a and the expanded tool root.
		exports.put("MY_EXPORT", "a||${CG_TOOL_ROOT}");
		CCSProjectSettings.INSTANCE.setDefinedExports(project, exports);
		assertArrayEquals(new String[] { "a", tool.getPath() },
				provider.getMacro("MY_EXPORT", IBuildMacroProvider.CONTEXT_CONFIGURATION, cfg, true).getStringListValue());

		// path variables of the project, through the workspace's resolvers
		IPathVariableManager pathVars = project.getPathVariableManager();
		// As a path variable, CG_TOOL_ROOT resolves to the canonical tool folder, while the macro
		// above gives its plain path.
		assertEquals(tool.getCanonicalFile().toURI(), pathVars.getURIValue("CG_TOOL_ROOT"));
		assertEquals(new File(tool, "lib/mklib").toURI(), pathVars.getURIValue("EXPORT_FILE_LIB"));
		// A relative export value resolves against the project, giving the location of the
		// project's readme.txt.
		assertEquals(project.getFile("readme.txt").getLocationURI(), pathVars.getURIValue("EXPORT_FILE_README"));
		assertNull(pathVars.getURIValue("EXPORT_FILE_NONE"));
		// the build artifact outside the project: a variable for the resources of the build folder only
		cfg.setArtifactName("../../outside/app");
		// The artifact name climbs two levels out of the build folder, so the artifact lies
		// outside the project. EXTERNAL_BUILD_ARTIFACT is then defined for the build folder's
		// resources but not for the project itself.
		IFolder buildFolder = project.getFolder(cfg.getName());
		assertEquals(CTIProjectCoreUtils.getBuildArtifactLocation(cfg).toFile().getCanonicalFile().toURI(),
				buildFolder.getPathVariableManager().getURIValue("EXTERNAL_BUILD_ARTIFACT"));
		assertNull(pathVars.getURIValue("EXTERNAL_BUILD_ARTIFACT"));
		// variables a system project binds for the project as its build applies them: IMPORT_FILE_ ones are path
		// variables, the others list macros
		IProject system = ResourcesPlugin.getWorkspace().getRoot().getProject("varsSystem");
		system.create(null);
		system.open(null);
		// The project name in the system file must match varsMacros for its bindings to reach this
		// project.
		Fixture.write(new File(system.getLocation().toFile(), SystemProjectSettings.SYSTEM_FILE_NAME),
				"<system><project name=\"varsMacros\"><bind variable=\"IMPORT_FILE_CMD\" value=\"/x/app.cmd\"/>"
						+ "<bind variable=\"SYS_VAR\" value=\"v\"/></project></system>");
		// The first project configuration of the loaded system settings is the one for varsMacros,
		// and applying its bindings defines the variables checked next.
		SystemProjectSettings.loadSystemProjectSettings(system).getProjectConfigurations().get(0).applyBindings(null);
		assertEquals("/x/app.cmd", pathVars.getURIValue("IMPORT_FILE_CMD").getPath());
		assertArrayEquals(new String[] { "v" },
				provider.getMacro("SYS_VAR", IBuildMacroProvider.CONTEXT_CONFIGURATION, cfg, true).getStringListValue());

		// dynamic variables naming the project's build variables
		IStringVariableManager strings = VariablesPlugin.getDefault().getStringVariableManager();
		// ccs_eval_var takes project and name, while build_var also takes the configuration; both
		// resolve CG_TOOL_ROOT to the tool folder.
		assertEquals(tool.getPath() + "|" + tool.getPath(), strings.performStringSubstitution(
				"${ccs_eval_var:/varsMacros/CG_TOOL_ROOT}|${build_var:/varsMacros/" + cfg.getName() + "/CG_TOOL_ROOT}"));
	}
}
