/*
 * Resolves five dynamic variables by name: two return product directories from PathManager, and
 * the other three read build settings from a project and build configuration. That project and
 * configuration come either from an argument of the form "/project/[configuration/]name" or from
 * getContext. getContext prefers the makefile generator's current state and otherwise uses the
 * project reported by the UI bridge with its active configuration. Most failed lookups (unknown
 * variable, missing project, configuration or macro) return null rather than throwing.
 */
package com.ti.ccstudio.project.core.internal.variables;

import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.project.core.internal.IProjectUIBridge;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.build.CCSMakefileGenerator;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * 
 * The ProjectCoreDynamicVariableResolver resolves the following dynamic variables:
 * 
 *     <li>ccs_install_root</li>
 *     <li>ccs_base_root</li>
 *     <li>ccs_eval_var</li>
 *     <li>build_var</li>
 *     <li>project_ref</li>
 * 
 *
 */
public class ProjectCoreDynamicVariableResolver implements IDynamicVariableResolver {

    /**
     * Each constant is compared for equality with IDynamicVariable.getName() in resolveValue to
     * choose a resolver.
     */
    public static final String VAR__INSTALL_ROOT = "ccs_install_root";
    public static final String VAR__BASE_ROOT = "ccs_base_root";
    public static final String VAR__EVAL_VAR = "ccs_eval_var";
    public static final String VAR__BUILD_VAR = "build_var";
    public static final String VAR__PROJECT_REF = "project_ref";

    /**
     * A mutable holder for the project and configuration a lookup runs against; the empty
     * constructor is used when the argument names them, and the fields are filled in afterwards.
     */
    private class Context {

        private IProject project;
        private IConfiguration configuration;

        private Context() { }

        private Context(IProject project, IConfiguration configuration) {
            this.project = project;
            this.configuration = configuration;
        }
    }

    /**
     * The argument is ignored for the two directory variables, and a name not listed here yields
     * null.
     */
    public String resolveValue(IDynamicVariable var, String arg) throws CoreException {
        if (VAR__INSTALL_ROOT.equals(var.getName())) {
            return PathManager.INSTANCE.getProductDir().toOSString();
        } else if (VAR__BASE_ROOT.equals(var.getName())) {
            return PathManager.INSTANCE.getCCSBaseDir().toOSString();
        } else if (VAR__EVAL_VAR.equals(var.getName())) {
            return resolveValue__eval_var(arg);
        } else if (VAR__BUILD_VAR.equals(var.getName())) {
            return resolveValue__build_var(arg);
        } else if (VAR__PROJECT_REF.equals(var.getName())) {
            return resolveValue__project_ref(arg);
        }

        return null;
    }

    private String resolveValue__eval_var(String arg) throws BuildMacroException {
        if (arg == null) {
            return null;
        }

        Context ctx = new Context();
        String varName = null;
        // Parsing example: "/app/Debug/FOO" splits into [app, Debug, FOO], giving project app, the
        // configuration named Debug, and variable FOO. "/app/FOO" gives two tokens and uses app's
        // active configuration. "/FOO" gives one token, so varName stays null and the method
        // returns null. The limit of 3 keeps further slashes in the name, so "/app/Debug/a/b" asks
        // for "a/b".
        if (arg.startsWith("/")) {
            String[] tokens = arg.substring(1).split("/", 3);
            if (tokens.length > 1) {
                ctx.project = ResourcesPlugin.getWorkspace().getRoot().getProject(tokens[0]);
                if (tokens.length > 2) {
                    ctx.configuration = CTIProjectCoreUtils.findBuildConfigurationByName(tokens[1], ctx.project);
                } else {
                    ctx.configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(ctx.project);
                }
                varName = tokens[tokens.length - 1];
            }
        } else {
            ctx = getContext();
            varName = arg;
        }

        // getProject returns a handle even for an unknown name, so exists() is what rejects
        // projects that are not in the workspace.
        if (ctx == null || ctx.project == null || !ctx.project.exists()) {
            return null;
        }

        if (ctx.configuration == null) {
            return null;
        }

        if (varName == null) {
            return null;
        }

        // Asking ccs_eval_var for a variable that is itself named ccs_eval_var returns null
        // instead of expanding.
        if (VAR__EVAL_VAR.equals(varName)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        // The reference text is expanded against the configuration, and the resulting list entries
        // are joined with "||", the same separator MacroImporter splits list values on. For
        // example, [a, b] becomes "a||b" and an empty list becomes "".
        List<String> value = CTIProjectCoreUtils.expandMacros(
                Collections.singletonList(CTIProjectCoreUtils.createMacroRef(varName)),
                ctx.configuration);

        for (String entry : value) {
            sb.append(entry + "||");
        }
        // Every entry adds a trailing "||", so the last two characters are dropped once at least
        // one entry was appended.
        if (sb.length() >= 2) {
            sb.setLength(sb.length() - 2);
        }

        return sb.toString();
    }

    private String resolveValue__build_var(String arg) throws BuildMacroException {
        if (arg == null) {
            return null;
        }

        Context ctx = new Context();
        String varName = null;
        if (arg.startsWith("/")) {
            String[] tokens = arg.substring(1).split("/", 3);
            if (tokens.length > 1) {
                ctx.project = ResourcesPlugin.getWorkspace().getRoot().getProject(tokens[0]);
                if (tokens.length > 2) {
                    ctx.configuration = CTIProjectCoreUtils.findBuildConfigurationByName(tokens[1], ctx.project);
                } else {
                    ctx.configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(ctx.project);
                }
                varName = tokens[tokens.length - 1];
            }
        } else {
            ctx = getContext();
            varName = arg;
        }

        if (ctx == null || ctx.project == null || !ctx.project.exists()) {
            return null;
        }

        if (ctx.configuration == null) {
            return null;
        }

        if (varName == null) {
            return null;
        }

        if (VAR__BUILD_VAR.equals(varName)) {
            return null;
        }

        /* 3 is the configuration context */
        IBuildMacro macro = ManagedBuildManager.getBuildMacroProvider()
                .getMacro(varName, 3, ctx.configuration, true);

        // A null macro means the name is not defined for this configuration.
        if (macro == null) {
            return null;
        }

        // Text values are returned unchanged, text lists are joined with commas, single paths are
        // normalized to the platform separator, and path lists are joined with the platform path
        // separator. Any other value type yields null.
        switch (macro.getMacroValueType())
        {
            case IBuildMacro.VALUE_TEXT:
                return macro.getStringValue();
            case IBuildMacro.VALUE_TEXT_LIST:
                return composeValueString(macro.getStringListValue(), false);
            case IBuildMacro.VALUE_PATH_ANY:
            case IBuildMacro.VALUE_PATH_FILE:
            case IBuildMacro.VALUE_PATH_DIR:
                return Path.fromOSString(macro.getStringValue()).toOSString();
            case IBuildMacro.VALUE_PATH_FILE_LIST:
            case IBuildMacro.VALUE_PATH_DIR_LIST:
            case IBuildMacro.VALUE_PATH_ANY_LIST:
                return composeValueString(macro.getStringListValue(), true);
            default: return null;
        }
    }

    /**
     * This resolver takes its project and configuration only from getContext, and the argument
     * names the referenced project, with an optional leading slash. For example, "/lib" with a
     * dependency on lib's Release configuration returns "lib/Release". An ACTIVE reference returns
     * just "lib", and a project that is not a dependency returns null.
     */
    private String resolveValue__project_ref(String arg) throws BuildMacroException {
        if (arg == null) {
            return null;
        }

        Context ctx = getContext();

        if (ctx == null || ctx.project == null || !ctx.project.exists()) {
            return null;
        }

        if (ctx.configuration == null) {
            return null;
        }

        if (arg.startsWith("/")) {
            arg = arg.substring(1);
        }

        Map<IProject, AConfigurationSettings.ConfigurationReference> dependencies = CTIProjectCoreUtils.getDependencies(ctx.configuration);
        if (dependencies == null) {
            return null;
        }

        IProject referencedProject = ResourcesPlugin.getWorkspace().getRoot().getProject(arg);
        AConfigurationSettings.ConfigurationReference configurationReference = dependencies.get(referencedProject);
        if (configurationReference == null) {
            return null;
        }

        String referenceString = referencedProject.getName();

        if (configurationReference != AConfigurationSettings.ConfigurationReference.ACTIVE
                && configurationReference.reference != null) {
            referenceString += '/' + configurationReference.reference.getName();
        }

        return referenceString;
    }

    /**
     * Each item is appended with a one-character separator (a comma, or the path.separator
     * property, which defaults to ";"), so removing one trailing character leaves ["a", "b"] as
     * "a,b". An empty array yields "".
     */
    private static String composeValueString(String[] listValue, boolean isPath) {
        StringBuilder sb = new StringBuilder();

        if (isPath) {
            for (String item : listValue) {
                sb.append(Path.fromOSString(item).toOSString() + System.getProperty("path.separator", ";"));
            }
        } else {
            for (String item : listValue) {
                sb.append(item + ",");
            }
        }

        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * While the makefile generator has state set, its project and configuration take precedence
     * over the UI's context project. Without either source, the result is null, and every caller
     * then returns null.
     */
    private Context getContext() {
        CCSMakefileGenerator.MakefileGeneratorState makefileGeneratorState = CCSMakefileGenerator.state;
        if (makefileGeneratorState != null) {
            return new Context(makefileGeneratorState.project, makefileGeneratorState.configuration);
        }

        IProjectUIBridge uiBridge = ProjectCorePlugin.getDefault().getProjectUIBridge();
        if (uiBridge != null) {
            IProject project = uiBridge.findContextProject();
            IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);

            return new Context(project, configuration);
        }

        return null;
    }
}
