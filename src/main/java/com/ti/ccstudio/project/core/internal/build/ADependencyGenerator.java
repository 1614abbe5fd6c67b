package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.options.PreprocOptionApplicabilityCalculator;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.internal.macros.FileContextData;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyCommands;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGenerator2;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyInfo;
import org.eclipse.cdt.managedbuilder.makegen.gnu.GnuMakefileGenerator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Alternate Dependency Generator root.
 * Shared code and functionality for subclasses.
 */
public abstract class ADependencyGenerator
        implements
            IManagedDependencyGenerator2

{
    /** File extension used for the raw dependency files. */
    public static final String DEPENDENCY_FILE_EXTENSION__RAW = "d_raw"; //$NON-NLS-1$

    /** File extension used for the fixed dependency files. */
    public static final String DEPENDENCY_FILE_EXTENSION__FIXED = "d"; //$NON-NLS-1$

    /** String to identify fixed dependency files. */
    protected static final String FIXED = "# FIXED"; //$NON-NLS-1$

    /**
     * Implements a List of Dependency instruction sets.
     */
    private class DependencySourceInfo
            implements
                IManagedDependencyCommands {

        private final IPath source;

        private final IBuildObject buildContext;

        private final ITool tool;

        private final IConfiguration configuration;

        private final IProject project;

        private final IPath topBuildDirectory;

        private final IPath sourceLocation;

        private final IPath outputLocation;

        // does this use any explicit rules
        private final boolean needExplicitRuleForFile;

        // ctor
        public DependencySourceInfo( IPath source, IResource resource, IBuildObject buildContext, ITool tool, IPath topBuildDirectory ) {
            super();
            this.source = source;
            this.buildContext = buildContext;
            this.tool = tool;
            this.configuration = CTIProjectCoreUtils.getConfiguration(tool);
            this.project = this.configuration.getOwner().getProject();
            // An absolute build directory inside the project becomes project-relative, dropping
            // any device such as "C:". For example, a project at /ws/P with /ws/P/Debug gives
            // Debug. Absolute directories outside the project stay absolute.
            if (topBuildDirectory.isAbsolute() && this.project.getLocation().isPrefixOf(topBuildDirectory)) {
                // Convert topBuildDirectory to a path relative to the project root
                topBuildDirectory = topBuildDirectory.removeFirstSegments(this.project.getLocation().segmentCount());
                topBuildDirectory = topBuildDirectory.setDevice(null).makeRelative();
            }
            this.topBuildDirectory = topBuildDirectory;

            // Find source location
            IPath projectPath = this.project.getLocation();
            // A relative source is taken as relative to the project location.
            this.sourceLocation = (source.isAbsolute()) ? source : projectPath.append(source);
            // getRawDependencyFile reads source, topBuildDirectory, project and tool, so it must
            // run after those are assigned. It also creates directories as a side effect.
            this.outputLocation = projectPath.append(topBuildDirectory).append(this.getRawDependencyFile());

            // Check if explicit rule handling is needed for file
            boolean resourceNameRequiresExplicitRule = true;
            // Without a resource, as from the four-argument getDependencySourceInfo, an explicit
            // rule is always required.
            if (resource != null) {
                // A linked resource is checked by its full file-system location, and any other
                // resource by its project-relative path.
                resourceNameRequiresExplicitRule =
                        (resource.isLinked() && GnuMakefileGenerator.containsSpecialCharacters(this.sourceLocation.toString())) ||
                                (!resource.isLinked() && GnuMakefileGenerator.containsSpecialCharacters(resource.getProjectRelativePath().toString()));
            }
            // Explicit-file macros referenced by the tool or by its command also force a per-file
            // rule.
            this.needExplicitRuleForFile =
                    (resourceNameRequiresExplicitRule) ||
                            (BuildMacroProvider.getReferencedExplitFileMacros(this.tool).length > 0) ||
                            (BuildMacroProvider.getReferencedExplitFileMacros(this.tool.getToolCommand(), IBuildMacroProvider.CONTEXT_FILE,
                                    new FileContextData(this.sourceLocation, this.outputLocation, null, this.tool)).length > 0);
        }

        /**
         * Determine if the appropriate tool rules will work for any file in context.
         * @return <code>true</code> if the appropriate tool rules will work.
         * <code>false</code> if the appropriate tool rules will not work. An explicit rule will be generated for this
         * file.
         * @see IManagedDependencyCommands#areCommandsGeneric()
         */
        public boolean areCommandsGeneric() {
            return !this.needExplicitRuleForFile;
        }

        /**
         * Returns the options that will be added to the command line for the dependency generation.
         * @return the options; <code>null</code> if dependency generation is not supported.
         */
        public String[] getDependencyCommandOptions() {

            // only if dependency generator is enabled
            if (!PreprocOptionApplicabilityCalculator.inAutomaticMode(this.tool)) {
                // A null result means no dependency options are added for this file.
                return null;
            }

            IPath dependencyFilePath = this.getRawDependencyFile();

            if (dependencyFilePath == null) {
                return null;
            }

            return doGetDependencyCommandOptions(dependencyFilePath, this.source, this.buildContext, this.tool, this.configuration, this.needExplicitRuleForFile);
        }

        /**
         * A makefile rule consists of 3 elements; sources here are an array of outputs from this rule's program
         * execution
         * @see IManagedDependencyCommands#getDependencyFiles()
         */
        public IPath[] getDependencyFiles() {

            // only if dependency generator is enabled
            if (!PreprocOptionApplicabilityCalculator.inAutomaticMode(this.tool)) {
                // As in getDependencyCommandOptions, null means no dependency file is declared for
                // the rule.
                return null;
            }

            IPath dependencyFile = this.getRawDependencyFile();
            if (dependencyFile == null) {
                return null;
            }
            return new IPath[]{dependencyFile};
        }

        private IPath getRawDependencyFile() {
            // For example, source src/main.c becomes src/main.d_raw.
            IPath depFilePath = this.source.removeFileExtension().addFileExtension(DEPENDENCY_FILE_EXTENSION__RAW);
            IPath parentDirectory = null;
            if (!depFilePath.isAbsolute()) {
                /*
                 * If the path is relative, append the build directory to it.
                 * Check whether the topBuildDirectory name refers to the file's parent directory and remove it if so to avoid duplication
                 * e.g. ProjectName/DefaultBuild/DefaultBuild/staticD.d
                 */
                if (this.topBuildDirectory.isPrefixOf(depFilePath)) {
                    // All leading build directory segments are removed; Debug/main.d_raw becomes
                    // main.d_raw.
                    depFilePath = depFilePath.removeFirstSegments(this.topBuildDirectory.segmentCount());
                }
                // The returned path stays relative unless the pp directory option applies below.
                // Only the parent directory, created below on every call (including from the
                // constructor and both getters), is absolute. The mkdirs result is not checked.
                parentDirectory = this.project.getLocation().append(this.topBuildDirectory).append(depFilePath).removeLastSegments(1);
            } else {
                /*
                 * Keep only the file's name but change its parent to include the build directory
                 * e.g.
                 * ProjectName/DefaultBuild/fileFromConfig0.d_raw
                 * changed to
                 * ProjectName/DefaultBuild/DefaultBuild_1/fileFromConfig0.d_raw
                 */
                depFilePath = Path.fromOSString(depFilePath.lastSegment());
                parentDirectory = this.project.getLocation().append(this.topBuildDirectory);
            }

            // Make sure the parent directory exists
            parentDirectory.toFile().mkdirs();

            // Check for alternate location to place dependency file
            IOption ppDirectoryOption = ProjectCoreUtils.getPpDirectoryOption(this.tool);
            // A non-blank pp directory option overrides the location after macro expansion. A
            // relative dependency path keeps its subfolders under it, while an absolute one keeps
            // only its file name.
            if (ppDirectoryOption != null) {
                String ppDirectoryPathString = (String) ppDirectoryOption.getValue();
                if ((ppDirectoryPathString != null) && (ppDirectoryPathString.trim().length() != 0)) {
                    ppDirectoryPathString = ProjectCoreUtils.expandMacros(ppDirectoryPathString, ppDirectoryOption, this.tool);

                    IPath ppDirectoryPath = new Path(ppDirectoryPathString);
                    if (!depFilePath.isAbsolute()) {
                        depFilePath = ppDirectoryPath.append(depFilePath);
                    } else {
                        depFilePath = ppDirectoryPath.append(depFilePath.lastSegment());
                    }

                    // Make sure the parent directory exists
                    File depFileLocation = (depFilePath.isAbsolute() ? depFilePath : this.project.getLocation().append(this.topBuildDirectory).append(depFilePath)).removeLastSegments(1).toFile();
                    if (!depFileLocation.exists()) {
                        depFileLocation.mkdirs();
                    }
                }
            }

            return depFilePath;
        }

        /**
         * A makefile rule consists of 3 elements; commands here are the steps to creating the targets
         * @see IManagedDependencyCommands#getPreToolDependencyCommands()
         */
        public String[] getPreToolDependencyCommands() {
            return null;
        }

        /**
         * A makefile rule consists of 3 elements; commands here are the steps to creating the targets
         * @see IManagedDependencyCommands#getPostToolDependencyCommands()
         */
        public String[] getPostToolDependencyCommands() {
            return null;
        }

        /**
         * @return IBuildObject
         */
        public IBuildObject getBuildContext() {
            return this.buildContext;
        }

        /**
         * @return path
         */
        public IPath getSource() {
            return this.source;
        }

        /**
         * @return tool
         */
        public ITool getTool() {
            return this.tool;
        }

        /**
         * @return top build directory
         */
        public IPath getTopBuildDirectory() {
            return this.topBuildDirectory;
        }
    }

    /*
     * @see IManagedDependencyGenerator2#getCalculatorType()
     */
    public final int getCalculatorType() {

        // Return the type
        return IManagedDependencyGenerator2.TYPE_BUILD_COMMANDS;
    }

    /*
     * @see IManagedDependencyGenerator#getDependencyFileExtension(IConfiguration, ITool)
     */
    public final String getDependencyFileExtension(IConfiguration buildContext, ITool tool) {

        // This is always the raw extension; the fixed ".d" file is produced only by
        // postProcessDependencyFile.
        return DEPENDENCY_FILE_EXTENSION__RAW;
    }

    /*
     * @see IManagedDependencyGenerator2#getDependencySourceInfo(IPath, IBuildObject, ITool, IPath)
     */
    public final IManagedDependencyInfo getDependencySourceInfo(IPath source, IBuildObject buildContext, ITool tool, IPath topBuildDirectory) {
        // Passing no resource makes the explicit-rule check default to true.
        return new DependencySourceInfo(source, null, buildContext, tool, topBuildDirectory);
    }

    /**
     * @see IManagedDependencyGenerator2#getDependencySourceInfo(IPath, IResource, IBuildObject, ITool, IPath)
     */
    public final IManagedDependencyInfo getDependencySourceInfo(IPath source, IResource resource, IBuildObject buildContext, ITool tool, IPath topBuildDirectory) {
        return new DependencySourceInfo(source, resource, buildContext, tool, topBuildDirectory);
    }

    /**
     * Post-processing happens after the makefile has successfully completed its invocations of the tools.
     * Any cleanup or mangling that needs to happen on the output from the tool can be dealt with in this method.
     * @see IManagedDependencyGenerator2#postProcessDependencyFile(IPath, IConfiguration, ITool, IPath)
     */
    public final boolean postProcessDependencyFile(IPath rawDependencyFilePath, IConfiguration buildContext, ITool tool, IPath buildDirectory) {

        // only if queried dependency generator is enabled
        if (!PreprocOptionApplicabilityCalculator.inAutomaticMode(tool)) {
            // No file is touched when automatic mode is off.
            return false;
        }

        // If the file does not end in the file extension we expect, return false
        if (!DEPENDENCY_FILE_EXTENSION__RAW.equals(rawDependencyFilePath.getFileExtension())) {
            // getFileExtension is null for a path without an extension, which also fails this
            // check.
            return false;
        }

        // If the rawDependencyFilePath is a relative path then make it absolute
        if (!rawDependencyFilePath.isAbsolute()) {
            // A relative raw path is resolved against buildDirectory.
            rawDependencyFilePath = buildDirectory.append(rawDependencyFilePath);
        }

        // Build the destination name of the fixed dependency file
        IPath fixedDependencyFilePath = rawDependencyFilePath.removeFileExtension().addFileExtension(DEPENDENCY_FILE_EXTENSION__FIXED);

        // Initialize variables
        BufferedReader in = null;
        BufferedWriter out = null;

        try {
            // find the location of the raw dependency file
            // try as workspace resource first; if it fails try as a File
            final IFile rawDependencyFileResource;
            // The fixed file sits beside the raw one, so Debug/main.d_raw becomes Debug/main.d.
            // getFileForLocation returns null for locations outside the workspace; those are
            // handled through java.io.File below.
            if ((rawDependencyFileResource = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(rawDependencyFilePath)) != null) {
                if (!rawDependencyFileResource.exists()) { // Quit now if the raw dependency file does not exist
                    return false;
                }

                // Delete the fixed dependency file if it already exists
                final IFile fixedDependencyFileResource = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(fixedDependencyFilePath);
                // The existing fixed file is deleted so the forced move can take its name. After
                // the move the raw file no longer exists, and the content is read back from the
                // fixed file.
                if (fixedDependencyFileResource.exists()) {
                    fixedDependencyFileResource.delete(true, null);
                }
                // Move the raw dependency file to the fixed dependency file
                rawDependencyFileResource.move(fixedDependencyFileResource.getFullPath(), true, null);

                // Get the reader for the fixed dependency file
                in = new BufferedReader(new InputStreamReader(fixedDependencyFileResource.getContents()));

                // Let the implementors process the dependency file
                final String processedContent = doPostProcessDependencyFile(in, buildDirectory);

                // Write the results to the fixed dependency file
                if (processedContent != null) {
                    // Bytes use the platform default charset, matching the default-charset reader
                    // above. The update is forced, and no local history is kept.
                    fixedDependencyFileResource.setContents(new ByteArrayInputStream(processedContent.getBytes()), true, false, null);
                } else {
                    // The move has already happened, so on a null result the fixed file holds the
                    // unprocessed raw content.
                    return false;
                }
            } else {
                File rawDependencyFile = rawDependencyFilePath.toFile();
                if (!rawDependencyFile.exists()) { // Quit now if the raw dependency file does not exist
                    return false;
                }

                /*
                 * Get raw parent directory path to move fixedDependencyFile to
                 * Will be same parent as raw, but with name of the fixedDependencyFile
                 */
                File fixedDependencyFile = new File(rawDependencyFile.getParentFile(), fixedDependencyFilePath.lastSegment());

                // Delete the fixed dependency file if it already exists
                if (fixedDependencyFile.exists()) {
                    // The results of delete and renameTo are not checked. If the fixed file is
                    // missing after the rename, opening it throws and the method returns false.
                    fixedDependencyFile.delete();
                }
                // Move the raw dependency file to the fixed dependency file
                rawDependencyFile.renameTo(fixedDependencyFile);

                // Get the reader for the fixed dependency file
                in = new BufferedReader(new FileReader(fixedDependencyFile));

                // Let the implementors process the dependency file
                final String processedContent = doPostProcessDependencyFile(in, buildDirectory);

                // Write the results to the fixed dependency file
                if (processedContent != null) {
                    // FileWriter truncates the file, so it is opened only after
                    // doPostProcessDependencyFile has returned its result.
                    out = new BufferedWriter(new FileWriter(fixedDependencyFile));
                    out.write(processedContent);
                    out.close();
                } else {
                    return false;
                }
            }
        } catch (Exception x) {
            // Any failure, including one from doPostProcessDependencyFile, is logged and reported
            // as false.
            ProjectCorePlugin.log(x);
            return false;
        } finally {
            // close the buffered reader
            if (in != null) {
                try {
                    in.close();
                } catch (IOException x) {
                    // just trying to be tidy, so no big deal
                }
            }

            // close the buffered writer
            if (out != null) {
                try {
                    // The writer is normally already closed above, so this close has no effect.
                    // An IOException here is ignored.
                    out.close();
                } catch (IOException x) {
                    // just trying to be tidy, so no big deal
                }
            }
        }

        // True means the fixed dependency file now holds the processed content.
        return true;
    }

    /**
     * Request dependency generation support from derived classes.
     * @param dependencyFilePath - absolute raw dependencyFile path
     * @param source - source file for which the dependency is being calculated
     * @param buildContext - build context
     * @param tool - tool the source is input into
     * @param config - configuration of the tool
     * @param needExplicitRuleForFile - indicates if each file should be explicitly listed - as opposed to a generic
     * rule.
     * If false; a generic dependency is provided, and we can shortcut the per file dependency generation.. we know that
     * the filename will always be of the same format.
     * If true; The rule for each input source file will be enumerated separately.
     * @return the dependency command options
     */
    protected abstract String[] doGetDependencyCommandOptions(IPath dependencyFilePath, IPath source, IBuildObject buildContext, ITool tool, IConfiguration config,
            boolean needExplicitRuleForFile);

    /**
     * Let specialized dependency generator meddle with the content of their output.
     */
    protected abstract String doPostProcessDependencyFile(BufferedReader in, IPath buildDirectory);
}
