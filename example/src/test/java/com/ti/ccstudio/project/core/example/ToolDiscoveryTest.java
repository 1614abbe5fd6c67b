/*
 * Checks, on the booted test host, that codegen tool discovery lists the fixture's compiler with
 * its version and loads the build definitions generated for it. It also checks that pre-generating
 * a project's build definitions reports only those base tool chains that no discovered tool can
 * supply.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;

public class ToolDiscoveryTest {

	@Test
	public void discoveredToolHasItsVersionAndItsBuildDefinitionsAreLoaded() throws Exception {
		Fixture.setUp();
		ISAFamily family = ISAFamily.getInstance(Fixture.ISA_FAMILY);
		Version version = Version.parse(Fixture.TOOL_VERSION);

		CodegenToolDescriptor tool = Fixture.toolIn(family, Fixture.toolFolder());
		assertNotNull(tool);
		assertEquals(version, tool.getVersion());
		// Looking the tool up by family and version must yield the same descriptor that was found
		// in the tool folder.
		assertEquals(tool, CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(family, version));
		// the folder whose compiler answers no version is not listed
		assertNull(Fixture.toolIn(family, Fixture.noVersionToolFolder()));

		// the build definitions generated from the template of the definition version are loaded
		Version definitionVersion = tool.getDefinition().getVersion();
		// The factory maps the tool version to definition version 18.0, and that version gives the
		// v18_0 segment of the tool chain ID checked below.
		assertEquals(Version.parse("18.0"), definitionVersion);
		assertEquals(definitionVersion, CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(family, version));
		assertNotNull(ManagedBuildManager.getProjectType("com.ti.ccstudio.buildDefinitions.MSP430.ProjectType"));
		assertNotNull(ManagedBuildManager.getExtensionToolChain("com.ti.ccstudio.buildDefinitions.MSP430.v18_0.exe.DebugToolchain"));
		// The compiler and linker are looked up among the extension definitions, so these checks
		// pass only if the generated definition file was loaded into the managed build.
		ITool compiler = ProjectCoreUtils.getExtensionCompilerTool(family, version);
		assertNotNull(compiler);
		assertNotNull(ProjectCoreUtils.getIncludePathOption(compiler));
		assertNotNull(ProjectCoreUtils.getOutputFileOption(ProjectCoreUtils.getExtensionLinkerTool(family, version)));
	}

	@Test
	public void preGenerationNamesTheToolChainsThatNoDiscoveredToolProvides() throws Exception {
		Fixture.setUp();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("preGenerated");
		project.create(null);
		project.open(null);
		// Only superClass values with the build definitions prefix are read from .cproject. v18_0
		// can come from the discovered tool, but no discovered tool has a definition version that
		// composes the v99_0 prefix, so regeneration cannot supply it.
		String available = "com.ti.ccstudio.buildDefinitions.MSP430.v18_0.exe.DebugToolchain";
		String missing = "com.ti.ccstudio.buildDefinitions.MSP430.v99_0.exe.DebugToolchain";
		String cproject = "<cproject><toolChain superClass=\"" + available + "\"/><toolChain superClass=\"" + missing
				+ "\"/></cproject>";
		project.getFile(".cproject").create(new ByteArrayInputStream(cproject.getBytes(StandardCharsets.UTF_8)), true, null);
		// The set holds only the IDs still unloaded after regeneration, in .cproject order; if
		// none were missing the method would return null instead of an empty set.
		assertEquals(Collections.singleton(missing), BuildModelLoader.INSTANCE.preGenerateDynamicBuildDefinitions(project));
	}
}
