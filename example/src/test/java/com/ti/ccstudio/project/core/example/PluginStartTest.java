/*
 * Boots the host and checks three things: the plug-in bundle is active, its code generation tool
 * factories for the TI and GNU tool chains are found from extension contributions, and, with no
 * workbench running, the UI bridge and services delegate are null.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.core.ICommonTypes.ToolChain;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class PluginStartTest {

	@Test
	public void pluginStartsAndReadsItsExtensionPoints() throws Exception {
		TestHost.boot();
		assertEquals(Bundle.ACTIVE, TestHost.bundle("com.ti.ccstudio.project.core").getState());
		ProjectCorePlugin plugin = ProjectCorePlugin.getDefault();
		assertNotNull(plugin);
		// contributed by the example host bundle through plugin.xml
		assertNotNull(plugin.getCodegenToolFactory(ToolChain.TI));
		assertNotNull(plugin.getCodegenToolFactory(ToolChain.GNU));
		// no workbench runs: the UI extension points answer null
		assertNull(plugin.getProjectUIBridge());
		assertNull(plugin.getServicesUIDelegate());
	}
}
