package com.ti.ccstudio.project.core.internal.legacy;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Imports legacy ".pjt" projects. Each project file is read by a {@link PJTFileParser}; the
 * project is created through {@link ProjectCreator} with the file's build configurations, its
 * source files (copied into the project or linked, as asked) and the options of its compiler and
 * linker. The legacy settings that the new project cannot record are kept as
 * {@link LegacyProjectSettings}. Whatever could not be imported is written to the conversion log
 * {@link #LOG_FILE_NAME} in the new project.
 */
public class LegacyProjectImporter
{
	/**
	 * Raised when a project cannot be imported at all.
	 */
	public static class ImportException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public ImportException(String message)
		{
			super(message);
		}
	}

	/** Name of the conversion log written into each imported project. */
	public static final String LOG_FILE_NAME = "project.log"; //$NON-NLS-1$

	/** Files an earlier import leaves in a project directory; replaced when overwriting. */
	private static final String[] METADATA_FILE_NAMES =
		{ ".project", ".cproject", ".ccsproject", LOG_FILE_NAME }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** Legacy macro for the directory of the project file. */
	private static final String MACRO__PROJ_DIR = "Proj_dir"; //$NON-NLS-1$

	/** Legacy macro for the installation directory of the legacy tools. */
	private static final String MACRO__INSTALL_DIR = "Install_dir"; //$NON-NLS-1$

	/** Legacy macro reference, e.g. $(Proj_dir). */
	private static final Pattern PATTERN__MACRO = Pattern.compile("\\$\\((\\w+)\\)"); //$NON-NLS-1$

	/** Linker library option naming a runtime support library, e.g. -l"rts2800_ml.lib". */
	private static final Pattern PATTERN__RTS_OPTION =
		Pattern.compile("-l\"?([^\"\\s]*rts[^\"\\s]*)\"?", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	/** Options of the legacy compilers in their short form, -d (pre-define) and -i (include path), e.g. -d"_DEBUG". */
	private static final Pattern PATTERN__SHORT_COMPILER_OPTION = Pattern.compile("(?<!\\S)-([di])(?=\\S)"); //$NON-NLS-1$

	/** The spelling of those options in the current compilers' build definitions. */
	private static final Map<String, String> LONG_COMPILER_OPTIONS =
		Map.of("d", "--define=", "i", "--include_path="); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** Depth of the legacy imports running on each thread. */
	private static final ThreadLocal<int[]> importDepth = ThreadLocal.withInitial(() -> new int[1]);

	private final File[] pjtFiles;
	private final IPath destination;
	private final String commonRootVarName;
	private final IPath commonRoot;
	private final boolean copyIntoWorkspace;
	private final boolean createSubdirectory;
	private final boolean overwrite;

	/** The project created from the first project file. */
	private IProject migratedProject;

	/** Problems of the project being imported. */
	private final List<String> problems = new ArrayList<String>();

	/** Legacy macros already reported for the project being imported. */
	private final Set<String> reportedMacros = new HashSet<String>();

	/**
	 * @param pjtFiles The ".pjt" files to import.
	 * @param destination Directory to create the projects in, or null for the workspace location.
	 * @param commonRootVarName Name of the path variable standing for <code>commonRoot</code>, or
	 *            null.
	 * @param commonRoot Directory that all linked files lie under; links are made relative to the
	 *            path variable <code>commonRootVarName</code>. Null for absolute links.
	 * @param copyIntoWorkspace Copy the source files into the projects instead of linking them.
	 * @param createSubdirectory Place the project contents into a folder named after the project.
	 * @param overwrite Use an existing directory at a project's location, replacing the project
	 *            metadata and conversion log an earlier import left there.
	 */
	public LegacyProjectImporter(File[] pjtFiles, IPath destination, String commonRootVarName,
		IPath commonRoot, boolean copyIntoWorkspace, boolean createSubdirectory, boolean overwrite)
	{
		this.pjtFiles = pjtFiles;
		this.destination = destination;
		this.commonRootVarName = commonRootVarName;
		this.commonRoot = commonRoot;
		this.copyIntoWorkspace = copyIntoWorkspace;
		this.createSubdirectory = createSubdirectory;
		this.overwrite = overwrite;
	}

	/**
	 * Whether the project being initialized with the given initializer arguments is created by a
	 * legacy import. Initialization runs within the import, on the importing thread.
	 *
	 * @param args The initializer arguments of the project.
	 */
	public static boolean importingLegacyProject(Map<String, ?> args)
	{
		return args != null && importDepth.get()[0] > 0;
	}

	/** The project created from the first project file, or null before {@link #run}. */
	public IProject getMigratedProject()
	{
		return migratedProject;
	}

	/**
	 * Imports all project files.
	 *
	 * @return false when some settings or files could not be imported (see the conversion logs).
	 * @throws ImportException when a project cannot be created.
	 */
	public boolean run(IProgressMonitor monitor) throws ImportException, CoreException
	{
		SubMonitor progress = SubMonitor.convert(monitor,
			ProjectCoreMessages.legacyProjectImporter_task_migrating, pjtFiles.length);
		boolean success = true;

		importDepth.get()[0]++;
		try
		{
			for (File pjtFile : pjtFiles)
			{
				IProject project = importProject(pjtFile, progress.split(1));
				if (migratedProject == null)
				{
					migratedProject = project;
				}
				success &= problems.isEmpty();
			}
		}
		finally
		{
			importDepth.get()[0]--;
			progress.done();
		}
		return success;
	}

	private IProject importProject(File pjtFile, SubMonitor progress)
		throws ImportException, CoreException
	{
		problems.clear();
		reportedMacros.clear();

		PJTFileParser pjt = new PJTFileParser(pjtFile);
		try
		{
			pjt.parse();
		}
		catch (IOException x)
		{
			throw new ImportException(
				NLS.bind(ProjectCoreMessages.projectImporter_msg_fileNotPJT, pjtFile.getPath()));
		}

		String name = pjtFile.getName();
		name = name.substring(0, name.length() - PJTFileParser.FILE_EXTENSION.length() - 1);
		progress.setTaskName(NLS.bind(ProjectCoreMessages.legacyProjectImporter_task_migratingProject, name));
		progress.setWorkRemaining(pjt.getSourceFiles().size() + pjt.getConfigurations().size() + 10);

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (root.getProject(name).exists())
		{
			throw new ImportException(NLS.bind(ProjectCoreMessages.legacyProjectImporter_xpt_projectExists, name));
		}
		prepareLocation(name, root);

		// -- Device and project type --
		ISAFamily family = findISAFamily(pjt.getCPUFamily());
		Device device = family != null ? findDevice(family) : null;
		if (device == null)
		{
			throw new ImportException(
				NLS.bind(ProjectCoreMessages.legacyProjectImporter_msg_unknownDevice, pjt.getCPUFamily()));
		}

		ProjectCreator.CCSProjectCreationCommand cmd = new ProjectCreator.CCSProjectCreationCommand(name, device);
		String projectType = pjt.getProjectType();
		if (projectType == null || projectType.equalsIgnoreCase("Executable")) //$NON-NLS-1$
		{
			cmd.outputType = OutputType.EXECUTABLE.createReference();
		}
		else if (projectType.equalsIgnoreCase("Library")) //$NON-NLS-1$
		{
			cmd.outputType = OutputType.STATIC_LIBRARY.createReference();
		}
		else
		{
			throw new ImportException(
				NLS.bind(ProjectCoreMessages.legacyProjectImporter_msg_unknownProjectType, projectType));
		}
		cmd.location = destination != null ? destination.append(name) : null;
		cmd.origin = pjtFile.getAbsolutePath();

		// -- Build configurations and tool options --
		Set<String> configurations = new LinkedHashSet<String>();
		for (String config : pjt.getConfigurations())
		{
			if (!configurations.add(config))
			{
				report(NLS.bind(ProjectCoreMessages.legacyProjectImporter_msg_buildConfigNameTaken, config));
			}
		}
		if (!configurations.isEmpty())
		{
			cmd.configurationNames = configurations;
			cmd.defaultConfigurationName = configurations.iterator().next();
		}

		ICommonTypes.Endianness endianness = ICommonTypes.Endianness.LITTLE;
		IPath rtsLibrary = null;
		for (String config : configurations)
		{
			progress.subTask(NLS.bind(ProjectCoreMessages.legacyProjectImporter_task_migratingBuildConfig, config));
			Set<String> applicable = Collections.singleton(config);
			for (String tool : pjt.getTools())
			{
				String options = pjt.getToolOptions(tool, config);
				if (options == null || options.isEmpty())
				{
					continue;
				}
				options = convertMacros(options, pjt, tool, config);
				if (tool.equalsIgnoreCase("Compiler")) //$NON-NLS-1$
				{
					cmd.setCompilerBuildOptions(PATTERN__SHORT_COMPILER_OPTION.matcher(options)
						.replaceAll(r -> LONG_COMPILER_OPTIONS.get(r.group(1))), applicable);
					if ((" " + options + " ").contains(" -me ")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					{
						endianness = ICommonTypes.Endianness.BIG;
					}
				}
				else if (tool.equalsIgnoreCase("Linker")) //$NON-NLS-1$
				{
					cmd.setLinkerBuildOptions(options, applicable);
					Matcher m = PATTERN__RTS_OPTION.matcher(options);
					if (rtsLibrary == null && m.find())
					{
						rtsLibrary = Path.fromOSString(m.group(1));
					}
				}
				else if (reportedMacros.add("tool:" + tool)) //$NON-NLS-1$
				{
					report(NLS.bind(ProjectCoreMessages.legacyProjectImporter_msg_unresolvedTool, tool));
				}
			}
			progress.worked(1);
		}
		cmd.endianness = endianness;

		// -- Project dependencies --
		for (String dependency : pjt.getProjectDependencies())
		{
			String dependencyName = new Path(dependency.replace('\\', '/')).removeFileExtension().lastSegment();
			if (dependencyName != null && root.getProject(dependencyName).exists())
			{
				cmd.addReferencedProjectName(dependencyName);
			}
			else
			{
				report(NLS.bind(ProjectCoreMessages.legacyProjectImporter_msg_unresolvedProjectDependency, dependency));
			}
		}

		// -- Source files --
		IPath linkerCommandFile = addSourceFiles(cmd, pjt, name, progress);

		// -- Create the project --
		CommonServiceCallback callback = new CommonServiceCallback();
		IProject project = ProjectCreator.INSTANCE.createCCSProject(cmd, callback, progress.split(5));
		if (project == null)
		{
			List<String> errors = callback.getErrors();
			throw new ImportException(!errors.isEmpty() ? errors.get(0)
				: NLS.bind(ProjectCoreMessages.projectImporter_msg_projectInvalid, name));
		}
		problems.addAll(callback.getErrors());
		problems.addAll(callback.getWarnings());

		for (String config : configurations)
		{
			if (CTIProjectCoreUtils.findBuildConfigurationByName(config, project) == null)
			{
				report(NLS.bind(ProjectCoreMessages.legacyProjectImporter_msg_buildConfigNameMismatch, config, name));
			}
		}

		LegacyProjectSettings.store(project, pjt.getVersion(), family.getId(), device.getId(), endianness,
			linkerCommandFile, rtsLibrary);
		writeLog(project);
		return project;
	}

	/**
	 * Makes sure the directory of the new project can be used: it must not be another project's
	 * location, and an existing directory is used only when overwriting, which replaces the project
	 * metadata and conversion log an earlier import left there.
	 */
	private void prepareLocation(String name, IWorkspaceRoot root) throws ImportException
	{
		IPath location = (destination != null ? destination : root.getLocation()).append(name);
		for (IProject other : root.getProjects())
		{
			if (location.equals(other.getLocation()))
			{
				throw new ImportException(NLS.bind(ProjectCoreMessages.legacyProjectImporter_xpt_dirInUse,
					location.toOSString(), other.getName()));
			}
		}

		if (!location.toFile().exists())
		{
			return;
		}
		if (!overwrite)
		{
			throw new ImportException(
				NLS.bind(ProjectCoreMessages.legacyProjectImporter_xpt_dirExists, location.toOSString()));
		}
		for (String output : METADATA_FILE_NAMES)
		{
			File file = location.append(output).toFile();
			if (file.exists() && !file.delete())
			{
				throw new ImportException(
					NLS.bind(ProjectCoreMessages.legacyProjectImporter_xpt_fileDeleteFailed, file.getPath()));
			}
		}
	}

	/**
	 * Adds the source files to the creation command.
	 *
	 * @return The project path of the linker command file among the sources, or null.
	 */
	private IPath addSourceFiles(ProjectCreator.CCSProjectCreationCommand cmd, PJTFileParser pjt,
		String projectName, SubMonitor progress) throws ImportException
	{
		File projectDir = pjt.getProjectDirectory();
		IPath projectDirPath = Path.fromOSString(projectDir.getAbsolutePath());
		IPath linkerCommandFile = null;
		Set<IPath> targets = new HashSet<IPath>();

		for (String source : pjt.getSourceFiles())
		{
			progress.subTask(NLS.bind(ProjectCoreMessages.legacyProjectImporter_task_migratingFile, source));
			progress.worked(1);

			String expanded = source.replace("$(" + MACRO__PROJ_DIR + ")", projectDir.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
			Matcher m = PATTERN__MACRO.matcher(expanded);
			IPath targetDir = createSubdirectory ? new Path(projectName) : Path.EMPTY;

			if (m.find())
			{
				// Files under a legacy macro can only be linked through a path variable of that name.
				String macro = m.group(1);
				IPath rest = new Path(expanded.substring(m.end()).replace('\\', '/')).makeRelative();
				IPath target = targetDir.append(rest.lastSegment());
				if (!targets.add(target))
				{
					report(NLS.bind(ProjectCoreMessages.legacyProjectImporter_msg_resourceNameMismatch, source, target));
					continue;
				}
				cmd.linkFile(URIUtil.toURI(new Path(macro).append(rest)), targetDir, null);
				report(NLS.bind(macro.equalsIgnoreCase(MACRO__INSTALL_DIR)
					? ProjectCoreMessages.legacyProjectImporter_msg_installDirResourceLinked_noCCS
					: ProjectCoreMessages.legacyProjectImporter_msg_undefinedMacroResourceLinked, source, macro));
				continue;
			}

			IPath path = Path.fromOSString(expanded.replace('\\', File.separatorChar));
			if (!path.isAbsolute())
			{
				path = projectDirPath.append(path);
			}
			File file = path.toFile();
			if (!file.isFile())
			{
				report(NLS.bind(ProjectCoreMessages.legacyProjectImporter_msg_unresolvedFile, source));
				continue;
			}

			// Files keep their folder relative to the project directory, or to the common root.
			if (projectDirPath.isPrefixOf(path))
			{
				targetDir = targetDir.append(path.removeLastSegments(1).makeRelativeTo(projectDirPath));
			}
			else if (commonRoot != null && commonRoot.isPrefixOf(path))
			{
				targetDir = targetDir.append(path.removeLastSegments(1).makeRelativeTo(commonRoot));
			}
			IPath target = targetDir.append(path.lastSegment());
			if (!targets.add(target))
			{
				report(NLS.bind(ProjectCoreMessages.legacyProjectImporter_msg_resourceNameMismatch, source, target));
				continue;
			}

			if (copyIntoWorkspace)
			{
				cmd.copyFile(file.toURI(), targetDir, null);
			}
			else if (commonRoot != null && commonRootVarName != null)
			{
				if (!commonRoot.isPrefixOf(path))
				{
					throw new ImportException(NLS.bind(ProjectCoreMessages.legacyProjectImporter_xpt_commonRootMismatch,
						path.toOSString(), commonRoot.toOSString()));
				}
				URI location = URIUtil.toURI(new Path(commonRootVarName).append(path.makeRelativeTo(commonRoot)));
				cmd.linkFile(location, targetDir, true, null);
			}
			else
			{
				cmd.linkFile(file.toURI(), targetDir, true, null);
			}

			if (linkerCommandFile == null && "cmd".equalsIgnoreCase(path.getFileExtension())) //$NON-NLS-1$
			{
				linkerCommandFile = target;
			}
		}

		if (!copyIntoWorkspace && commonRoot != null && commonRootVarName != null)
		{
			cmd.definePathVariable(commonRootVarName, commonRoot.toString(), true);
		}
		return linkerCommandFile;
	}

	/**
	 * Rewrites the legacy macro references $(NAME) in tool options to build variable references
	 * ${NAME}; $(Proj_dir) becomes the project root. Macros other than the project directory are
	 * reported once per project.
	 */
	private String convertMacros(String options, PJTFileParser pjt, String tool, String config)
	{
		Matcher m = PATTERN__MACRO.matcher(options);
		StringBuffer result = new StringBuffer();
		while (m.find())
		{
			String macro = m.group(1);
			String replacement;
			if (macro.equalsIgnoreCase(MACRO__PROJ_DIR))
			{
				replacement = CTIProjectCoreUtils.createMacroRef("PROJECT_ROOT"); //$NON-NLS-1$
			}
			else
			{
				replacement = CTIProjectCoreUtils.createMacroRef(macro);
				if (reportedMacros.add(macro))
				{
					report(macro.equalsIgnoreCase(MACRO__INSTALL_DIR)
						? NLS.bind(ProjectCoreMessages.legacyProjectImporter_msg_installDirMacroReferenced_noCCS, tool, config)
						: NLS.bind(ProjectCoreMessages.legacyProjectImporter_msg_undefinedMacroReferenced,
							new Object[] { m.group(), tool, config }));
				}
			}
			m.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(result);
		return result.toString();
	}

	/** Maps a legacy CPU family such as "TMS320C28XX" to its ISA family. */
	private static ISAFamily findISAFamily(String cpuFamily)
	{
		if (cpuFamily == null)
		{
			return null;
		}
		ISAFamily family = ISAFamily.getInstance(cpuFamily);
		if (family != null)
		{
			return family;
		}
		String cpu = cpuFamily.toUpperCase();
		String id = null;
		if (cpu.contains("C28") || cpu.contains("C24") || cpu.contains("C27")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			id = "C2000"; //$NON-NLS-1$
		}
		else if (cpu.contains("C55")) //$NON-NLS-1$
		{
			id = "C5500"; //$NON-NLS-1$
		}
		else if (cpu.contains("C54")) //$NON-NLS-1$
		{
			id = "C5400"; //$NON-NLS-1$
		}
		else if (cpu.contains("C6")) //$NON-NLS-1$
		{
			id = "C6000"; //$NON-NLS-1$
		}
		else if (cpu.contains("470") || cpu.contains("ARM")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			id = "ARM"; //$NON-NLS-1$
		}
		else if (cpu.contains("MSP430")) //$NON-NLS-1$
		{
			id = "MSP430"; //$NON-NLS-1$
		}
		return id != null ? ISAFamily.getInstance(id) : null;
	}

	/** The generic device of the family, or else its first device. */
	private static Device findDevice(ISAFamily family)
	{
		Device first = null;
		for (Device device : Device.getInstances(family))
		{
			if (device.getType() == Device.Type.GENERIC)
			{
				return device;
			}
			if (first == null)
			{
				first = device;
			}
		}
		return first;
	}

	private void report(String problem)
	{
		problems.add(problem);
	}

	/** Writes the problems of the import into the project's conversion log. */
	private void writeLog(IProject project) throws CoreException
	{
		if (problems.isEmpty())
		{
			return;
		}
		StringBuilder text = new StringBuilder();
		for (String problem : problems)
		{
			text.append(problem).append(System.lineSeparator());
		}
		IFile log = project.getFile(LOG_FILE_NAME);
		ByteArrayInputStream contents = new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
		if (log.exists())
		{
			log.setContents(contents, true, false, null);
		}
		else
		{
			log.create(contents, true, null);
		}
	}
}
