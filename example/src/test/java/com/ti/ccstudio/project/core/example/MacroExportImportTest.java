/*
 * Exports CDT build variables to a file with MacroExporter, reads them back with MacroImporter and
 * checks that each value and its type survive, at workspace scope and at project scope. The
 * workspace test stores variables through the user variable supplier, exports them, appends
 * hand-written lines, deletes the originals and imports again. The project test exports from one
 * project and imports into another. The last test imports a hand-written file into a project and
 * checks that both the build and string substitution see the values. Each test uses its own
 * variable and project names.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.project.core.internal.variables.MacroExporter;
import com.ti.ccstudio.project.core.internal.variables.MacroImporter;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.variables.VariablesPlugin;
import org.junit.Test;

public class MacroExportImportTest {

	/**
	 * Works on a copy of the workspace variables. createMacro on that copy replaces a variable of
	 * the same name, as the later check for "mine" relies on. The supplier does not change until
	 * setWorkspaceVariables stores the edited copy.
	 */
	private static void setWorkspaceString(IUserVarSupplier supplier, String name, String value) throws Exception {
		IStorableCdtVariables vars = supplier.getWorkspaceVariablesCopy();
		vars.createMacro(name, ICdtVariable.VALUE_TEXT, value);
		supplier.setWorkspaceVariables(vars);
	}

	@Test
	public void workspaceVariablesRoundTripSkippingBadLinesAndHonouringOverwrite() throws Exception {
		TestHost.boot();
		IUserVarSupplier supplier = CCorePlugin.getUserVarSupplier();
		IPathVariableManager pathVars = ResourcesPlugin.getWorkspace().getPathVariableManager();
		// createTempFile, delete and mkdirs turn a unique temporary name into an empty directory.
		// getCanonicalFile resolves the name, so sdk is later compared by its canonical path.
		File dir = File.createTempFile("macros", "").getCanonicalFile();
		dir.delete();
		dir.mkdirs();
		File sdk = new File(dir, "sdk");

		// The four variables are plain text, a text list, a folder list and a single folder. Only
		// the single folder is expected back as a workspace path variable; the rest come back as
		// build variables of their own type.
		IStorableCdtVariables vars = supplier.getWorkspaceVariablesCopy();
		vars.createMacro("WS_STR", ICdtVariable.VALUE_TEXT, "hello world");
		vars.createMacro("WS_LIST", ICdtVariable.VALUE_TEXT_LIST, new String[] { "a", "b c" });
		vars.createMacro("WS_DIRS", ICdtVariable.VALUE_PATH_DIR_LIST, new String[] { "/x/inc", "/y/inc" });
		vars.createMacro("WS_SDK", ICdtVariable.VALUE_PATH_DIR, sdk.getPath());
		supplier.setWorkspaceVariables(vars);

		// The file takes the name given by the importer's constant. A Scope with no project
		// exports the workspace variables, which the checks below read with a null configuration.
		File file = new File(dir, MacroImporter.MACRO_FILE_NAME);
		new MacroExporter(file, new MacroExporter.Scope()).run(null);
		// The true argument makes FileWriter append after the exported lines. Three lines are
		// added: one with no bracketed type, which the import must skip; a string variable after
		// it, to show reading goes on; and a path that refers to WS_LIST.
		try (FileWriter w = new FileWriter(file, true)) {
			w.write("this line defines nothing\n[string] WS_AFTER = after\n[path] WS_OF_LIST = ${WS_LIST}/sub\n");
		}

		// remove them, then import them back
		vars = supplier.getWorkspaceVariablesCopy();
		// Deleting only the four exported names from a fresh copy leaves every other workspace
		// variable in place. The import with overwrite false then recreates them, since none of
		// them exists any more.
		for (String name : new String[] { "WS_STR", "WS_LIST", "WS_DIRS", "WS_SDK" })
			vars.deleteMacro(name);
		supplier.setWorkspaceVariables(vars);
		// The third argument is the overwrite flag. With false, variables that already exist keep
		// their values.
		new MacroImporter(file, new MacroExporter.Scope(), false).run(null);

		assertEquals("hello world", supplier.getMacro("WS_STR", null).getStringValue());
		assertEquals(ICdtVariable.VALUE_TEXT_LIST, supplier.getMacro("WS_LIST", null).getValueType());
		assertArrayEquals(new String[] { "a", "b c" }, supplier.getMacro("WS_LIST", null).getStringListValue());
		assertEquals(ICdtVariable.VALUE_PATH_DIR_LIST, supplier.getMacro("WS_DIRS", null).getValueType());
		assertArrayEquals(new String[] { "/x/inc", "/y/inc" }, supplier.getMacro("WS_DIRS", null).getStringListValue());
		// a path-type variable becomes a path variable of the workspace
		assertEquals(sdk.toURI(), pathVars.getURIValue("WS_SDK"));
		// the line that is no definition is skipped, the next one still imported
		assertEquals("after", supplier.getMacro("WS_AFTER", null).getStringValue());
		// a path that names a list of the file keeps the reference
		assertEquals(new File(dir, "${WS_LIST}/sub").toURI(), pathVars.getURIValue("WS_OF_LIST"));

		// overwrite off keeps an existing value, overwrite on replaces it
		setWorkspaceString(supplier, "WS_STR", "mine");
		// WS_STR was first set to "mine", so these two imports differ only in the flag. With
		// false, "mine" stays; with true, the exported "hello world" comes back.
		new MacroImporter(file, new MacroExporter.Scope(), false).run(null);
		assertEquals("mine", supplier.getMacro("WS_STR", null).getStringValue());
		new MacroImporter(file, new MacroExporter.Scope(), true).run(null);
		assertEquals("hello world", supplier.getMacro("WS_STR", null).getStringValue());
	}

	@Test
	public void projectVariablesOfEachTypeReadBackEqualInAnotherProject() throws Exception {
		Fixture.setUp();
		IUserVarSupplier supplier = CCorePlugin.getUserVarSupplier();
		IProject a = Fixture.create(Fixture.command("macrosA"));
		IProject b = Fixture.create(Fixture.command("macrosB"));
		assertTrue(a.isOpen() && b.isOpen());
		// Each row holds a variable name followed by its two values. Arrays.copyOfRange(row, 1, 3)
		// takes those two values, for example {"x", "y z"} for P_LIST. listTypes gives the
		// matching type by index, so both arrays must keep the same length and order.
		String[][] lists = { { "P_LIST", "x", "y z" }, { "P_FILES", "/f/a.c", "/f/b.c" }, { "P_DIRS", "/d1", "/d2" },
				{ "P_PATHS", "/p1", "/p2" } };
		int[] listTypes = { ICdtVariable.VALUE_TEXT_LIST, ICdtVariable.VALUE_PATH_FILE_LIST,
				ICdtVariable.VALUE_PATH_DIR_LIST, ICdtVariable.VALUE_PATH_ANY_LIST };
		// The variables are created on the active configuration of a description taken from
		// CoreModel. setProjectDescription then stores that description for project a before the
		// export reads it.
		ICProjectDescription desc = CoreModel.getDefault().getProjectDescription(a);
		ICConfigurationDescription cd = desc.getActiveConfiguration();
		supplier.createMacro("P_STR", ICdtVariable.VALUE_TEXT, "some text", cd);
		for (int i = 0; i < lists.length; i++)
			supplier.createMacro(lists[i][0], listTypes[i], Arrays.copyOfRange(lists[i], 1, 3), cd);
		supplier.createMacro("P_FILE", ICdtVariable.VALUE_PATH_FILE, "/f/main.c", cd);
		supplier.createMacro("P_DIR", ICdtVariable.VALUE_PATH_DIR, "/d/inc", cd);
		supplier.createMacro("P_PATH", ICdtVariable.VALUE_PATH_ANY, "/p/any", cd);
		CoreModel.getDefault().setProjectDescription(a, desc);

		// Scope(a) limits the export to project a. The two-argument MacroImporter imports into
		// project b.
		File file = File.createTempFile("project", ".ini");
		new MacroExporter(file, new MacroExporter.Scope(a)).run(null);
		new MacroImporter(file, b).run(null);

		// text and lists become build variables of each configuration of the other project
		for (ICConfigurationDescription bcd : CoreModel.getDefault().getProjectDescription(b, false).getConfigurations()) {
			// Text and list variables must come back with equal values in every configuration of
			// b, not only the active one.
			assertEquals("some text", supplier.getMacro("P_STR", bcd).getStringValue());
			for (int i = 0; i < lists.length; i++) {
				ICdtVariable v = supplier.getMacro(lists[i][0], bcd);
				assertEquals(listTypes[i], v.getValueType());
				assertArrayEquals(Arrays.copyOfRange(lists[i], 1, 3), v.getStringListValue());
			}
		}
		// files, folders and paths become path variables of the other project
		IPathVariableManager pathVars = b.getPathVariableManager();
		// Single file, folder and any-path variables are compared as file URIs from b's path
		// variable manager.
		assertEquals(new File("/f/main.c").toURI(), pathVars.getURIValue("P_FILE"));
		assertEquals(new File("/d/inc").toURI(), pathVars.getURIValue("P_DIR"));
		assertEquals(new File("/p/any").toURI(), pathVars.getURIValue("P_PATH"));
	}

	@Test
	public void importedVariablesReachTheBuildAndListsExpandToTheirEntries() throws Exception {
		Fixture.setUp();
		CCSProjectCreationCommand cmd = Fixture.command("macrosBuild");
		// The compiler option still holds the reference ${BOARD} when the project is created, and
		// the import defines BOARD only afterwards. So finding rev3 in the makefile shows that the
		// imported variable reaches the build.
		cmd.setCompilerBuildOptions("--define=BOARD_NAME=${BOARD}");
		IProject project = Fixture.create(cmd, "src/main.c", "int main;\n");
		File file = File.createTempFile("board", ".ini");
		// The file uses the "[type] NAME = value" line form. LIST is written as the text a||b, and
		// the ccs_eval_var lookup by project and name is expected to return that same text.
		Fixture.write(file, "[string] BOARD = rev3\n[stringList] LIST = a||b\n");
		new MacroImporter(file, project).run(null);

		assertTrue(Host.build(project.getName()));
		// Fixture.rule picks the rule for main.obj out of the generated Debug/src/subdir.mk, so
		// the check looks at the actual compile command.
		String compile = Fixture.rule(Fixture.read(project, "Debug/src/subdir.mk"), "main.obj");
		assertTrue(compile, compile.contains("--define=BOARD_NAME=rev3"));
		assertEquals("a||b", VariablesPlugin.getDefault().getStringVariableManager()
				.performStringSubstitution("${ccs_eval_var:/macrosBuild/LIST}"));
	}
}
