package com.ti.ccstudio.project.core.internal.legacy;

import com.ti.ccstudio.core.internal.CCSNature;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.core.Builder;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

/**
 * The default implicit legacy CCS project migrator delegate. Responsible for
 * migrating configurations created with older versions of CCS.
 *
 */
public class ImplicitLegacyCCSProjectMigratorDelegate extends
        AImplicitLegacyCCSProjectMigratorDelegate {

    /*
     * (non-Javadoc)
     *
     * @see com.ti.ccstudio.project.core.internal.legacy.
     * AImplicitLegacyCCSProjectMigratorDelegate
     * #migrate(org.eclipse.cdt.managedbuilder.core.IManagedProject)
     */
    @Override
    public void migrate(final IManagedProject mProject) throws CoreException {
        // This ensures the CCS nature and the ISA family setting exist, and it reports no change
        // flag.
        final IProject project = mProject.getOwner().getProject();
        // Add the CCS nature if it is missing
        if (!project.hasNature("com.ti.ccstudio.core.ccsNature")) {
            final IFile projectDescriptionFile = project.getFile(".project");
            // Natures are stored in .project, so that file must be writable first. If it cannot be
            // made writable, the nature is not added.
            if (CTIProjectCoreUtils.ensureFilesWritable(new IFile[] { projectDescriptionFile })) {
                CCSNature.addCCSNature(project);
            }
        }

        /*
         * If the ISA family project setting is missing, add it.
         */
        if (CCSProjectSettings.getISAFamily(project) == null) {
            CCSProjectSettings.setISAFamily(project,
                    ProjectCoreUtils.getISAFamily(project), true);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ti.ccstudio.project.core.internal.legacy.
     * AImplicitLegacyCCSProjectMigratorDelegate#migrate(org.eclipse.cdt.
     * managedbuilder.core.IConfiguration,
     * org.eclipse.cdt.managedbuilder.core.IManagedProject,
     * com.ti.common.project.core.Version)
     */
    @Override
    public boolean migrate(final IConfiguration configuration,
            final IManagedProject project, final Version ccsMBSVersionTag)
            throws CoreException {
        boolean changesMade = false;

        // We only care about the build path stuff for Make-based builds
        if (configuration.isManagedBuildOn()) {

            // The cast relies on the editable builder being CDT's internal Builder class.
            final Builder builder = (Builder) configuration.getEditableBuilder();
            // Check if the build path is referencing the BuildDirectory macro
            final String buildPath = builder.getBuildPathAttribute();
            // Any path already mentioning BuildDirectory is kept, even if customised, and a null
            // or other path is replaced by the macro reference.
            if (buildPath == null
                    || !buildPath.contains("BuildDirectory")) {
                // Set it to the build directory macro
                builder.setBuildPath(CTIProjectCoreUtils.createMacroRef("BuildDirectory"));
                changesMade = true;
            }
            // Mark the build folder as derived
            final IFolder buildFolder = CTIProjectCoreUtils.getBuildFolder(configuration);
            // Marking the folder derived changes a resource, not the configuration, so changesMade
            // stays as it is.
            if (buildFolder.exists() && !buildFolder.isDerived()) {
                buildFolder.setDerived(true, null);
            }
        }
        if (ProjectCoreUtils.isUsingTIToolChain(configuration)) {
            /*
             * Replace the old hex tool path in the post-build step with the
             * CG_TOOL_HEX variable.
             */
            final String postBuildStep = configuration.getPostbuildStep();
            // Every occurrence of the old hex path is replaced.
            if (postBuildStep.contains("${CG_TOOL_ROOT}/bin/hex${CG_TOOL_SUFFIX}")) {
                configuration.setPostbuildStep(postBuildStep.replace(
                        "${CG_TOOL_ROOT}/bin/hex${CG_TOOL_SUFFIX}",
                        "${CG_TOOL_HEX}"));
                changesMade = true;
            }
            // Examine the compiler options
            final ITool compilerTool = CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
            if (compilerTool != null) {
                // The call comes before "|| changesMade" so it is not skipped when changesMade is
                // already true.
                changesMade = migrateTICompilerOptions(compilerTool,
                        configuration, ccsMBSVersionTag)
                        || changesMade;
            }
            // Examine the linker options
            final ITool linkerTool = CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain());
            if (linkerTool != null) {
                changesMade = migrateTILinkerOptions(linkerTool, configuration,
                        ccsMBSVersionTag)
                        || changesMade;
            }
        }
        // Apply changes to the toolchain...
        else if (ProjectCoreUtils.isUsingGNUToolChain(configuration)) {
            /*
             * Support for the mspgcc include path change.
             */
            if (ccsMBSVersionTag.isOlderThan(Version.parse("6.1.3"))) {
                /*
                 * Special handling for MSP430 include path changes in GCC
                 * compilers. The include path option in the compiler is
                 * examined for include paths ending in "/msp430/include_gcc".
                 * If the linker search path has no such entry, the compiler's
                 * entry is added to it.
                 */
                // Find the C compiler tool
                final ITool compilerTool = CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
                final ITool linkerTool = CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain());
                if (compilerTool != null && linkerTool != null) {
                    // Find the include path option...
                    final IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);
                    final IOption searchPathOption = ProjectCoreUtils.getSearchPathOption(linkerTool);
                    if (includePathOption != null && searchPathOption != null) {
                        // This runs only when the linker search path has no entry ending in
                        // "/msp430/include_gcc", with quotes ignored. The matching compiler entry
                        // is then added as is, quotes included.
                        for (final String includePathEntry : (List<String>) includePathOption.getValue()) {
                            if (CTIProjectCoreUtils.unquote(includePathEntry).endsWith(
                                    "/msp430/include_gcc")) {
                                // Check if the linker include path contains the
                                // same entry
                                boolean requiresMigration = true;
                                for (final String searchPathEntry : (List<String>) searchPathOption.getValue()) {
                                    if (CTIProjectCoreUtils.unquote(searchPathEntry).endsWith(
                                            "/msp430/include_gcc")) {
                                        requiresMigration = false;
                                        break;
                                    }
                                }
                                if (requiresMigration) {
                                    // Add the include path to the linker...
                                    final Set<String> value = new LinkedHashSet<String>(
                                            (List<String>) searchPathOption.getValue());
                                    value.add(includePathEntry);
                                    try {
                                        CTIProjectCoreUtils.setBuildOption(
                                                linkerTool, searchPathOption,
                                                value.toArray(new String[value.size()]));
                                        changesMade = true;
                                    } catch (final BuildException bx) {
                                        // A failure to set the option is logged, and the linker
                                        // script is still examined.
                                        ProjectCorePlugin.log(null, bx);
                                    }
                                    /*
                                     * We also have to add an include statement
                                     * to the linker script...
                                     */
                                    final IPath linkerCommandFilePath = CTIProjectCoreUtils.getLinkerCommandFile(configuration);
                                    if (linkerCommandFilePath != null
                                            && linkerCommandFilePath != Path.EMPTY) {
                                        // Session properties live only in memory. This marker
                                        // keeps the INCLUDE line from being appended twice to the
                                        // same file during one session, for example when several
                                        // configurations share the script.
                                        final QualifiedName qn = new QualifiedName(
                                                getClass().getName(),
                                                "MIGRATED");
                                        final IFile linkerCommandFile = project.getOwner()
                                                .getProject()
                                                .getFile(
                                                        linkerCommandFilePath);
                                        if (linkerCommandFile.exists()
                                                && linkerCommandFile.getSessionProperty(qn) == null) {
                                            final Device device = ProjectCoreUtils.getDevice(configuration);
                                            if (device != null) {
                                                final IPath includeLocation = device.getIncludeLocation(ProjectAttributes.createFrom(configuration));
                                                // The script is edited only when a file with the
                                                // same relative path exists in the device's include
                                                // location.
                                                if (includeLocation.append(
                                                        linkerCommandFilePath).toFile().isFile()) {
                                                    /*
                                                     * The device file was
                                                     * obtained from CCS. Now we
                                                     * have to add a line to the
                                                     * linker cmd file to
                                                     * include the device
                                                     * symbol file.
                                                     */
                                                    final String referencedFileName = linkerCommandFilePath.removeFileExtension()
                                                            + "_symbols."
                                                            + linkerCommandFilePath.getFileExtension();
                                                    if (includeLocation.append(
                                                            referencedFileName).toFile().isFile()) {
                                                        if (CTIProjectCoreUtils.ensureFilesWritable(new IFile[] { linkerCommandFile })) {
                                                            final String additionalLine = new StringBuilder(
                                                                    "INCLUDE ").append(
                                                                    referencedFileName).append(
                                                                    "\n").toString();
                                                            // This appends "INCLUDE <name>" and a newline in the
                                                            // platform default charset. It edits a file, not the
                                                            // configuration, so changesMade is not set for it.
                                                            linkerCommandFile.appendContents(
                                                                    new ByteArrayInputStream(
                                                                            additionalLine.getBytes()),
                                                                    IFile.NONE,
                                                                    null);
                                                            // The marker is set only after the append succeeded,
                                                            // so a script that could not be made writable is
                                                            // tried again later in the session.
                                                            linkerCommandFile.setSessionProperty(
                                                                    qn, Boolean.TRUE);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return changesMade;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ti.ccstudio.project.core.internal.legacy.
     * AImplicitLegacyCCSProjectMigratorDelegate#migrate(org.eclipse.cdt.
     * managedbuilder.core.IResourceConfiguration,
     * org.eclipse.cdt.managedbuilder.core.IManagedProject,
     * com.ti.common.project.core.Version)
     */
    @Override
    public boolean migrate(final IResourceConfiguration resConfiguration,
            final IManagedProject mProject, final Version ccsMBSVersionTag)
            throws CoreException {
        // At resource level only the compiler is migrated, and only for a TI toolchain. The
        // per-resource tool is the first whose superclass is the configuration's compiler.
        final IConfiguration configuration = resConfiguration.getParent();
        boolean changesMade = false;

        if (ProjectCoreUtils.isUsingTIToolChain(configuration)) {
            /*
             * Attempt to find the tool in the resource configuration and
             * perform migrations on it.
             */
            // Find the C compiler tool that the parent configuration
            // contains
            final ITool parentCompilerTool = ProjectCoreUtils.getTICompilerTool(configuration.getToolChain());
            if (parentCompilerTool != null) {
                // See if any resource-specific versions exist...
                final ITool compilerTool = CTIProjectCoreUtils.getFirstToolBySuperClassId(
                        resConfiguration.getTools(),
                        parentCompilerTool.getId());
                if (compilerTool != null) {
                    changesMade = migrateTICompilerOptions(compilerTool,
                            configuration, ccsMBSVersionTag)
                            || changesMade;
                }
            }
        }
        return changesMade;
    }

    /**
     * Migrates TI compiler options.
     *
     * @param compilerTool
     * @param configuration
     * @param ccsMBSVersionTag
     *            the version of CCS used to create the project.
     * @return true if changes were made. Otherwise, false.
     */
    private boolean migrateTICompilerOptions(final ITool compilerTool,
            final IConfiguration configuration, final Version ccsMBSVersionTag) {
        boolean changesMade = false;
        /*
         * Set the debugging model option to *.SYMDEBUG__DWARF.
         */
        if (ccsMBSVersionTag.isOlderThan(Version.parse("5.1.0.01"))) {
            /*
             * Find the symdebug option. NOTE: If this is defined at file level
             * or folder level, this migration is skipped.
             */
            final IOption debuggingModelOption = ProjectCoreUtils.getDebuggingModelOption(compilerTool);
            // Together with the check below, this sets the option only on a configuration-level
            // tool whose value the tool does not hold itself. A resource-level tool never passes
            // both checks, and a value the tool already holds is kept.
            if (debuggingModelOption != null
                    && (!(compilerTool.getParent() instanceof IResourceConfiguration) || debuggingModelOption.getOptionHolder() == compilerTool)) {
                if (debuggingModelOption.getOptionHolder() != compilerTool) {
                    try {
                        CTIProjectCoreUtils.setBuildOption(compilerTool,
                                debuggingModelOption, "*.SYMDEBUG__DWARF");
                        changesMade = true;
                    } catch (final BuildException bx) {
                        ProjectCorePlugin.log(null, bx);
                    }
                }
            }
        }
        /*
         * Add the ${CG_TOOL_ROOT}/include value in front of the compiler's
         * include path.
         */
        if (ccsMBSVersionTag.isOlderThan(Version.parse("4.0.1"))) {
            final IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);
            // A configuration-level tool is always updated. A per-file or per-folder tool is
            // updated only when it holds the include path option itself.
            if (includePathOption != null && (!(compilerTool.getParent() instanceof IResourceConfiguration) || includePathOption.getOptionHolder() == compilerTool)) {
                // The macro entry is added first, so it leads the list. If an equal entry already
                // exists, the set drops the later copy, which moves it to the front. For example,
                // [a, b] becomes [M, a, b], where M is the CG_TOOL_ROOT include reference.
                final Set<String> value = new LinkedHashSet<String>();
                value.add(CTIProjectCoreUtils.createMacroRef(
                        "CG_TOOL_ROOT", "include"));
                value.addAll((List<String>) includePathOption.getValue());
                try {
                    CTIProjectCoreUtils.setBuildOption(compilerTool,
                            includePathOption, value.toArray(new String[value.size()]));
                    // This is reported as a change even when the new list equals the old one.
                    changesMade = true;
                } catch (final BuildException bx) {
                    ProjectCorePlugin.log(null, bx);
                }
            }
        }
        return changesMade;
    }

    /**
     * Migrates TI linker options.
     *
     * @param linkerTool
     * @param configuration
     * @param ccsMBSVersionTag
     *            the version of CCS used to create the project.
     * @return true if changes were made. Otherwise, false.
     */
    private boolean migrateTILinkerOptions(final ITool linkerTool,
            final IConfiguration configuration, final Version ccsMBSVersionTag) {
        // Both gates are checked independently, so a tag older than 4.0.1 gets the link info and
        // the search path migrations.
        boolean changesMade = false;
        /*
         * If the XML link info option has no file name, set it to the
         * artifact name followed by "_linkInfo.xml".
         */
        if (ccsMBSVersionTag.isOlderThan(Version.parse("5.5.0"))) {
            // Find the XML link info option
            final IOption xmlLinkInfoOption = ProjectCoreUtils.getXMLLinkInfoOption(linkerTool);
            if (xmlLinkInfoOption != null) {
                // The option value is read as a String, and an empty path means no file name is
                // set. For example, artifact "blinky" gives "blinky_linkInfo.xml".
                final IPath xmlLinkInfoValue = Path.fromOSString((String) xmlLinkInfoOption.getValue());
                if (xmlLinkInfoValue.isEmpty()) {
                    try {
                        CTIProjectCoreUtils.setBuildOption(
                                linkerTool,
                                xmlLinkInfoOption,
                                new StringBuilder(
                                        String.valueOf(configuration.getArtifactName())).append(
                                        "_linkInfo.xml").toString());
                        changesMade = true;
                    } catch (final BuildException bx) {
                        ProjectCorePlugin.log(null, bx);
                    }
                }
            }
        }
        // Fix the same issue as with include path options in the compiler tool...
        if (ccsMBSVersionTag.isOlderThan(Version.parse("4.0.1"))) {
            // Find the include path option and set it...
            final IOption searchPathOption = ProjectCoreUtils.getSearchPathOption(linkerTool);
            if (searchPathOption != null) {
                // The linker gets the same pattern: the CG_TOOL_ROOT lib and include references
                // lead in that order, followed by the existing entries with duplicates dropped.
                final Set<String> value = new LinkedHashSet<String>();
                value.add(CTIProjectCoreUtils.createMacroRef(
                        "CG_TOOL_ROOT", "lib"));
                value.add(CTIProjectCoreUtils.createMacroRef(
                        "CG_TOOL_ROOT", "include"));
                value.addAll((List<String>) searchPathOption.getValue());
                try {
                    CTIProjectCoreUtils.setBuildOption(linkerTool,
                            searchPathOption,
                            value.toArray(new String[value.size()]));
                    changesMade = true;
                } catch (final BuildException bx) {
                    ProjectCorePlugin.log(null, bx);
                }
            }
        }
        return changesMade;

    }
}
