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
		String created = run(ws, "create", "h1", Fixture.DEVICE, Fixture.TOOL_VERSION);
		assertTrue(created, created.contains("created h1"));
		File project = new File(ws, "h1");
		Fixture.write(new File(project, "main.c"), "#include \"a.h\"\nint main(void) { return A; }\n");
		Fixture.write(new File(project, "a.h"), "#define A 0\n");
		Fixture.write(new File(project, "b.c"), "int b;\n");
		assertTrue(run(ws, "build", "h1").contains("Build succeeded"));

		new File(project, "a.h").setLastModified(System.currentTimeMillis() + 2000);
		String second = run(ws, "build", "h1");
		assertTrue(second, second.contains("Building file: \"../main.c\"") && second.contains("Build succeeded"));
		assertFalse(second, second.contains("make -k clean") || second.contains("../b.c"));
	}

	/** @return what the Host printed */
	private static String run(File ws, String... command) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path")));
		for (String property : new String[] { "ccs.installRoot", "ccs.baseRoot", "ccs.codegenDir", "ccs.systemSetupDir" }) {
			args.add("-D" + property + "=" + System.getProperty(property));
		}
		args.addAll(Arrays.asList(Host.class.getName(), ws.getPath(), "-ccs.toolDiscoveryPath", Fixture.toolsFolder().getPath()));
		args.addAll(Arrays.asList(command));
		Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}
}
