package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertNotNull;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The shared set-up of the test JVM, made once: an install with a system setup of device descriptions (two devices
 * of the ISA family {@value #ISA_FAMILY}, one of ISA {@value #ISA} and one of ISA {@value #ISA_X}, one device with a
 * core of each, one device that the compiler of {@value #TOOL_VERSION} no longer supports, and one device whose core
 * names no ISA), the folder of a stand-in compiler of version {@value #TOOL_VERSION} (the stubs' shell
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
	/**
	 * The devices of a description with two cores: the main core (of ISA {@value #ISA}) asks for a slave project for
	 * the second (of ISA {@value #ISA_X}), whose compiler options it overrides while the slave project is made.
	 */
	public static final String HETERO_DEVICE = ISA + ".MSP430HET1";
	public static final String HETERO_SLAVE_DEVICE = ISA_X + ".MSP430HET1";
	/** A device that compilers from version {@value #TOOL_VERSION} on no longer support. */
	public static final String OLD_DEVICE = ISA + ".MSP430OLD1";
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
		// the IDE's eclipse folder and its make (utils/gmake/gmake beside it), which standard make projects run
		new File(install, "eclipse").mkdirs();
		write(new File(install, "utils/gmake/gmake"), "#!/bin/sh\nexec make \"$@\"\n");
		new File(install, "utils/gmake/gmake").setExecutable(true);

		String family = " IsaFamily=\"" + ISA_FAMILY + "\" BuildToolNamePattern=\"" + TOOL_NAME_PATTERN + "\""
				+ " OutputFormats=\"ELF:\" Endianness=\"little\"";
		write(new File(dir, "targetdb/devices/msp430f2274.xml"), "<device id=\"MSP430F2274\" partnum=\"MSP430F2274\">\n"
				+ "  <cpu id=\"MSP430\" name=\"MSP430\" isa=\"" + ISA + "\"" + family + "/>\n</device>\n");
		write(new File(dir, "targetdb/devices/msp430f5529.xml"), "<device id=\"MSP430F5529\" partnum=\"MSP430F5529\">\n"
				+ "  <cpu id=\"MSP430\" name=\"MSP430X\" isa=\"" + ISA_X + "\"" + family + "/>\n</device>\n");
		write(new File(dir, "targetdb/devices/msp430het1.xml"), "<device id=\"MSP430HET1\" partnum=\"MSP430HET1\">\n"
				+ "  <cpu id=\"main\" name=\"MSP430\" isa=\"" + ISA + "\"" + family + ">\n"
				+ "    <property name=\"SlaveProject\" value=\"slaveCpuId:second;projNameSuffix:_second;onByDefault;"
				+ "@CompilerBuildOptions:--define=WITH_SECOND\"/>\n  </cpu>\n"
				+ "  <cpu id=\"second\" name=\"MSP430X\" isa=\"" + ISA_X + "\"" + family + "/>\n</device>\n");
		write(new File(dir, "targetdb/devices/msp430old1.xml"), "<device id=\"MSP430OLD1\" partnum=\"MSP430OLD1\">\n"
				+ "  <cpu id=\"MSP430\" name=\"MSP430\" isa=\"" + ISA + "\"" + family + ">\n"
				+ "    <property name=\"EndCodegenVersion\" value=\"" + TOOL_VERSION + "\"/>\n  </cpu>\n</device>\n");
		write(new File(dir, "targetdb/devices/mystery1.xml"), "<device id=\"" + UNKNOWN_DEVICE_RAW_ID + "\">\n"
				+ "  <cpu id=\"core0\" name=\"Unknown core\"/>\n</device>\n");

		makeTool(new File(dir, "tools/msp430_" + TOOL_VERSION), TOOL_VERSION);
		makeTool(new File(dir, "tools/msp430_noversion"), null);
		root = dir;
	}

	/**
	 * Lays out a tool folder: bin/cl430 and bin/ar430 (the stand-in compiler), bin/adv430 (the stand-in advice tool),
	 * bin/optishare430 (the stand-in OptiShare tool), bin/hex430 and bin/objcopy430 (the stand-in hex utility),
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
		copyResource("/compiler/optishare", new File(bin, name.apply("optishare")));
		for (String seed : new String[] { "hex", "objcopy" }) {
			copyResource("/compiler/hex", new File(bin, name.apply(seed)));
		}
		if (version != null) {
			write(new File(bin, "version"), version + "\n");
		}
		copyResource("/compiler/mklib", new File(toolFolder, "lib/mklib"));
		write(new File(toolFolder, "lib/libraries"), String.join("\n", RTS_LIBRARIES) + "\n");
		new File(toolFolder, "include").mkdirs();
		return toolFolder;
	}

	/**
	 * Lays out a tool folder of each version in a new folder, its tools named as the family names them for the
	 * version, and adds that folder to the discovery path.
	 */
	public static void addTools(String... versions) throws IOException {
		ISAFamily family = ISAFamily.getInstance(ISA_FAMILY);
		File tools = Files.createTempDirectory("tools").toFile();
		for (String version : versions) {
			makeTool(new File(tools, "msp430_" + version), version,
					seed -> family.getBuildToolName(seed, Version.parse(version)));
		}
		CodegenToolDiscoveryManager.INSTANCE.addToDiscoveryPath(Collections.singleton(new Path(tools.getPath())), null);
	}

	/** @return the discovered tool (supported or not) in the folder, or null */
	public static CodegenToolDescriptor toolIn(ISAFamily family, File folder) {
		for (CodegenToolDescriptor tool : CodegenToolDiscoveryManager.INSTANCE.getCodegenTools(family, true)) {
			if (tool.getLocation().toFile().equals(folder)) {
				return tool;
			}
		}
		return null;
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

	/** @return a command to create a CCS project for {@link #DEVICE} with the tool of {@link #TOOL_VERSION} */
	public static CCSProjectCreationCommand command(String name) {
		CCSProjectCreationCommand cmd = new CCSProjectCreationCommand(name, Device.getInstance(DEVICE));
		cmd.toolVersion = Version.parse(TOOL_VERSION);
		return cmd;
	}

	/** Creates the project of the command and writes the sources into it: pairs of path and text. */
	public static IProject create(CCSProjectCreationCommand cmd, String... sources) throws Exception {
		CommonServiceCallback callback = new CommonServiceCallback();
		IProject project = ProjectCreator.INSTANCE.createCCSProject(cmd, callback);
		assertNotNull(callback.getErrors().toString(), project);
		for (int i = 0; i < sources.length; i += 2) {
			write(project.getFile(sources[i]), sources[i + 1]);
		}
		return project;
	}

	/** Closes the project and deletes it from the workspace, keeping its contents. */
	public static void forget(IProject project) throws Exception {
		project.close(null);
		project.delete(IProject.NEVER_DELETE_PROJECT_CONTENT, null);
	}

	public static IConfiguration active(IProject project) {
		return CTIProjectCoreUtils.getActiveBuildConfiguration(project);
	}

	/** @return the compiler of the project's active configuration */
	public static ITool compiler(IProject project) {
		return CTIProjectCoreUtils.getCompilerTool(active(project).getToolChain());
	}

	/** @return the values of the compiler's DEFINE option */
	public static List<String> defines(ITool compiler) throws Exception {
		String[] values = CTIProjectCoreUtils.getOptionByTag(compiler, "DEFINE").getBasicStringListValue();
		return values == null ? Collections.<String> emptyList() : Arrays.asList(values);
	}

	/** Writes the file, creating it (and its folder) if missing. */
	public static void write(IFile file, String text) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(in, true, false, null);
			return;
		}
		if (!file.getParent().exists()) {
			file.getProject().getFolder(file.getParent().getProjectRelativePath()).create(true, true, null);
		}
		file.create(in, true, null);
	}

	/** @return the text of the file at the project-relative path */
	public static String read(IProject project, String path) throws Exception {
		return new String(Files.readAllBytes(project.getLocation().append(path).toFile().toPath()), StandardCharsets.UTF_8);
	}

	/** @return the file at the path in the project's Debug folder */
	public static File output(IProject project, String path) {
		return project.getLocation().append("Debug").append(path).toFile();
	}

	/** @return the makefile rule (target line and commands) whose target ends with the given name, or null */
	public static String rule(String makefile, String target) {
		for (String block : makefile.split("\n\n")) {
			for (String line : block.split("\n")) {
				int colon = line.indexOf(": ");
				if (!line.startsWith("#") && !line.startsWith("\t") && colon > 0 && line.substring(0, colon).endsWith(target)) {
					return block.substring(block.indexOf(line));
				}
			}
		}
		return null;
	}

	/** Waits for the project state events and the language settings refreshes that they start. */
	public static void settle() throws Exception {
		for (int i = 0; i < 50; i++) {
			Job.getJobManager().join(ProjectStateMonitor.FAMILY, null);
			boolean busy = false;
			for (Job job : Job.getJobManager().find(null)) {
				if (ProjectCoreMessages.languageSettingsProvider_task_refreshing.equals(job.getName())) {
					busy = true;
					job.join();
				}
			}
			if (!busy && Job.getJobManager().find(ProjectStateMonitor.FAMILY).length == 0) {
				return;
			}
		}
	}

	public interface Step {
		void run() throws Exception;
	}

	/** @return the errors logged while the step ran */
	public static List<IStatus> loggedErrors(Step step) throws Exception {
		List<IStatus> errors = new ArrayList<>();
		ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR) {
				errors.add(status);
			}
		};
		Platform.addLogListener(listener);
		try {
			step.run();
		} finally {
			Platform.removeLogListener(listener);
		}
		return errors;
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
