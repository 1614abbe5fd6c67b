package com.ti.ccstudio.project.core.example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.UnaryOperator;

/**
 * The shared set-up of the test JVM, made once: an install with a system setup of device descriptions (two devices
 * of the ISA family {@value #ISA_FAMILY}, one of ISA {@value #ISA} and one of ISA {@value #ISA_X}, and one device
 * whose core names no ISA), the folder of a stand-in compiler of version {@value #TOOL_VERSION} (the stubs' shell
 * script) and a tool folder whose compiler answers no version; then the host booted and its headless
 * initialisation run with {@code -ccs.toolDiscoveryPath} pointing at the folder that holds both tool folders.
 * <p>
 * Use: {@code Fixture.setUp()} first in a test (or its {@code @BeforeClass}).
 */
public final class Fixture {

	public static final String ISA_FAMILY = "MSP430";
	public static final String ISA = "MSP430";
	public static final String ISA_X = "MSP430X";
	/** Device ids: {@code <ISA id>.<id of the device description>}. */
	public static final String DEVICE = ISA + ".MSP430F2274";
	public static final String DEVICE_X = ISA_X + ".MSP430F5529";
	/** The id of the device description whose core names no ISA. */
	public static final String UNKNOWN_DEVICE_RAW_ID = "MYSTERY1";
	public static final String TOOL_VERSION = "18.1.0.LTS";
	/**
	 * The family's build tool names: cl430 for TI tools; a rule of another tool chain carries a version of that tool
	 * chain, as its tool type looks the tool up by the rule's version.
	 */
	public static final String TOOL_NAME_PATTERN = "TI{%430}, TICLANG{%430-clang:TICLANG_1.0}, GNU{msp430-elf-%:GNU_1.0}";
	/** The run-time libraries that the tool's lib/mklib lists. */
	public static final String[] RTS_LIBRARIES = { "rts430.lib", "rts430x.lib" };

	private static File root;
	private static int headlessResult = -1;

	private Fixture() {
	}

	/** Writes the install, the system setup and the tool folders and sets the system properties; once. */
	static synchronized void prepare() throws IOException {
		if (root != null) {
			return;
		}
		File dir = Files.createTempDirectory("ccs-fixture").toFile();
		File install = new File(dir, "install");
		System.setProperty("ccs.installRoot", install.getPath());
		System.setProperty("ccs.baseRoot", new File(install, "ccs_base").getPath());
		System.setProperty("ccs.codegenDir", new File(install, "tools/compiler").getPath());
		System.setProperty("ccs.systemSetupDir", new File(dir, "targetdb").getPath());
		new File(install, "ccs_base/utils").mkdirs();
		new File(install, "tools/compiler").mkdirs();

		String family = " IsaFamily=\"" + ISA_FAMILY + "\" BuildToolNamePattern=\"" + TOOL_NAME_PATTERN + "\""
				+ " OutputFormats=\"ELF:\" Endianness=\"little\"";
		write(new File(dir, "targetdb/devices/msp430f2274.xml"), "<device id=\"MSP430F2274\" partnum=\"MSP430F2274\">\n"
				+ "  <cpu id=\"MSP430\" name=\"MSP430\" isa=\"" + ISA + "\"" + family + "/>\n</device>\n");
		write(new File(dir, "targetdb/devices/msp430f5529.xml"), "<device id=\"MSP430F5529\" partnum=\"MSP430F5529\">\n"
				+ "  <cpu id=\"MSP430\" name=\"MSP430X\" isa=\"" + ISA_X + "\"" + family + "/>\n</device>\n");
		write(new File(dir, "targetdb/devices/mystery1.xml"), "<device id=\"" + UNKNOWN_DEVICE_RAW_ID + "\">\n"
				+ "  <cpu id=\"core0\" name=\"Unknown core\"/>\n</device>\n");

		makeTool(new File(dir, "tools/msp430_" + TOOL_VERSION), TOOL_VERSION);
		makeTool(new File(dir, "tools/msp430_noversion"), null);
		root = dir;
	}

	/**
	 * Lays out a tool folder: bin/cl430 and bin/ar430 (the stand-in compiler), bin/adv430 (the stand-in advice tool),
	 * lib/mklib; version null: none.
	 */
	public static File makeTool(File toolFolder, String version) throws IOException {
		return makeTool(toolFolder, version, seed -> seed + "430");
	}

	/** Lays out a tool folder as {@link #makeTool(File, String)} does, each tool named by name(seed). */
	public static File makeTool(File toolFolder, String version, UnaryOperator<String> name) throws IOException {
		File bin = new File(toolFolder, "bin");
		for (String seed : new String[] { "cl", "ar" }) {
			copyResource("/compiler/cl", new File(bin, name.apply(seed)));
		}
		copyResource("/compiler/adv", new File(bin, name.apply("adv")));
		if (version != null) {
			write(new File(bin, "version"), version + "\n");
		}
		copyResource("/compiler/mklib", new File(toolFolder, "lib/mklib"));
		write(new File(toolFolder, "lib/libraries"), String.join("\n", RTS_LIBRARIES) + "\n");
		new File(toolFolder, "include").mkdirs();
		return toolFolder;
	}

	/** Boots the host and runs its headless initialisation with the tools folder on the discovery path; once. */
	public static synchronized void setUp() throws Exception {
		prepare();
		TestHost.boot();
		if (headlessResult == -1) {
			headlessResult = Host.runHeadless("-ccs.toolDiscoveryPath", toolsFolder().getPath());
		}
	}

	/** @return the result code of the headless initialisation that {@link #setUp()} ran */
	public static int headlessResult() {
		return headlessResult;
	}

	public static File root() {
		return root;
	}

	/** @return the folder on the discovery path that holds the tool folders */
	public static File toolsFolder() {
		return new File(root, "tools");
	}

	/** @return the folder of the stand-in compiler of version {@link #TOOL_VERSION} */
	public static File toolFolder() {
		return new File(toolsFolder(), "msp430_" + TOOL_VERSION);
	}

	/** @return the tool folder whose compiler answers no version */
	public static File noVersionToolFolder() {
		return new File(toolsFolder(), "msp430_noversion");
	}

	public static File systemSetupFolder() {
		return new File(root, "targetdb");
	}

	public static File installFolder() {
		return new File(root, "install");
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void copyResource(String name, File to) throws IOException {
		to.getParentFile().mkdirs();
		try (InputStream in = Fixture.class.getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("resource not found: " + name);
			}
			Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		to.setExecutable(true);
	}
}
