/*
 * Works out which files the SysConfig build tool produces and which files it reads, by running the
 * tool with listing flags and sorting the paths it prints. getAllOutputNames, getOutputNames and
 * getReferencedNames first look for a list stored as a project persistent property, keyed on the
 * configuration id and the first input. Only when that lookup misses do they reach
 * getGeneratedFiles or getReferencedFiles, which call launchSysConfigTool under the instance lock.
 * launchSysConfigTool keeps one in-memory ProjectState per project and reruns the tool only when
 * the command hash, the input timestamp or the configuration name differs from the last run. Every
 * non-clean getAllOutputNames call erases the stored lists, so the other accessors recompute after
 * it.
 */
package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.ProjectCoreTracing;
import com.ti.ccstudio.project.core.internal.options.DirectoryOptionApplicabilityCalculator;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.internal.build.IXManagedOutputNameProvider;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

public class SysConfigOutputNameProvider implements IXManagedOutputNameProvider
{
    /**
     * The key joins the class name, a fixed prefix and hashCode(configuration, inputs), so each
     * pair of configuration and first input gets its own stored list.
     */
    private static QualifiedName PREVIOUS_OUTPUT_NAMES(IConfiguration configuration, IPath[] inputs)
    {
        return new QualifiedName(SysConfigOutputNameProvider.class.getName(), "PREVIOUS_OUTPUT_NAMES__" + hashCode(configuration, inputs)); //$NON-NLS-1$
    }

    /**
     * Stores the full list from getAllOutputNames, which in automatic mode also holds the output
     * folder itself besides the generated files.
     */
    private static QualifiedName PREVIOUS_ALL_OUTPUT_NAMES(IConfiguration configuration, IPath[] inputs)
    {
        return new QualifiedName(SysConfigOutputNameProvider.class.getName(), "PREVIOUS_ALL_OUTPUT_NAMES__" + hashCode(configuration, inputs)); //$NON-NLS-1$
    }

    /**
     * Stores the list from getReferencedNames: existing files the tool reports outside the output
     * folder.
     */
    private static QualifiedName PREVIOUS_REFERENCED_NAMES(IConfiguration configuration, IPath[] inputs)
    {
        return new QualifiedName(SysConfigOutputNameProvider.class.getName(), "PREVIOUS_REFERENCED_NAMES__" + hashCode(configuration, inputs)); //$NON-NLS-1$
    }

    /**
     * Result of the last tool run for one project; the first three fields decide whether
     * launchSysConfigTool may skip a run, and the two sets hold the parsed paths it returns.
     */
    private class ProjectState
    {
        /**
         * Hash of the whole command line string, compared on the next call to spot a changed
         * command.
         */
        public int lastCommandHashcode;
        /**
         * The input file's lastModified value in milliseconds, as read before the last run.
         */
        public long lastInputFileTimestamp;
        public String lastActiveConfigurationName;
        /**
         * Paths relative to the output folder; getOutputNames prefixes them with the folder.
         */
        public Set<IPath> lastGeneratedFiles;
        /**
         * Absolute paths of existing regular files that lie outside the output location.
         */
        public Set<IPath> lastReferencedFiles;
    }

    /**
     * Every read and write happens inside a block or method synchronized on this instance.
     */
    private final Map<IProject, ProjectState> projectStates = new HashMap<IProject, ProjectState>();

    /**
     * A clean build keeps the stored lists, so it returns the names stored by the earlier build;
     * any other build kind erases them first and rebuilds the list from getOutputNames.
     */
    @Override
    public IPath[] getAllOutputNames(ITool tool, IPath[] inputs, int buildKind)
    {
        IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
        IProject project = configuration.getOwner().getProject();
        // Dropping the ProjectState means launchSysConfigTool cannot skip the run, even when the
        // command and timestamp still match.
        if (buildKind == IncrementalProjectBuilder.FULL_BUILD)
        {
            synchronized (this)
            {
                projectStates.remove(project);
            }
        }

        // Erasing all three lists makes the load below, and the loads in getOutputNames and
        // getReferencedNames, miss, so each recomputes from the current tool state.
        if (buildKind != IncrementalProjectBuilder.CLEAN_BUILD)
        {
            store(PREVIOUS_OUTPUT_NAMES(configuration, inputs), null, project);
            store(PREVIOUS_ALL_OUTPUT_NAMES(configuration, inputs), null, project);
            store(PREVIOUS_REFERENCED_NAMES(configuration, inputs), null, project);
        }

        IPath[] allOutputNames = load(PREVIOUS_ALL_OUTPUT_NAMES(configuration, inputs), project);
        if (allOutputNames == null)
        {
            IPath outputFolder = getOutputFolderPath(tool);
            Set<IPath> names = new LinkedHashSet<IPath>(Arrays.asList(getOutputNames(tool, inputs)));

            // The folder is added after the generated files with a trailing separator, e.g. folder
            // "syscfg" adds "syscfg/"; the LinkedHashSet keeps order and drops duplicates.
            if (DirectoryOptionApplicabilityCalculator.inAutomaticMode(tool))
                names.add(outputFolder.addTrailingSeparator());

            store(PREVIOUS_ALL_OUTPUT_NAMES(configuration, inputs), allOutputNames = names.toArray(new IPath[names.size()]), project);
        }
        return allOutputNames;
    }

    /**
     * Joins each generated path onto the output folder, e.g. folder "syscfg" and tool entry
     * "x/a.h" give "syscfg/x/a.h"; the result stays stored until the next non-clean
     * getAllOutputNames erases it.
     */
    public IPath[] getOutputNames(ITool tool, IPath[] inputs)
    {
        IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
        IProject project = configuration.getOwner().getProject();

        IPath[] outputNames = load(PREVIOUS_OUTPUT_NAMES(configuration, inputs), project);
        if (outputNames == null)
        {
            IPath outputFolder = getOutputFolderPath(tool);
            Set<IPath> names = new LinkedHashSet<IPath>();

            Set<IPath> generatedFiles = getGeneratedFiles(tool, configuration, project, inputs, outputFolder);
            for (IPath generatedFile : generatedFiles)
                names.add(outputFolder.append(generatedFile));

            store(PREVIOUS_OUTPUT_NAMES(configuration, inputs), outputNames = names.toArray(new IPath[names.size()]), project);
        }
        return outputNames;
    }

    @Override
    public IPath[] getReferencedNames(ITool tool, IPath[] inputs)
    {
        IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
        IProject project = configuration.getOwner().getProject();

        // On a hit the stored list is returned as is and the tool is not consulted.
        IPath[] referencedNames = load(PREVIOUS_REFERENCED_NAMES(configuration, inputs), project);
        if (referencedNames == null)
        {
            IPath outputFolder = getOutputFolderPath(tool);
            Set<IPath> names = getReferencedFiles(tool, configuration, project, inputs, outputFolder);

            // The static makefile generator state, when present, is handed the fresh referenced
            // paths; a stored-list hit leaves it unchanged.
            if (CCSMakefileGenerator.state != null)
                CCSMakefileGenerator.state.setReferencedFilePaths(names);

            store(PREVIOUS_REFERENCED_NAMES(configuration, inputs), referencedNames = names.toArray(new IPath[names.size()]), project);
        }
        return referencedNames;
    }

    /**
     * Picks, from the full output list and the referenced list, the files whose last segment has
     * the command option file content type. Passing INCREMENTAL_BUILD erases the stored lists, so
     * each call recomputes them from the cached ProjectState.
     */
    public Set<IPath> getCompilerOptionsFiles(ITool tool, IPath[] inputs)
    {
        Set<IPath> names = new LinkedHashSet<IPath>();

        for (IPath outputFile : getAllOutputNames(tool, inputs, IncrementalProjectBuilder.INCREMENTAL_BUILD))
        {
            if (CommonCorePlugin.isFileOfContentType(outputFile.lastSegment(), "com.ti.common.core.commandOptionFile")) //$NON-NLS-1$
                names.add(outputFile);
        }

        for (IPath referencedFile : getReferencedNames(tool, inputs))
        {
            if (CommonCorePlugin.isFileOfContentType(referencedFile.lastSegment(), "com.ti.common.core.commandOptionFile")) //$NON-NLS-1$
                names.add(referencedFile);
        }
        return names;
    }

    /**
     * Same steps as getCompilerOptionsFiles, but keeps files of the linker command file content
     * type.
     */
    public Set<IPath> getLinkerCommandFiles(ITool tool, IPath[] inputs)
    {
        Set<IPath> names = new LinkedHashSet<IPath>();

        for (IPath outputFile : getAllOutputNames(tool, inputs, IncrementalProjectBuilder.INCREMENTAL_BUILD))
        {
            if (CommonCorePlugin.isFileOfContentType(outputFile.lastSegment(), "com.ti.common.core.linkerCommandFile")) //$NON-NLS-1$
                names.add(outputFile);
        }

        for (IPath referencedFile : getReferencedNames(tool, inputs))
        {
            if (CommonCorePlugin.isFileOfContentType(referencedFile.lastSegment(), "com.ti.common.core.linkerCommandFile")) //$NON-NLS-1$
                names.add(referencedFile);
        }
        return names;
    }

    /**
     * Only the first input counts; a relative path is resolved against the build directory. An
     * empty set comes back when there is no input, the path is not an existing file, it maps to no
     * project file, or it is excluded from the build for this configuration. Otherwise the set
     * held in ProjectState is returned itself.
     */
    private Set<IPath> getGeneratedFiles(ITool tool, IConfiguration configuration, IProject project, IPath[] inputs, IPath outputFolder)
    {
        if (inputs == null || inputs.length == 0)
            return Collections.emptySet();

        IPath buildDirectoryLocation = CTIProjectCoreUtils.getBuildDirectory(configuration);
        IPath inputFilePath = inputs[0];
        if (!inputFilePath.isAbsolute())
            inputFilePath = buildDirectoryLocation.append(inputFilePath);

        File inputFile = inputFilePath.toFile();
        if (!inputFile.isFile())
            return Collections.emptySet();
        IFile inputResource = CTIProjectCoreUtils.findFileInProject(inputFile, project);
        if (inputResource == null || CTIProjectCoreUtils.isExcludedFromBuild(inputResource, configuration))
            return Collections.emptySet();

        // Running the tool and reading its result under one lock keeps another thread from
        // replacing the state between the two steps.
        synchronized (this)
        {
            launchSysConfigTool(tool, configuration, project, inputs, outputFolder);

            ProjectState state = projectStates.get(project);
            if (state != null && state.lastGeneratedFiles != null)
                return state.lastGeneratedFiles;
        }
        return Collections.emptySet();
    }

    /**
     * Mirrors getGeneratedFiles but returns lastReferencedFiles; when both are called with the
     * same state, the second call usually finds nothing changed and skips the tool.
     */
    private Set<IPath> getReferencedFiles(ITool tool, IConfiguration configuration, IProject project, IPath[] inputs, IPath outputFolder)
    {
        if (inputs == null || inputs.length == 0)
            return Collections.emptySet();

        IPath buildDirectoryLocation = CTIProjectCoreUtils.getBuildDirectory(configuration);
        IPath inputFilePath = inputs[0];
        if (!inputFilePath.isAbsolute())
            inputFilePath = buildDirectoryLocation.append(inputFilePath);

        File inputFile = inputFilePath.toFile();
        if (!inputFile.isFile())
            return Collections.emptySet();
        IFile inputResource = CTIProjectCoreUtils.findFileInProject(inputFile, project);
        if (inputResource == null || CTIProjectCoreUtils.isExcludedFromBuild(inputResource, configuration))
            return Collections.emptySet();

        synchronized (this)
        {
            launchSysConfigTool(tool, configuration, project, inputs, outputFolder);

            ProjectState state = projectStates.get(project);
            if (state != null && state.lastReferencedFiles != null)
                return state.lastReferencedFiles;
        }
        return Collections.emptySet();
    }

    /**
     * Repeats the input checks of its callers, then runs the tool once with both listing flags and
     * sorts its standard output into generated and referenced paths stored in the project's state.
     */
    private synchronized void launchSysConfigTool(ITool tool, IConfiguration configuration, IProject project, IPath[] inputs, IPath outputFolder)
    {
        if (inputs == null || inputs.length == 0)
            return;

        IPath buildDirectoryLocation = CTIProjectCoreUtils.getBuildDirectory(configuration);
        IPath inputFilePath = inputs[0];
        if (!inputFilePath.isAbsolute())
            inputFilePath = buildDirectoryLocation.append(inputFilePath);

        File inputFile = inputFilePath.toFile();
        if (!inputFile.isFile())
            return;
        IFile inputResource = CTIProjectCoreUtils.findFileInProject(inputFile, project);
        if (inputResource == null || CTIProjectCoreUtils.isExcludedFromBuild(inputResource, configuration))
            return;

        // Created on first use; a full build or an interrupted run removes it.
        ProjectState state = projectStates.get(project);
        if (state == null)
            projectStates.put(project, (state = new ProjectState()));

        Set<IPath> generatedFiles = null;
        Set<IPath> referencedFiles = null;
        try
        {
            String command = ProjectCoreUtils.getSysConfigToolCommandLine(inputResource, new String[] {"--listGeneratedFiles", "--listReferencedFiles"}, configuration, true); //$NON-NLS-1$ //$NON-NLS-2$
            // Compared, along with the input timestamp and the configuration name, with the values
            // saved by the previous run.
            int commandHashcode = command.hashCode();
            long inputFileTimestamp = inputFile.lastModified();

            // Nothing changed since the last run: keep the cached results
            if (commandHashcode == state.lastCommandHashcode && inputFileTimestamp == state.lastInputFileTimestamp &&
                configuration.getName() == state.lastActiveConfigurationName)
                return;

            // Recorded before the run, so after a thrown exception the next identical call skips
            // the tool and keeps the error result stored below.
            state.lastCommandHashcode = commandHashcode;
            state.lastInputFileTimestamp = inputFileTimestamp;
            state.lastActiveConfigurationName = configuration.getName();

            // Reset the cached results before invoking the tool.
            state.lastGeneratedFiles = Collections.emptySet();
            state.lastReferencedFiles = Collections.emptySet();

            if (ProjectCoreTracing.TRACE__SYSCONFIG_TOOL_CALLS)
                ProjectCoreTracing.trace("Invoking sysconfig-tool: {0}", command); //$NON-NLS-1$

            // The command string is split into an argument array for Runtime.exec, which runs with
            // the configuration's environment and the build directory as working directory.
            String[] javaCommand = ToolArgumentParser.tokenizeCommandForJavaExec(command);
            String[] env = CTIProjectCoreUtils.getEnvironmentAsArray(configuration);
            File workingDir = buildDirectoryLocation.toFile();

            // Ensure the working directory exists.
            if (!workingDir.exists())
                workingDir.mkdirs();

            Process proc = Runtime.getRuntime().exec(javaCommand, env, workingDir);

            // Both streams are drained on their own threads while waiting, so the process cannot
            // stall on a full pipe; the joins make sure all output has been read before the
            // results are taken.
            CTIProjectCoreUtils.StreamReader sr_out = new CTIProjectCoreUtils.StreamReader(proc.getInputStream());
            CTIProjectCoreUtils.StreamReader sr_err = new CTIProjectCoreUtils.StreamReader(proc.getErrorStream());

            try
            {
                sr_out.start();
                sr_err.start();
                proc.waitFor();
                sr_out.join();
                sr_err.join();
            }
            catch (InterruptedException x)
            {
                // The process is killed, the interrupt flag restored and the state removed, so the
                // next call reruns the tool instead of returning the empty sets set above.
                proc.destroy();
                Thread.currentThread().interrupt();
                projectStates.remove(project);
                return;
            }

            String output = sr_out.getResult();
            String errorMessage = sr_err.getResult();

            // Any text on standard error counts as failure, even when standard output lists paths.
            if (!(errorMessage.length() > 0))
            {
                if (ProjectCoreTracing.TRACE__SYSCONFIG_TOOL_CALLS)
                    ProjectCoreTracing.trace("Sysconfig - output:\n{0}", output); //$NON-NLS-1$

                // Resolved against the build directory so that isPrefixOf below compares two
                // absolute paths.
                IPath outputLocation = outputFolder;
                if (!outputLocation.isAbsolute())
                    outputLocation = buildDirectoryLocation.append(outputLocation);

                generatedFiles = new LinkedHashSet<IPath>();
                referencedFiles = new LinkedHashSet<IPath>();

                // Each output line is one path. Empty entries and ones starting with ".." are
                // skipped; absolute paths under the output location become generated paths
                // relative to it, e.g. location "/b/syscfg" and "/b/syscfg/x/a.h" give "x/a.h";
                // other absolute paths count as referenced only if they are existing files;
                // relative paths are generated as given.
                for (String entry : output.split("\n")) //$NON-NLS-1$
                {
                    IPath pathEntry = Path.fromOSString(entry);
                    if (pathEntry.isEmpty() || "..".equals(pathEntry.segment(0))) //$NON-NLS-1$
                        continue;

                    if (pathEntry.isAbsolute())
                    {
                        if (outputLocation.isPrefixOf(pathEntry))
                            generatedFiles.add(pathEntry.makeRelativeTo(outputLocation));
                        else
                        {
                            File referencedFile = pathEntry.toFile();
                            if (referencedFile.isFile())
                                referencedFiles.add(pathEntry);
                        }
                    }
                    else
                        generatedFiles.add(pathEntry);
                }

                if (ProjectCoreTracing.TRACE__SYSCONFIG_TOOL_CALLS)
                {
                    ProjectCoreTracing.trace("Sysconfig - parsed generated files: {0}", generatedFiles); //$NON-NLS-1$
                    ProjectCoreTracing.trace("Sysconfig - parsed referenced files: {0}", referencedFiles); //$NON-NLS-1$
                }
            }
            else
            {
                if (ProjectCoreTracing.TRACE__SYSCONFIG_TOOL_CALLS)
                    ProjectCoreTracing.trace("Sysconfig - error: {0}", errorMessage); //$NON-NLS-1$

                // On failure the generated list is the single entry "error.h" and the referenced
                // list ends up empty.
                generatedFiles = Collections.singleton(Path.fromOSString("error.h")); //$NON-NLS-1$
                ProjectCorePlugin.log("SysConfigOutputNameProvider: error invoking sysconfig-tool for project '" + project.getName() + "': " + errorMessage, null); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        catch (Exception x)
        {
            ProjectCorePlugin.log(x);
            generatedFiles = Collections.singleton(Path.fromOSString("error.h")); //$NON-NLS-1$
        }

        // Fills in empty sets for whichever list was never built, such as the referenced list
        // after an error.
        if (generatedFiles == null)
            generatedFiles = Collections.emptySet();
        if (referencedFiles == null)
            referencedFiles = Collections.emptySet();

        state.lastGeneratedFiles = generatedFiles;
        state.lastReferencedFiles = referencedFiles;
    }

    /**
     * Returns the absolute output folder of the tool chain's SysConfig tool, or null when the tool
     * chain has none.
     */
    public static IPath getOutputFolderLocation(IConfiguration configuration)
    {
        ITool sysConfigTool = CTIProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
        if (sysConfigTool == null)
            return null;

        IPath outputFolderLocation = getOutputFolderPath(sysConfigTool);
        if (!outputFolderLocation.isAbsolute())
            outputFolderLocation = CTIProjectCoreUtils.getBuildDirectory(configuration).append(outputFolderLocation);

        return outputFolderLocation;
    }

    /**
     * Reads the automatic or manual output directory option by mode and expands macros with the
     * manual option as context. A leading ".." is resolved against the build directory, and an
     * absolute path inside it is made relative, e.g. build directory "/p/Debug" and
     * "/p/Debug/syscfg" give "syscfg". An empty value comes back unchanged.
     */
    public static IPath getOutputFolderPath(ITool tool)
    {
        IOption optOutputDir_automatic = CTIProjectCoreUtils.getOptionByTag(tool, "OUTPUT_DIR__AUTOMATIC"); //$NON-NLS-1$
        IOption optOutputDir_manual = CTIProjectCoreUtils.getOptionByTag(tool, "OUTPUT_DIR__MANUAL"); //$NON-NLS-1$

        String value = (String)optOutputDir_automatic.getValue();
        if (!DirectoryOptionApplicabilityCalculator.inAutomaticMode(tool))
            value = (String)optOutputDir_manual.getValue();
        value = CTIProjectCoreUtils.expandMacros(value, optOutputDir_manual, tool);

        IPath outputFolder = Path.fromOSString(value);

        if (!outputFolder.isEmpty())
        {
            IPath buildDirectory = CTIProjectCoreUtils.getBuildDirectory(CTIProjectCoreUtils.getConfiguration(tool));
            if (outputFolder.segment(0).equals("..")) //$NON-NLS-1$
                outputFolder = buildDirectory.append(outputFolder);
            if (outputFolder.isAbsolute() && buildDirectory.isPrefixOf(outputFolder))
                outputFolder = outputFolder.makeRelativeTo(buildDirectory);
        }
        return outputFolder;
    }

    /**
     * Entries are stored separated by ";". Returns null when the property is unset or cannot be
     * read, which callers treat as a miss; an empty stored string gives an empty array, which
     * counts as a hit.
     */
    private static IPath[] load(QualifiedName name, IProject project)
    {
        try
        {
            String prop = project.getPersistentProperty(name);
            if (prop == null)
                return null;

            Set<IPath> set = new LinkedHashSet<IPath>();
            for (String entry : prop.split(";")) //$NON-NLS-1$
            {
                if (!entry.isEmpty())
                    set.add(Path.fromOSString(entry));
            }
            return set.toArray(new IPath[set.size()]);
        }
        catch (CoreException x)
        {
        }
        return null;
    }

    /**
     * A null value removes the property; empty paths are left out and write failures are ignored.
     */
    private static void store(QualifiedName name, IPath[] value, IProject project)
    {
        try
        {
            if (value == null)
            {
                project.setPersistentProperty(name, null);
                return;
            }

            StringBuilder sb = new StringBuilder();
            for (IPath entry : value)
            {
                if (!entry.isEmpty())
                    sb.append(entry.toString() + ';');
            }
            project.setPersistentProperty(name, sb.toString());
        }
        catch (CoreException x)
        {
        }
    }

    /**
     * XOR of the configuration id hash and the first input's hash; with null or empty inputs the
     * key depends on the configuration alone.
     */
    private static int hashCode(IConfiguration configuration, IPath[] inputs)
    {
        // Keyed on the configuration id and the first input path
        int hashCode = configuration.getId().hashCode();
        if (inputs != null && inputs.length > 0)
            hashCode ^= inputs[0].hashCode();
        return hashCode;
    }
}
