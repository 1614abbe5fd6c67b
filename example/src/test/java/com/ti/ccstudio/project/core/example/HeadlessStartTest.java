/*
 * Drives the headless start-up options of the command line in one sequence: adding a tool
 * discovery path, replacing it, building and then cache-copying the run-time libraries, restoring
 * it, passing a folder that does not exist, and scanning a product container. The discovery path
 * lives in the singleton CodegenToolDiscoveryManager and lasts across runs, so each step starts
 * from the state the previous one left. The finally block puts the fixture's tools folder back, so
 * other tests still find the tool of the fixture's version.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductDiscoveryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.Test;

public class HeadlessStartTest {

	@Test
	public void startupOptionsOfTheCommandLine() throws Exception {
		Fixture.setUp();
		ISAFamily family = ISAFamily.getInstance(Fixture.ISA_FAMILY);
		File root = Files.createTempDirectory("headless").toFile();
		File tools = new File(root, "tools");
		// This version differs from the fixture's 18.1.0.LTS, so the version check below proves
		// that the bin/version file of this folder was read.
		File tool = Fixture.makeTool(new File(tools, "msp430_18.12.0.LTS"), "18.12.0.LTS");
		try {
			// a discovery path makes its tools known
			assertEquals(0, Host.runHeadless("-ccs.toolDiscoveryPath", tools.getPath()));
			// toolIn matches by folder, and also returns tools that are not supported.
			CodegenToolDescriptor found = Fixture.toolIn(family, tool);
			assertNotNull(found);
			assertEquals(Version.parse("18.12.0.LTS"), found.getVersion());

			// :replace leaves only the given entries active; the run-time libraries that lib/mklib lists are built
			assertEquals(0, Host.runHeadless("-ccs.toolDiscoveryPath:replace", tools.getPath(), "-ccs.generateRtsLibraries"));
			assertEquals(Collections.<IPath> singleton(new Path(tools.getPath())),
					CodegenToolDiscoveryManager.INSTANCE.getDiscoveryPath());
			// After :replace, the fixture's tool folder is inactive and its tool is no longer
			// discovered.
			assertNull(Fixture.toolIn(family, Fixture.toolFolder()));
			// delete returns true only for an existing file, so this both proves that the
			// libraries were built and removes them for the cache run.
			for (String library : Fixture.RTS_LIBRARIES) {
				assertTrue(library, new File(tool, "lib/" + library).delete());
			}
			// a second run copies them from the cache, also when mklib indents its list
			Fixture.write(new File(tool, "lib/libraries"), "  " + String.join("\n  ", Fixture.RTS_LIBRARIES) + "\n");
			String out = captureOutputOf("-ccs.generateRtsLibraries");
			// With the two names of RTS_LIBRARIES, the output must read "(2 in total)".
			assertTrue(out, out.contains("(" + Fixture.RTS_LIBRARIES.length + " in total)"));
			for (String library : Fixture.RTS_LIBRARIES) {
				assertTrue(new File(tool, "lib/" + library).isFile());
			}
			assertTrue(out, out.contains("copied from cache"));

			// :restore makes the other entries active again
			assertEquals(0, Host.runHeadless("-ccs.toolDiscoveryPath:restore"));
			assertNotNull(Fixture.toolIn(family, Fixture.toolFolder()));

			// a discovery path that does not exist adds nothing and fails no run
			String before = CodegenToolDiscoveryManager.INSTANCE.getCodegenTools(family, true).toString();
			assertEquals(0, Host.runHeadless("-ccs.toolDiscoveryPath", new File(root, "missing").getPath()));
			assertEquals(before, CodegenToolDiscoveryManager.INSTANCE.getCodegenTools(family, true).toString());

			// a product container is scanned one level down, skipping .git folders
			File container = new File(root, "products");
			new File(container, "plain").mkdirs();
			new File(container, "repo/.git").mkdirs();
			assertEquals(0, Host.runHeadless("-ccs.productDiscoveryPath", container.getPath()));
			Set<IPath> productPath = new HashSet<IPath>(ProductDiscoveryManager.INSTANCE.getDiscoveryPath());
			assertTrue(productPath.contains(new Path(container.getPath())));
			assertTrue(productPath.contains(new Path(container.getPath()).append("plain")));
			assertFalse(productPath.contains(new Path(container.getPath()).append("repo")));
		} finally {
			// back to the fixture's discovery path for the other tests
			Host.runHeadless("-ccs.toolDiscoveryPath:reset", Fixture.toolsFolder().getPath());
		}
	}

	/**
	 * Runs the host with System.out pointed at a buffer and returns what it printed; the finally
	 * block puts the old stream back even when the run fails or the exit-code assertion throws.
	 */
	private static String captureOutputOf(String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			// Exit code 0 is required; a failing run still restores System.out before the error
			// surfaces.
			assertEquals(0, Host.runHeadless(args));
		} finally {
			System.setOut(stdout);
		}
		// Decoded with the platform's default charset, the same one the PrintStream encoded with.
		return buffer.toString();
	}
}
