package com.ti.ccstudio.project.core.internal.variables;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.core.XTIPath;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * <p>
 * The {@code MacroImporter} class provides a utility for importing macros from a
 * properties file.
 * </p><p>
 * Each macro is defined as a {@link MacroDescriptor} object. A
 * {@link MacroDescriptor#name} specifies the name of the macro, and the
 * {@link MacroDescriptor#value} specifies the (potentially recursive) value of
 * the macro. Each macro is stored as a path variable or as a build macro,
 * depending upon the macro's type.
 * </p><p>
 * {@code MacroImporter} is initialized with a {@link #scope}, which can be
 * either a workspace or a project. Path variables and build macros are stored
 * according to the scope. For example, workspace build macros correspond to
 * user variables and project build macros are stored in a project's
 * {@code .cproject} as configuration macros. The behavior of overwriting
 * existing workspace variables is controlled by the {@link #overwrite} flag.
 * </p>
 * 
 * @see MacroExporter
 */
public class MacroImporter {

    /**
     * The file name for macros (without path)
     */
    public static final String MACRO_FILE_NAME = "macros.ini";

    /**
     * A reference to the special macro {@code ProjName}
     */
    private static final String REF__PROJ_NAME = CTIProjectCoreUtils.createMacroRef("ProjName");

    /**
     * A reference to the special variable {@code PROJECT_LOC}
     */
    private static final String REF__PROJECT_LOC = CTIProjectCoreUtils.createMacroRef("PROJECT_LOC");

    /**
     * The build variable supplier
     */
    private static IUserVarSupplier buildVarSupplier = CCorePlugin.getUserVarSupplier();

    /**
     * The workspace path variable manager
     */
    private static IPathVariableManager workspacePathVars = ResourcesPlugin.getWorkspace().getPathVariableManager();

    /**
     * A {@link File} pointing to the macros.ini
     */
    private final File macroFile;

    /**
     * The scope of import
     */
    private final MacroExporter.Scope scope;

    /**
     * Specifies whether existing macros should be overwritten
     */
    private boolean overwrite;

    /**
     * Collection of macros loaded from the macros.ini
     */
    private Map<String, MacroDescriptor> macros;

    /**
     * Collection of resolved macro values
     */
    private final Map<String, String> expandedValues = new LinkedHashMap<String, String>();

    /**
     * A descriptor for a single build macro
     */
    private class MacroDescriptor {

        /**
         * The name of the macro
         */
        public final String name;

        /**
         * The value of the macro
         */
        public final String value;

        /**
         * The list values of the macro
         */
        public final String[] values;

        /**
         * The type of the macro
         */
        public final int type;

        /**
         * <p>
         * Constructs a new macro descriptor initialized from the specified
         * parameters.
         * </p>
         * @param name is a reference to the name of the macro
         * @param value is a reference to the (potentially recursive) value of the
         *            macro
         */
        public MacroDescriptor(String name, String value, int type) {
            // Scalar form: values stays null, so only descriptors built by the array constructor
            // should reach code that reads values.
            this.name = name;
            this.value = value;
            this.values = null;
            this.type = type;
        }

        /**
         * <p>
         * Constructs a new macro descriptor initialized from the specified
         * parameters.
         * </p>
         * @param name is a reference to the name of the macro
         * @param values is a reference to the (potentially recursive) values of the
         *            macro
         */
        public MacroDescriptor(String name, String[] values, int type) {
            // List form: value stays null, and each element of values is passed on as is to
            // createMacro.
            this.name = name;
            this.value = null;
            this.values = values;
            this.type = type;
        }

        /**
         * <p>
         * Returns {@code true} if the macro base type is a path-type.
         * </p>
         * @return {@code true} for a path-type, {@code false} otherwise
         */
        public boolean isPathType() {
            // Compares against the int codes from VariableType.toInt(). A code in this set sends
            // the macro to a path variable instead of a build macro, and both create methods test
            // this before isListType.
            if (type == ICdtVariable.VALUE_PATH_ANY || type == ICdtVariable.VALUE_PATH_FILE || type == ICdtVariable.VALUE_PATH_DIR) {
                return true;
            }

            return false;
        }

        /**
         * <p>
         * Returns {@code true} if the macro base type is a list-type.
         * </p>
         * @return {@code true} for a list-type, {@code false} otherwise
         */
        public boolean isListType() {
            // This set does not overlap the path-type set. A code in neither set is created as a
            // scalar build macro from value.
            if (type == ICdtVariable.VALUE_PATH_ANY_LIST || type == ICdtVariable.VALUE_PATH_DIR_LIST
                    || type == ICdtVariable.VALUE_PATH_FILE_LIST || type == ICdtVariable.VALUE_TEXT_LIST) {
                return true;
            }

            return false;
        }
    }

    /**
     * <p>
     * Constructs a macro importer for the scope of the specified project.
     * </p>
     * @param macroFile is a reference to macro file
     * @param project is a reference to the CCE project that provides the scope
     */
    public MacroImporter(File macroFile, IProject project) {
        // Only createWorkspaceVariable reads the overwrite flag, so a project import ignores this
        // false.
        this(macroFile, new MacroExporter.Scope(project), false);
    }

    /**
     * <p>
     * Constructs a new macro importer initialized from the specified parameters.
     * </p>
     * @param macroFile is a reference to macro file
     * @param scope is a reference to a macro import scope
     * @param overwrite specifies whether existing macros should be overwritten
     */
    public MacroImporter(File macroFile, MacroExporter.Scope scope, boolean overwrite) {
        this.macroFile = macroFile;
        this.scope = scope;
        this.overwrite = overwrite;
    }

    /**
     * <p>
     * Runs the macro importer. Iterates through all the macros provided in the
     * {@code macros.ini} file and creates each macro in the specified scope. The
     * behavior is defined in the following steps:
     * </p>
     * <ul>
     * <li>
     * Step 1: {@code macros.ini} file is parsed and variables are loaded into an
     * internal map</li>
     * <li>
     * Step 2: If no project is specified variables are appended to the workspace
     * variables.</li>
     * <li>
     * Step 3: If a project is specified variables are created in the specified
     * build configuration, or in all configurations if none is specified.</li>
     * </ul>
     * <p>
     * For each workspace macro the following rules are applied:
     * </p>
     * <ul>
     * <li>
     * Rule 1: If the macro does not exist, it is always added.</li>
     * <li>
     * Rule 2: If the macro exists:
     * <ul>
     * <li>
     * Rule 2.1: If "overwrite" flag is specified by the user then an existing
     * macro is updated</li>
     * </ul>
     * <ul>
     * <li>
     * Rule 2.2: If "overwrite" flag is not specified by the user then an existing
     * macro is left intact</li>
     * </ul>
     * </li>
     * </ul>
     * @param monitor is a progress reporter
     * @throws CoreException when the macros cannot be imported
     */
    public void run(IProgressMonitor monitor) throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        // The parsed map is kept in a field, so a second run on the same importer reuses the first
        // parse instead of rereading the file. A file that cannot be opened yields an empty map
        // and creates nothing.
        Map<String, MacroDescriptor> macros = loadMacros(macroFile);

        /* Create macros in the specified scope */
        if (scope.project != null) {
            /* Make sure the project metadata files are writeable */

            Set<IFile> metadataFiles = new LinkedHashSet<IFile>();
            // Both metadata files are checked before anything is modified. A read-only file aborts
            // the import with its status instead of leaving a half-applied change.
            for (String fileName : new String[] {
                ".project", ".cproject" }) {
                metadataFiles.add(scope.project.getFile(fileName));
            }
            IStatus status = CTIProjectCoreUtils.validateFilesWriteable(metadataFiles);
            if (!status.isOK()) {
                throw new CoreException(status);
            }

            // Build macro changes made through this description take effect only once it is passed
            // to setProjectDescription below.
            ICProjectDescription project = CoreModel.getDefault().getProjectDescription(scope.project);

            boolean saveProjectDescription = false;
            ICConfigurationDescription configuration = scope.configuration;
            if (configuration != null) {
                // A read-only configuration cannot take new macros. The configuration with the
                // same id in the fetched description is used instead, and that description is
                // saved. A writable configuration is modified in place and is not saved here.
                if (configuration.isReadOnly()) {
                    configuration = project.getConfigurationById(configuration.getId());
                    saveProjectDescription = true;
                }
            } else {
                // With no configuration, every configuration of the fetched description receives
                // the macros, so the description must be saved.
                saveProjectDescription = true;
            }

            // Path-type macros go straight to the project's path variable manager and do not
            // depend on the description being saved.
            for (MacroDescriptor macro : macros.values()) {
                createProjectVariable(macro, project, configuration);
            }

            if (saveProjectDescription) {
                CoreModel.getDefault().setProjectDescription(scope.project, project);
            }
        } else {
            // Build macros are added to a copy and written back in one call. Path variables are
            // set on the workspace manager directly as each macro is processed.
            IStorableCdtVariables workspaceBuildVars = buildVarSupplier.getWorkspaceVariablesCopy();
            for (MacroDescriptor macro : macros.values()) {
                createWorkspaceVariable(macro, workspaceBuildVars);
            }
            buildVarSupplier.setWorkspaceVariables(workspaceBuildVars);
        }
    }

    /**
     * Parses the macro file once per importer, and the argument is ignored once the field is set.
     * Lines are trimmed. Lines starting with '#' or '//', lines without '=', and lines with an
     * empty name or value are skipped. The left side may be "TYPE name"; without a type the macro
     * is PATH. A later line with the same final name replaces the earlier descriptor but keeps the
     * earlier map position. Any exception while reading is logged, and the macros parsed so far
     * are returned.
     */
    private Map<String, MacroDescriptor> loadMacros(File macroFile) {
        if (macros != null) {
            return macros;
        }

        macros = new LinkedHashMap<String, MacroImporter.MacroDescriptor>();

        /* Load macros from the macro file */

        BufferedReader r = null;

        try {
            r = new BufferedReader(new FileReader(macroFile));

            String line = null;

            while ((line = r.readLine()) != null) {
                line = line.trim();

                /* Ignore comments */
                if (line.startsWith("#") || line.startsWith("//")) {
                    continue;
                }

                /* Extract name/value pair */
                String[] tokens = line.split("=", 2);
                // The limit of 2 keeps any further '=' in the value, e.g. "OPTS=-DX=1" gives name
                // "OPTS" and value "-DX=1".
                if (tokens.length != 2) {
                    continue;
                }

                String macroName = tokens[0].trim();
                String macroValue = tokens[1].trim();

                /* Ignore empty name/values pair */
                if (macroName.isEmpty() || macroValue.isEmpty()) {
                    continue;
                }

                MacroExporter.VariableType macroType = MacroExporter.VariableType.PATH;

                /* If the name includes an extended type */
                String[] lhs = macroName.split("\\s+", 2);
                // Only the first whitespace run separates type from name. "DIR_LIST my libs" gives
                // type "DIR_LIST" and name "my libs", which escaping later turns into "my_libs".
                if (lhs.length == 2) {
                    macroName = lhs[1];
                    macroType = MacroExporter.VariableType.fromString(lhs[0]);
                }

                /* Remove illegal characters */

                macroName = preprocessMacroName(macroName);

                // Only these four types are split into an array on "||"; every other type keeps
                // one string value.
                if (macroType == MacroExporter.VariableType.DIR_LIST || macroType == MacroExporter.VariableType.FILE_LIST
                        || macroType == MacroExporter.VariableType.PATH_LIST
                        || macroType == MacroExporter.VariableType.STRING_LIST) {
                    String[] macroValues = preprocessMacroValueArray(macroValue);
                    macros.put(macroName, new MacroDescriptor(macroName, macroValues, macroType.toInt()));
                } else {
                    /* At this point the macro name and value are safe to use */
                    macroValue = preprocessMacroValue(macroValue);
                    // Putting an existing key replaces the descriptor, so the last definition of a
                    // name wins.
                    macros.put(macroName, new MacroDescriptor(macroName, macroValue, macroType.toInt()));
                }
            }
        } catch (Exception x) {
            // Every exception is caught here, so a missing or unreadable file is only logged and
            // run carries on with whatever was parsed.
            ProjectCorePlugin.log(x);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException x) {
                    /* Ignore failure to close the reader */
                }
            }
        }

        return macros;
    }

    /**
     * <p>
     * Creates the specified macro in the project scope.
     * </p>
     * @param macro is a reference to a macro descriptor
     * @param project is a reference to the CCE project
     * @throws CoreException is fired when the macro cannot be created
     */
    private void createProjectVariable(MacroDescriptor macro, ICProjectDescription project,
            ICConfigurationDescription configuration) throws CoreException {

        /* Set macro value to be used in case it is a build macro */
        String stringValue = macro.value;
        // In project scope, path values are normalized but not expanded, so references to other
        // macros stay in the stored value.
        if (macro.isPathType()) {

            /* Normalize value of the path to use forward-slash separator */
            IPath pathValue = XTIPath.fromOSString(stringValue).removeTrailingSeparator();

            /* Relative path variables are always stored relative to the project location */
            if (!pathValue.isAbsolute() && !pathValue.segment(0).startsWith("${")) {
                // A relative value such as "lib/inc" is stored as the PROJECT_LOC reference
                // followed by "/lib/inc". A value whose first segment starts with "${" is left
                // unprefixed.
                pathValue = XTIPath.fromOSString(REF__PROJECT_LOC).append(pathValue);
            }

            /* Set macro value to be used in case it is a build macro */
            stringValue = pathValue.toString();

            /* Cache workspace variable value */
            URI workspaceValue = workspacePathVars.getURIValue(macro.name);
            // The workspace value is read before removal so that the finally block can put it back
            // even if setting the project variable throws.
            if (workspaceValue != null) {
                /* Remove the workspace variable to prevent conflict resolution */
                workspacePathVars.setURIValue(macro.name, null);
            }

            try {
                /* Cache project variables */
                IPathVariableManager projectPathVars = scope.project.getPathVariableManager();

                /* Convert path raw-value */
                IPath pathVarValue = XTIPath.fromOSString(projectPathVars.convertFromUserEditableFormat(stringValue,
                        false));

                /* Set project variable value */
                projectPathVars.setURIValue(macro.name, CTIProjectCoreUtils.asURI(pathVarValue));
            } finally {
                /* Always restore the workspace variable value */
                if (workspaceValue != null) {
                    workspacePathVars.setURIValue(macro.name, workspaceValue);
                }
            }
        } else if (macro.isListType()) {
            // With no configuration, the macro is created in every configuration of the
            // description, one createMacro call each.
            if (configuration == null) {
                for (ICConfigurationDescription cd : project.getConfigurations()) {
                    buildVarSupplier.createMacro(macro.name, macro.type, macro.values, cd);
                }
            } else {
                buildVarSupplier.createMacro(macro.name, macro.type, macro.values, configuration);
            }
        } else {
            /* Create macro in the specified configuration or all configurations */
            if (configuration == null) {
                for (ICConfigurationDescription cd : project.getConfigurations()) {
                    buildVarSupplier.createMacro(macro.name, macro.type, stringValue, cd);
                }
            } else {
                buildVarSupplier.createMacro(macro.name, macro.type, stringValue, configuration);
            }
        }
    }

    /**
     * <p>
     * Creates the specified macro in the workspace scope.
     * </p>
     * @param macro is a reference to a macro descriptor
     * @param workspaceBuildVars is a reference to the current collection of
     *            workspace macros
     * @throws CoreException is fired when the macro cannot be created
     */
    private void createWorkspaceVariable(MacroDescriptor macro, IStorableCdtVariables workspaceBuildVars)
            throws CoreException {

        /* Set macro value to be used in case it is a build macro */
        String stringValue = macro.value;
        // Workspace path values are expanded against the other macros in the file, so the stored
        // value keeps no references to this file's macros except those left by cycles.
        if (macro.isPathType()) {
            /* Expand macro in case it is recursive */
            String macroValue = expandMacroValue(macro.name, macro);

            /* Normalize value of the path to use forward-slash separator */
            IPath pathValue = XTIPath.fromOSString(macroValue).removeTrailingSeparator();

            /* Relative workspace variables are always relative to CCE macro file */
            if (!pathValue.isAbsolute()) {
                // A relative result is resolved against the directory holding the macro file, e.g.
                // "lib" in /opt/sdk/macros.ini becomes "/opt/sdk/lib".
                pathValue = Path.fromOSString(macroFile.getParent()).append(pathValue);
            }

            /* Set macro value to be used in case it is a build macro */
            stringValue = pathValue.toString();

            boolean pathVarExists = workspacePathVars.isDefined(macro.name);

            /* Overwrite existing path variables if user enabled the overwrite flag */
            if (overwrite || !pathVarExists) {
                // An existing path variable is replaced only when overwrite is set. Otherwise the
                // workspace value is kept and the imported one is dropped.
                workspacePathVars.setURIValue(macro.name, CTIProjectCoreUtils.asURI(pathValue));
            }
        } else {
            // Existence is checked on the working copy, which holds the macros present when run
            // took the copy.
            boolean macroExists = workspaceBuildVars.getMacro(macro.name) != null;

            /* Overwrite existing build variables if user enabled the overwrite flag */
            if (overwrite || !macroExists) {
                if (macro.isListType()) {
                    workspaceBuildVars.createMacro(macro.name, macro.type, macro.values);
                } else {
                    workspaceBuildVars.createMacro(macro.name, macro.type, stringValue);
                }
            }
        }
    }

    /**
     * <p>
     * Removes invalid characters from the MACRO name and replaces a reference
     * to the special CDT variable {@code ProjName} with the actual name of the
     * CCE project.
     * </p>
     * <p>
     * This is needed to transform a macro name provided by the user to a valid
     * CDT variable name, i.e. macros are provided by the user as the following:
     * </p>
     * $ <code>
     * <ul><li>LIB:__I_AM_A_LIBRARY__</li></ul>
     * </code><p>
     * while the actual name of the CDT variable is:
     * </p>
     * $ <code>
     * <ul><li>LIB___I_AM_A_LIBRARY__</li></ul>
     * </code>
     * @param name is a reference to user provided name
     * @return a CDT variable name
     */
    private String preprocessMacroName(String name) {
        /* Substitute a project name macro with the actual project name */
        if (scope.project != null) {
            // Only the first ProjName reference is replaced, and only in project scope. In
            // workspace scope its characters are escaped to '_' like any others.
            int start = name.indexOf(REF__PROJ_NAME);
            if (start != -1) {
                int end = start + REF__PROJ_NAME.length();
                name = name.substring(0, start) + scope.project.getName() + name.substring(end);
            }
        }

        // Substitution happens before escaping, so a project name such as "my-proj" ends up as
        // "my_proj" in the macro name.
        return escapeName(name);
    }

    /**
     * <p>
     * Removes unnecessary characters from the MACRO value.
     * </p>
     * @param value is a reference to user provided value
     * @return a CDT variable value
     */
    private String preprocessMacroValue(String value) {
        /* Remove trailing semi-colons */
        while (value.endsWith(";")) {
            // Every trailing ';' is removed: "a;b;;" becomes "a;b".
            value = value.substring(0, value.length() - 1);
        }

        /* Convert $(NAME) references to ${NAME} */
        int start = value.indexOf('(');
        // Scanning stops on a '(' at index 0 and at the first '(' not preceded by '$'. Any $(...)
        // after such a '(' is left unconverted. Example: "$(A)/$(B)" becomes "${A}/${B}".
        while (start > 0) {
            if (value.charAt(start - 1) != '$') {
                break;
            }

            int end = value.indexOf(')', start + 1);
            // An unclosed "$(" ends the conversion and leaves the rest as written.
            if (end <= 0) {
                break;
            }

            String macroRef = value.substring(start + 1, end);

            // The replacement has the same length as the text it replaces, so end still indexes
            // the new '}' and the search can resume after it.
            value = value.substring(0, start) + '{' + macroRef + '}' + value.substring(end + 1);

            start = end;

            start = value.indexOf('(', start + 1);
        }

        return value;
    }

    /**
     * <p>
     * Removes unnecessary characters from the MACRO value and splits value into
     * an array.
     * </p>
     * @param value is a reference to user provided value
     * @return a CDT variable value
     */
    private String[] preprocessMacroValueArray(String value) {
        // The conversion runs on the whole string before splitting, so trailing ';' are removed
        // only from the last element: "a; || b;" gives "a;" and "b".
        String processedValue = preprocessMacroValue(value);

        ArrayList<String> values = new ArrayList<String>();

        // Whitespace around each "||" is dropped, and String.split discards trailing empty
        // elements, so "a||b||" yields two entries.
        for (String part : processedValue.split("\\s*\\|\\|\\s*")) {
            values.add(part);
        }

        return values.toArray(new String[values.size()]);
    }

    /**
     * <p>
     * Returns the value of the specified macro after expanding all macros in it.
     * </p><p>
     * <b>Warning
     * </b> on recursive macros:
     * </p>
     * <p>
     * Expanding recursive macros is not a trivial task. A simple implementation
     * here may lead to infinite recursion, like the following; suppose 2 macros
     * reference each other: {@code A->B} and {@code B->A}. When expanding the
     * macros we have the following steps:
     * </p>
     * <ol>
     * <li>
     * Step 1: begin recursion and expand macro {@code A} before substitution</li>
     * <li>
     * Step 2: expand {@code B} (reference of {@code A}) before substitution</li>
     * <li>
     * Step 3: expand {@code A} (reference of {@code B}) before substitution
     * (goto Step 1).</li>
     * </ol>
     * <p>
     * In order to prevent infinite recursion, only the first occurrence of a macro
     * reference is expanded. All other occurrences and subsequent references are
     * left as is. So it yields the following result:
     * </p>
     * <ul>
     * <li>
     * Step 1: begin recursion and expand macro {@code A}</li>
     * <li>
     * Step 2: expand {@code B} (reference of {@code A})</li>
     * <li>
     * Step 3: extract {@code A} from {@code B}, because 2nd occurrence of {@code A}
     * appears in queue for expansion</li>
     * <li>
     * Step 4: finish macro expansion and substitute {@code A} in {@code B}</li>
     * <li>
     * Step 5: finish expansion of {@code B} (reference of {@code A}) and
     * substitute {@code B} in {@code A}.</li>
     * </ul>
     * <p>
     * Result of expanding {@code B} before and after macro substitution:
     * </p>
     * <ul>
     * <li>
     * before: {@code B="${A}"}</li>
     * <li>
     * after: {@code B="${A}"}</li>
     * </ul>
     * <p>
     * Result of expanding {@code A} before and after macro substitution:
     * </p>
     * <ul>
     * <li>
     * before: {@code A="${B}"}</li>
     * <li>
     * after: {@code A="${A}"}</li>
     * </ul>
     * <p>
     * This prevents infinite recursion at the expense of leaving some references
     * unresolved.
     * </p>
     * @param name is a reference to the macro name
     * @param macro is a reference to the macro descriptor
     * @return the value of the macro after expanding all macros
     */
    private String expandMacroValue(String name, MacroDescriptor macro) {
        return doExpandMacroValue(name, macro, new HashSet<String>());
    }

    /**
     * Every result goes into expandedValues, which keeps it for the rest of the run. The value a
     * macro gets inside a cycle therefore depends on which cycle member was expanded first. Names
     * are never removed from recursionTrace during one top-level expansion.
     */
    private String doExpandMacroValue(String name, MacroDescriptor macro, Set<String> recursionTrace) {
        /* Find macro in cache */
        String resolvedValue = expandedValues.get(name);
        if (resolvedValue != null) {
            return resolvedValue;
        }

        // A name already being expanded is returned as its own reference, which ends the cycle.
        if (recursionTrace.contains(name)) {
            resolvedValue = CTIProjectCoreUtils.createMacroRef(name);
        } else {
            /* Prevent next recursion */
            recursionTrace.add(name);

            // A name not defined in the file, or defined as a list, is kept as its reference text.
            if (macro != null && macro.value != null) {
                resolvedValue = macro.value;

                // Each reference is replaced at every occurrence. Pattern and replacement are
                // quoted so that '$', '{' and '\' are matched and inserted literally.
                for (String refName : extractMacroReferences(macro.value)) {
                    /* Resolve reference values recursively */
                    MacroDescriptor refMacro = macros.get(refName);
                    String resolvedRefValue = doExpandMacroValue(refName, refMacro, recursionTrace);

                    /* Substitute reference with resolved value */
                    resolvedValue = resolvedValue.replaceAll(Pattern.quote(CTIProjectCoreUtils.createMacroRef(refName)),
                            Matcher.quoteReplacement(resolvedRefValue));
                }
            } else {
                resolvedValue = CTIProjectCoreUtils.createMacroRef(name);
            }
        }

        /* Cache resolved value */
        expandedValues.put(name, resolvedValue);

        // The result is cached before returning, including a partial one from a cycle, so later
        // lookups of this name skip expansion.
        return resolvedValue;
    }

    /**
     * <p>
     * Extracts all macro references from the specified value.
     * </p><p>
     * For example, a value such as the following
     * </p>
     * $ <code>
     * <ul>
     * <li>undivided-opts = -i${EXPR_PATH_ENV}\expr_include -i${MASTER_PATH_ENV}\include
     * <ul>
     * will result in the macros list of
     * </p>
     * $ <code>
     * <ul>
     * <li>EXPR_PATH_ENV</li>
     * <li>MASTER_PATH_ENV
     * </ul>
     * </p>
     * @param value is a reference to a macro value
     * @return a list of macros
     */
    private List<String> extractMacroReferences(String value) {
        List<String> refs = new LinkedList<String>();

        /* Extract all references in this string */
        int start = value.indexOf('{');
        // Same scanning rule as the $(...) conversion: it stops on a '{' at index 0, on a '{' not
        // preceded by '$', and on an unclosed brace. Duplicate references are kept.
        while (start > 0) {
            if (value.charAt(start - 1) != '$') {
                break;
            }

            int end = value.indexOf('}', start + 1);
            if (end <= 0) {
                break;
            }

            String macroRef = value.substring(start + 1, end);

            refs.add(macroRef);

            start = end;

            start = value.indexOf('{', start + 1);
        }

        return refs;
    }

    /**
     * <p>
     * Replaces every non-word character (anything other than letters, digits
     * and '_') with '_'.
     * </p>
     * @param name is the name to escape
     * @return escaped name
     */
    private static String escapeName(String name) {
        // Without UNICODE_CHARACTER_CLASS, Java's \W also matches non-ASCII letters, so "Dé"
        // becomes "D_".
        return name.replaceAll("\\W", "_"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
