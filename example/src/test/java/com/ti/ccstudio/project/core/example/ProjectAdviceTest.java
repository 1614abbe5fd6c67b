/*
 * Tests the plug-in's optimization advice. A build runs the compiler's advice tool, each piece of
 * advice becomes an info marker of one marker type on the project, and the next build replaces
 * those markers. Benchmarking an option builds the project once per applicable value, each in its
 * own build folder, and adds one result per value to the benchmarks file. Afterwards the clone
 * configurations are gone and the option is back to its old value. With the advice tool removed, a
 * full build must log no error and leave no markers.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.core.internal.build.ProjectAdviceManager;
import com.ti.ccstudio.project.core.internal.build.ProjectAdviceManager.OptionData;
import com.ti.ccstudio.project.core.internal.build.ProjectAdviceManager.OptionValueData;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The advice of the compiler's advice tool after builds, and benchmarking an option, through the plug-in's
 * ProjectAdviceManager as the host's project state monitor calls it, on the host's stand-in tools.
 */
public class ProjectAdviceTest {

	/**
	 * The marker type that advice is recorded under. findMarkers with true and DEPTH_INFINITE
	 * collects markers of this type and its subtypes on the project and on every resource under
	 * it.
	 */
	private static final String MARKER = "com.ti.common.project.core.optimizationAdviceMarker";

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.setUp();
	}

	private static IMarker[] advice(IProject project) throws Exception {
		return project.findMarkers(MARKER, true, IResource.DEPTH_INFINITE);
	}

	@Test
	public void adviceOfTheToolShowsAsMarkersAfterEachBuild() throws Exception {
		IProject project = Fixture.create(Fixture.command("advice1"), "main.c", "int main;\n");

		// With the default options, the first build yields exactly one piece of advice: that no
		// optimization level is set. Its action attribute names the option to change, --opt_level.
		assertTrue(Host.build(project.getName()));
		IMarker[] markers = advice(project);
		assertEquals(1, markers.length);
		assertTrue(markers[0].getAttribute(IMarker.MESSAGE, ""), markers[0].getAttribute(IMarker.MESSAGE, "").startsWith("no optimization level is set"));
		assertEquals("--opt_level", markers[0].getAttribute(ProjectAdviceManager.MARKER_ATTR__ACTION, null));
		assertEquals(IMarker.SEVERITY_INFO, markers[0].getAttribute(IMarker.SEVERITY, -1));

		// following the advice: the next build's advice file has none, and it replaces the markers
		ITool compiler = Fixture.compiler(project);
		// Setting OPT_LEVEL through its tag follows the advice, so the next build's advice
		// replaces the old marker and leaves none.
		CTIProjectCoreUtils.setBuildOption(compiler, CTIProjectCoreUtils.getOptionByTag(compiler, "OPT_LEVEL"), "*.2");
		assertTrue(Host.build(project.getName()));
		assertEquals(0, advice(project).length);
	}

	@Test
	public void benchmarkingBuildsEachValueInItsOwnFolderAndReportsOneResultPerValue() throws Exception {
		IProject project = Fixture.create(Fixture.command("advice2"), "main.c", "int main;\n");
		ITool compiler = Fixture.compiler(project);
		// OptionData ties the command-line name to the option found by tag and to its tool.
		// getApplicableValues turns it into the values to benchmark; here there are four, whose
		// toolLiterals are off, 0, 2 and 4.
		OptionData od = new OptionData("--opt_level", CTIProjectCoreUtils.getOptionByTag(compiler, "OPT_LEVEL"), compiler);
		assertEquals("[off, 0, 2, 4]", toolValues(od));
		// The value is saved before benchmarking so that the end of the test can check it was
		// restored.
		Object optLevel = CTIProjectCoreUtils.getOptionByTag(compiler, "OPT_LEVEL").getValue();

		// the benchmarks at the start, after each value's build, and at the end
		assertEquals(Arrays.asList("[]", "[off]", "[off, 0]", "[off, 0, 2]", "[off, 0, 2, 4]", "[off, 0, 2, 4]"),
				benchmark(project, od));
		IConfiguration debug = Fixture.active(project);
		for (OptionValueData ovd : ProjectAdviceManager.getApplicableValues(od)) {
			// Each value's folder, taken from getBenchmarkBuildDirectory for the Debug
			// configuration, must hold its own linked output named after the project. It must also
			// hold a subdir.mk whose compile line has --opt_level=value followed by a space, so
			// that for example "2" cannot match a longer value.
			File folder = ProjectAdviceManager.getBenchmarkBuildDirectory(project, debug, od, ovd).getLocation().toFile();
			assertTrue(folder.getPath(), new File(folder, project.getName() + ".out").isFile());
			String makefile = new String(Files.readAllBytes(new File(folder, "subdir.mk").toPath()), StandardCharsets.UTF_8);
			assertTrue(makefile, makefile.contains("--opt_level=" + ovd.toolLiteral + " "));
		}
		// an enumerated option without a command of its own: its values are their whole commands
		ITool tool = Fixture.compiler(project);
		// DEBUGGING_MODEL has no command of its own, so each value's toolLiteral is its whole
		// command. That gives two values and so four callbacks: start, two builds, end.
		OptionData debugging = new OptionData("--symdebug", CTIProjectCoreUtils.getOptionByTag(tool, "DEBUGGING_MODEL"), tool);
		assertEquals("[-g, --symdebug:none]", toolValues(debugging));
		assertEquals(Arrays.asList("[]", "[-g]", "[-g, --symdebug:none]", "[-g, --symdebug:none]"), benchmark(project, debugging));
		for (OptionValueData ovd : ProjectAdviceManager.getApplicableValues(debugging)) {
			File folder = ProjectAdviceManager.getBenchmarkBuildDirectory(project, debug, debugging, ovd).getLocation().toFile();
			assertTrue(folder.getPath(), new File(folder, project.getName() + ".out").isFile());
		}
		// the clone configurations are gone and the option of the project is as it was
		assertEquals(2, ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations().length);
		assertEquals(optLevel, CTIProjectCoreUtils.getOptionByTag(Fixture.compiler(project), "OPT_LEVEL").getValue());
		assertFalse(ProjectAdviceManager.getDefault().isBenchmarkingSequenceRunning(project));
	}

	@Test
	public void withoutAnAdviceToolABuildLeavesNoMarkersAndNoError() throws Exception {
		IProject project = Fixture.create(Fixture.command("advice3"), "main.c", "int main;\n");
		assertTrue(Host.build(project.getName()));
		// One marker after the first build makes the later count of zero show that markers were
		// cleared, not merely never made.
		assertEquals(1, advice(project).length);

		// The advice tool is renamed out of bin so the full build cannot find it. The finally
		// block renames it back even if the build or the check fails, so the other tests find it
		// again.
		File tool = new File(Fixture.toolFolder(), "bin/adv430");
		File away = new File(Fixture.toolFolder(), "adv430.away");
		assertTrue(tool.renameTo(away));
		List<IStatus> errors;
		try {
			// loggedErrors returns the errors logged while the lambda runs. The build itself must
			// still succeed.
			errors = Fixture.loggedErrors(() -> assertTrue(Host.build("-full", project.getName())));
		} finally {
			assertTrue(away.renameTo(tool));
		}
		assertEquals(0, advice(project).length);
		assertEquals("[]", errors.toString());
	}

	/** The tool values of the option's applicable values. */
	private static String toolValues(OptionData od) {
		List<String> values = new ArrayList<>();
		for (OptionValueData ovd : ProjectAdviceManager.getApplicableValues(od)) {
			values.add(ovd.toolLiteral);
		}
		return values.toString();
	}

	/** Runs the benchmarking sequence over the option: the results of the benchmarks file at each callback. */
	private static List<String> benchmark(IProject project, OptionData od) throws Exception {
		List<String> results = new ArrayList<>();
		// The sequence calls back at the start, after each value's build and at the end, as the
		// expected lists show. Each call records the file's results, or null while
		// getBenchmarksFile returns null.
		ProjectAdviceManager.getDefault().runBenchmarkingSequence(project, od, () -> {
			File benchmarks = ProjectAdviceManager.getBenchmarksFile(project);
			results.add(benchmarks == null ? null : benchmarkResults(benchmarks));
		}, null);
		return results;
	}

	/** The option values of the results in a benchmarks file, in order. */
	private static String benchmarkResults(File benchmarks) {
		try {
			List<String> values = new ArrayList<>();
			// The pattern counts only entries whose code_size is a positive number with no leading
			// zero, so an entry with size 0 or no size is left out. The captured value attribute
			// is what goes into the list.
			Matcher m = Pattern.compile("<benchmark value=\"([^\"]*)\" code_size=\"[1-9][0-9]*\"/>")
					.matcher(new String(Files.readAllBytes(benchmarks.toPath()), StandardCharsets.UTF_8));
			while (m.find()) {
				values.add(m.group(1));
			}
			return values.toString();
		} catch (Exception x) {
			// A read failure is returned as text, so it shows up in the compared list instead of
			// being thrown out of the callback.
			return x.toString();
		}
	}
}
