package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;

import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The include paths and macros that CDT's indexer gets for a C file of a created project, from the providers at CDT's
 * extension point: the managed build's (tool options) and the plug-in's CCSLanguageSettingsProvider (include paths of
 * the compiler's command files, macros that the stand-in compiler lists when run on the plug-in's dummy source).
 */
public class LanguageSettingsTest {

	private static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.setUp();
		dir = Files.createTempDirectory("lang").toFile();
	}

	@Test
	public void createdProjectGetsOptionAndCompilerEntriesRefreshedAndCachedOnDisk() throws Exception {
		File opts = new File(dir, "opts.txt");
		Fixture.write(opts, "--include_path=\"" + dir + "/inc1\"\n--define=FROM_FILE=7\n");
		IProject project = create("lang1", "--define=FROM_OPTION=3 --cmd_file=" + opts);
		String tool = Fixture.toolFolder().getPath();

		assertEquals(set(project.getLocation().toString(), tool + "/include", dir + "/inc1"),
				new HashSet<>(names(project, ICLanguageSettingEntry.INCLUDE_PATH)));
		List<String> macros = names(project, ICLanguageSettingEntry.MACRO);
		assertTrue(macros.toString(), macros.containsAll(Arrays.asList("FROM_OPTION=3", "FROM_FILE=7",
				"__STANDIN_COMPILER_VERSION__=\"" + Fixture.TOOL_VERSION + "\" builtin")));

		// the command file's include option changed: seen after the refresh that a build starts
		Thread.sleep(1100);
		Fixture.write(opts, "--include_path=\"" + dir + "/inc2\"\n--define=FROM_FILE=7\n");
		Host.build(project.getName());
		Fixture.settle();
		assertEquals(set(project.getLocation().toString(), tool + "/include", dir + "/inc2"),
				new HashSet<>(names(project, ICLanguageSettingEntry.INCLUDE_PATH)));

		// closed and opened again: the settings are read back from the cache without running the compiler
		File symbols = project.getWorkingLocation("com.ti.ccstudio.project.core").append("symbols_c.txt").toFile();
		long listed = symbols.lastModified();
		project.close(null);
		project.open(null);
		Fixture.settle();
		assertEquals(listed, symbols.lastModified());
		assertEquals(macros, names(project, ICLanguageSettingEntry.MACRO));
	}

	@Test
	public void compilerFailingTheQueryLeavesTheOptionEntriesAndIsLogged() throws Exception {
		List<String> logged = new ArrayList<>();
		for (IStatus status : Fixture.loggedErrors(() -> {
			IProject project = create("lang2", "--define=FROM_OPTION=3 --cmd_file=" + new File(dir, "missing.txt"));
			assertEquals(set(project.getLocation().toString(), Fixture.toolFolder() + "/include"),
					new HashSet<>(names(project, ICLanguageSettingEntry.INCLUDE_PATH)));
			assertEquals(Arrays.asList("FROM_OPTION=3"), names(project, ICLanguageSettingEntry.MACRO));
		})) {
			logged.add(status.getMessage());
		}
		assertTrue(logged.toString(), logged.contains(ProjectCoreMessages.languageSettingsProvider_error_loadingSymbols));
		// its compiler would fail again on every later build in the shared workspace
		ResourcesPlugin.getWorkspace().getRoot().getProject("lang2").delete(true, true, null);
	}

	private static IProject create(String name, String compilerOptions) throws Exception {
		CCSProjectCreationCommand cmd = Fixture.command(name);
		cmd.setCompilerBuildOptions(compilerOptions);
		IProject project = Fixture.create(cmd);
		Fixture.write(project.getLocation().append("main.c").toFile(), "int main(void) { return 0; }\n");
		project.refreshLocal(IProject.DEPTH_INFINITE, null);
		Fixture.settle();
		return project;
	}

	private static Set<String> set(String... names) {
		return new HashSet<>(Arrays.asList(names));
	}

	/** The entries of that kind for main.c (macros as NAME=VALUE, "builtin" added when so flagged). */
	static List<String> names(IProject project, int kind) {
		ICConfigurationDescription cfg = CoreModel.getDefault().getProjectDescription(project).getActiveConfiguration();
		List<String> names = new ArrayList<>();
		for (ICLanguageSettingEntry e : LanguageSettingsManager.getSettingEntriesByKind(cfg, project.getFile("main.c"),
				GCCLanguage.ID, kind)) {
			names.add(kind == ICLanguageSettingEntry.MACRO ? e.getName() + "=" + e.getValue()
					+ ((e.getFlags() & ICLanguageSettingEntry.BUILTIN) != 0 ? " builtin" : "") : e.getName());
		}
		return names;
	}
}
