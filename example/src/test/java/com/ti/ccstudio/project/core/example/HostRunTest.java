/*
 * Starts the Host in a fresh JVM for each command, on one workspace folder, and checks what the
 * printed output shows: a second build recompiles only the file whose header changed, and
 * discovery-path changes outlive the run that made them. run() rebuilds the java command line from
 * this JVM's java.home and class path and forwards the four ccs properties that Fixture.prepare()
 * sets, so every child sees the same install and system setup. Only prepare() is called, because
 * the children boot their own hosts.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the example's Host as a user does, one JVM a command on the same workspace folder: each run starts where the
 * last one saved the workspace.
 */
public class HostRunTest {

	@Test
	public void aLaterRunBuildsOnlyWhatChanged() throws Exception {
		Fixture.prepare();
		File ws = Files.createTempDirectory("hostws").toFile();
		// Only this first run names the tools folder; later runs rely on the discovery path the
		// workspace saved.
		String created = run(ws, "-ccs.toolDiscoveryPath", Fixture.toolsFolder().getPath(), "create", "h1", Fixture.DEVICE,
				Fixture.TOOL_VERSION);
		assertTrue(created, created.contains("created h1"));
		File project = new File(ws, "h1");
		// Sources are written straight to disk, outside the workspace API, so the next run must
		// pick them up from the file system.
		Fixture.write(new File(project, "main.c"), "#include \"a.h\"\nint main(void) { return A; }\n");
		Fixture.write(new File(project, "a.h"), "#define A 0\n");
		Fixture.write(new File(project, "b.c"), "int b;\n");
		assertTrue(run(ws, "build", "h1").contains("Build succeeded"));

		// Dates a.h two seconds ahead instead of sleeping, so make sees it as newer than main's
		// object file.
		new File(project, "a.h").setLastModified(System.currentTimeMillis() + 2000);
		String second = run(ws, "build", "h1");
		assertTrue(second, second.contains("Building file: \"../main.c\"") && second.contains("Build succeeded"));
		// The second build must neither clean nor compile b.c, which does not include a.h.
		assertFalse(second, second.contains("make -k clean") || second.contains("../b.c"));
	}

	@Test
	public void theToolDiscoveryPathLastsAcrossRuns() throws Exception {
		Fixture.prepare();
		File ws = Files.createTempDirectory("hostws").toFile();
		run(ws, "-ccs.toolDiscoveryPath", Fixture.toolsFolder().getPath());
		// :replace with an empty folder leaves no active tool of the fixture's version.
		run(ws, "-ccs.toolDiscoveryPath:replace", Files.createTempDirectory("notools").toFile().getPath());
		// the tools folder that :replace set inactive stays inactive, and :restore makes it active again
		String inactive = run(ws, "create", "d1", Fixture.DEVICE, Fixture.TOOL_VERSION);
		assertFalse(inactive, inactive.contains("created d1"));
		// :restore and create in one run: the option takes effect before the command.
		String restored = run(ws, "-ccs.toolDiscoveryPath:restore", "create", "d2", Fixture.DEVICE, Fixture.TOOL_VERSION);
		assertTrue(restored, restored.contains("created d2"));
		// d2's compiler version no longer discovered: another project still builds
		File other = Files.createTempDirectory("othertools").toFile();
		Fixture.makeTool(new File(other, "msp430_21.6.1.LTS"), "21.6.1.LTS");
		// After this replace, d2's version 18.1.0.LTS is no longer discovered, yet d3 built with
		// 21.6.1.LTS must still build.
		run(ws, "-ccs.toolDiscoveryPath:replace", other.getPath(), "create", "d3", Fixture.DEVICE, "21.6.1.LTS");
		Fixture.write(new File(ws, "d3/main.c"), "int main(void) { return 0; }\n");
		String built = run(ws, "build", "d3");
		assertTrue(built, built.contains("Build succeeded"));
	}

	/** @return what the Host printed, given the arguments that follow the workspace */
	private static String run(File ws, String... arguments) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path")));
		for (String property : new String[] { "ccs.installRoot", "ccs.baseRoot", "ccs.codegenDir", "ccs.systemSetupDir" }) {
			args.add("-D" + property + "=" + System.getProperty(property));
		}
		args.addAll(Arrays.asList(Host.class.getName(), ws.getPath()));
		args.addAll(Arrays.asList(arguments));
		// stderr is merged into stdout, so the returned text holds both.
		Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
		// Reading to end of stream before waitFor keeps the child from blocking on a full pipe;
		// the exit code is ignored and tests judge by the text.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}
}
