package com.ti.ccstudio.project.core.internal.build.temp;

import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.internal.build.IXManagedOutputNameProvider;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IAdditionalInput;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.macros.FileContextData;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.makegen.IManagedBuilderMakefileGenerator2;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyCommands;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGenerator2;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGeneratorType;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyInfo;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Makefile generator for a managed build configuration. Into the configuration's build directory it
 * writes the top <code>makefile</code>, the lists of build variables (<code>sources.mk</code>,
 * <code>objects.mk</code>) and one <code>subdir.mk</code> per source folder, with a rule for every source
 * built by a per-file tool. Tools that take all inputs at once (the target tool, and tools whose primary
 * input type takes multiple files) get their rules in the top makefile. The commands come from each tool's
 * command line generator, the dependency options and files from its dependency generator.
 * <p>
 * Files are only rewritten when their content changes, so an incremental generation keeps the time stamps
 * of the makefiles it does not alter. Subclasses adapt the output through the protected hooks.
 */
public class GnuMakefileGenerator implements IManagedBuilderMakefileGenerator2
{
	public static final String MESSAGE_START_FILE = "Building file:"; //$NON-NLS-1$
	public static final String MESSAGE_START_FILES = "Building files:"; //$NON-NLS-1$
	protected static final String MESSAGE_FINISH_FILE = "Finished building:"; //$NON-NLS-1$
	protected static final String MESSAGE_START_TARGET = "Building target:"; //$NON-NLS-1$
	protected static final String MESSAGE_FINISH_TARGET = "Finished building target:"; //$NON-NLS-1$

	/** Status code of a generation that found no source file to build. */
	public static final int NO_SOURCE_FOLDERS = 1;

	protected static final String NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$
	protected static final String ECHO_BLANK_LINE = "echo ' '"; //$NON-NLS-1$

	private static final String PLUGIN_ID = "com.ti.ccstudio.project.core"; //$NON-NLS-1$
	private static final String MAKEFILE_NAME = "makefile"; //$NON-NLS-1$
	private static final String MODFILE_NAME = "subdir.mk"; //$NON-NLS-1$
	private static final String SRCSFILE_NAME = "sources.mk"; //$NON-NLS-1$
	private static final String OBJECTS_MAKEFILE = "objects.mk"; //$NON-NLS-1$
	private static final String DEP_EXT = "d"; //$NON-NLS-1$
	private static final String LINEBREAK = "\\\n"; //$NON-NLS-1$
	private static final String MACRO_ADDITION_PREFIX_SUFFIX = "+= " + LINEBREAK; //$NON-NLS-1$
	private static final String HEADER = "################################################################################" + NEWLINE //$NON-NLS-1$
			+ "# Automatically-generated file. Do not edit!" + NEWLINE //$NON-NLS-1$
			+ "################################################################################" + NEWLINE + NEWLINE; //$NON-NLS-1$

	/** The tools of the configuration with their makefile information, in matching order. */
	protected static class ToolInfoHolder
	{
		public ITool[] buildTools;
		public ManagedBuildGnuToolInfo[] gnuToolInfos;
	}

	/** Holds the {@link ToolInfoHolder} of the configuration. */
	protected static class ToolInfoContainer
	{
		private Object value;

		public Object getValue()
		{
			return value;
		}

		public void setValue(Object value)
		{
			this.value = value;
		}
	}

	/** The tool information of the configuration being generated. */
	protected final ToolInfoContainer toolInfos = new ToolInfoContainer();

	protected IProject project;
	protected IConfiguration config;
	protected IProgressMonitor monitor;
	protected int buildKind;

	/** The build directory, relative to the project. */
	private IPath buildWorkingDir;
	/** The source folders, each getting a fragment makefile. */
	private final Set<IContainer> subdirList = new LinkedHashSet<IContainer>();
	/** The project's sources to build, project-relative, by file extension. */
	private final Map<String, List<IPath>> sourcesByExtension = new HashMap<String, List<IPath>>();
	/** The build variables the makefiles add to. */
	private final Set<String> buildVarNames = new LinkedHashSet<String>();
	/** The build variables listing dependency files. */
	private final Set<String> depVarNames = new LinkedHashSet<String>();
	/** The build variables listing outputs. */
	private final Set<String> outputVarNames = new LinkedHashSet<String>();
	/** The additions of the top-level tools' outputs to the build variables. */
	private final Map<String, String> topOutputMacros = new LinkedHashMap<String, String>();
	/** Locations of the generated sources already handled, so that none is handled twice. */
	private final Set<IPath> handledGeneratedSources = new HashSet<IPath>();
	/** The status of the running generation. */
	private MultiStatus status;

	/*
	 * Initialization
	 */

	@Override
	public void initialize(int buildKind, IConfiguration configuration, IBuilder builder, IProgressMonitor monitor)
	{
		doInitialize(buildKind, configuration, monitor);
	}

	@Override
	public void initialize(IProject project, IManagedBuildInfo info, IProgressMonitor monitor)
	{
		doInitialize(IncrementalProjectBuilder.FULL_BUILD, info.getDefaultConfiguration(), monitor);
	}

	private void doInitialize(int buildKind, IConfiguration configuration, IProgressMonitor monitor)
	{
		this.buildKind = buildKind;
		this.config = configuration;
		this.project = configuration.getOwner().getProject();
		this.monitor = monitor != null ? monitor : new NullProgressMonitor();
		this.buildWorkingDir = new Path(configuration.getName());

		ToolInfoHolder h = new ToolInfoHolder();
		h.buildTools = configuration.getFilteredTools();
		h.gnuToolInfos = new ManagedBuildGnuToolInfo[h.buildTools.length];
		ITool targetTool = configuration.getTargetTool();
		String targetName = resolveMacros(configuration.getArtifactName());
		String targetExt = resolveMacros(configuration.getArtifactExtension());
		// A system project build may name another artifact (a file name with its extension)
		String artifactOverride = SystemProjectSettings.getBuildArtifactOverride(project);
		if (artifactOverride != null) {
			targetName = resolveMacros(artifactOverride);
			targetExt = ""; //$NON-NLS-1$
		}
		for (int i = 0; i < h.buildTools.length; i++) {
			ITool tool = h.buildTools[i];
			boolean isTarget = targetTool != null && tool.getId().equals(targetTool.getId());
			h.gnuToolInfos[i] = new ManagedBuildGnuToolInfo(tool, isTarget, targetName, targetExt);
		}
		toolInfos.setValue(h);
	}

	/** Resolves the build macros in a value of the configuration (e.g. the artifact name "${ProjName}"). */
	private String resolveMacros(String value)
	{
		if (value == null) {
			return null;
		}
		try {
			String resolved = ManagedBuildManager.getBuildMacroProvider().resolveValue(value, "", " ", //$NON-NLS-1$ //$NON-NLS-2$
					IBuildMacroProvider.CONTEXT_CONFIGURATION, config);
			return resolved != null && resolved.trim().length() > 0 ? resolved.trim() : value;
		}
		catch (BuildMacroException x) {
			return value;
		}
	}

	@Override
	public IPath getBuildWorkingDir()
	{
		return buildWorkingDir;
	}

	/** Returns the file system location of the build directory. */
	protected IPath getTopBuildDir()
	{
		return project.getLocation().append(buildWorkingDir);
	}

	@Override
	public String getMakefileName()
	{
		return MAKEFILE_NAME;
	}

	/** A resource is generated when it lies in the build directory of one of the project's configurations. */
	@Override
	public boolean isGeneratedResource(IResource resource)
	{
		IPath path = resource.getProjectRelativePath();
		IManagedProject managedProject = config.getManagedProject();
		if (managedProject != null) {
			for (IConfiguration configuration : managedProject.getConfigurations()) {
				if (new Path(configuration.getName()).isPrefixOf(path)) {
					return true;
				}
			}
		}
		return buildWorkingDir.isPrefixOf(path);
	}

	/*
	 * Generation
	 */

	@Override
	public MultiStatus regenerateMakefiles() throws CoreException
	{
		return generate(true);
	}

	/**
	 * Removes the outputs of the deleted sources and the build folders of the deleted folders, then
	 * generates the makefiles. Without a delta, or before a first generation, all makefiles are regenerated.
	 */
	@Override
	public MultiStatus generateMakefiles(IResourceDelta delta) throws CoreException
	{
		if (delta == null || !getTopBuildDir().append(MAKEFILE_NAME).toFile().exists()) {
			return generate(true);
		}
		final List<IResource> deletedFiles = new ArrayList<IResource>();
		final List<IResource> deletedFolders = new ArrayList<IResource>();
		delta.accept(d -> {
			IResource resource = d.getResource();
			if (resource.getType() == IResource.PROJECT) {
				return true;
			}
			if (isGeneratedResource(resource)) {
				return false;
			}
			if (d.getKind() == IResourceDelta.REMOVED) {
				if (resource.getType() == IResource.FOLDER) {
					deletedFolders.add(resource);
				}
				else if (resource.getType() == IResource.FILE && resource.getFileExtension() != null
						&& config.buildsFileType(resource.getFileExtension())) {
					deletedFiles.add(resource);
				}
			}
			return true;
		});
		for (IResource deletedFile : deletedFiles) {
			deleteBuildOutputs(deletedFile);
		}
		for (IResource deletedFolder : deletedFolders) {
			removeGeneratedDirectory((IContainer) deletedFolder);
		}
		return generate(false);
	}

	private MultiStatus generate(boolean rebuild) throws CoreException
	{
		status = new MultiStatus(PLUGIN_ID, IStatus.OK, "", null); //$NON-NLS-1$
		subdirList.clear();
		sourcesByExtension.clear();
		buildVarNames.clear();
		depVarNames.clear();
		outputVarNames.clear();
		topOutputMacros.clear();
		handledGeneratedSources.clear();

		// Find the folders with sources to build
		project.accept((IResourceProxy proxy) -> {
			if (proxy.getType() == IResource.PROJECT) {
				return true;
			}
			IResource resource = proxy.requestResource();
			if (isGeneratedResource(resource)) {
				return false;
			}
			IResourceInfo rcInfo = config.getResourceInfo(resource.getProjectRelativePath(), false);
			if (rcInfo != null && rcInfo.isExcluded()) {
				return false;
			}
			if (proxy.getType() == IResource.FILE) {
				String ext = resource.getFileExtension();
				if (ext != null && config.buildsFileType(ext)) {
					appendBuildSubdirectory(resource);
					if (subdirList.contains(resource.getParent())) {
						sourcesByExtension.computeIfAbsent(ext, k -> new ArrayList<IPath>()).add(resource.getProjectRelativePath());
					}
				}
			}
			return true;
		}, IResource.NONE);

		// A system project builds no sources, but its top makefile holds the targets of its pre- and post-build steps
		if (subdirList.isEmpty() && !ProjectCoreUtils.isSystemProject(project)) {
			MultiStatus info = new MultiStatus(PLUGIN_ID, IStatus.INFO, "", null); //$NON-NLS-1$
			info.add(new Status(IStatus.INFO, PLUGIN_ID, NO_SOURCE_FOLDERS, "No source files to build in project " + project.getName(), null)); //$NON-NLS-1$
			return info;
		}

		createFolder(buildWorkingDir);
		for (IContainer subDir : subdirList) {
			if (monitor.isCanceled()) {
				return status;
			}
			populateFragmentMakefile(subDir);
		}
		calculateToolInputsOutputs();
		populateSourcesMakefile();
		populateObjectsMakefile();
		populateTopMakefile(rebuild);
		project.getFolder(buildWorkingDir).refreshLocal(IResource.DEPTH_INFINITE, null);
		return status;
	}

	/**
	 * Records the folder of the given source as a folder with sources to build.
	 * @param resource a source file the configuration builds
	 */
	protected void appendBuildSubdirectory(IResource resource)
	{
		subdirList.add(resource.getParent());
	}

	/*
	 * Fragment makefiles
	 */

	private void populateFragmentMakefile(IContainer subDir) throws CoreException
	{
		IPath relPath = subDir.getProjectRelativePath();
		String relativePath = relPath.isEmpty() ? "" : relPath.toString() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		IFolder buildFolder = createFolder(buildWorkingDir.append(relPath));

		LinkedHashMap<String, String> buildVarToRuleStringMap = new LinkedHashMap<String, String>();
		StringBuffer ruleBuffer = new StringBuffer();
		for (IResource member : subDir.members()) {
			String ext = member.getFileExtension();
			if (member.getType() != IResource.FILE || ext == null || !config.buildsFileType(ext)) {
				continue;
			}
			IResourceInfo rcInfo = config.getResourceInfo(member.getProjectRelativePath(), false);
			if (rcInfo == null || rcInfo.isExcluded()) {
				continue;
			}
			addFragmentMakefileEntriesForSource(buildVarToRuleStringMap, ruleBuffer, buildFolder, relativePath, member,
					member.getLocation(), rcInfo, null, false);
		}

		StringBuffer buffer = addFragmentMakefileHeader();
		buffer.append("# Add inputs and outputs from these tool invocations to the build variables " + NEWLINE); //$NON-NLS-1$
		for (Map.Entry<String, String> entry : buildVarToRuleStringMap.entrySet()) {
			buildVarNames.add(entry.getKey());
			buffer.append(entry.getValue()).append(NEWLINE);
		}
		buffer.append(NEWLINE);
		buffer.append("# Each subdirectory must supply rules for building sources it contributes" + NEWLINE); //$NON-NLS-1$
		buffer.append(ruleBuffer);
		save(buffer, buildFolder.getFile(MODFILE_NAME), false);
	}

	/** Returns the header of a fragment makefile. */
	protected StringBuffer addFragmentMakefileHeader()
	{
		return new StringBuffer(HEADER);
	}

	/**
	 * Adds a source to its build variable and, when a per-file tool builds it, the rule for it. The outputs
	 * of the rule are handled in turn as generated sources.
	 * @param buildVarToRuleStringMap the build variable additions of the fragment makefile
	 * @param ruleBuffer the rules of the fragment makefile
	 * @param folder the build folder of the fragment makefile
	 * @param relativePath the folder of the source relative to the project (or, for a generated source, to the
	 *            build directory), ending with '/', or empty
	 * @param resource the source resource, or the handle of a generated source
	 * @param sourceLocation the file system location of the source
	 * @param rcInfo the resource information that applies to the source
	 * @param varName the build variable to add the source to, or <code>null</code> for the variable of its type
	 * @param generatedSource whether the source is the output of another rule
	 */
	protected void addFragmentMakefileEntriesForSource(LinkedHashMap<String, String> buildVarToRuleStringMap, StringBuffer ruleBuffer,
			IFolder folder, String relativePath, IResource resource, IPath sourceLocation, IResourceInfo rcInfo, String varName,
			boolean generatedSource)
	{
		String ext = sourceLocation.getFileExtension();
		ITool tool = sourceLocation.hasTrailingSeparator() ? null : getToolForSource(rcInfo, ext);
		if (varName == null) {
			varName = tool != null ? getInputVariable(tool, ext) : getSourceMacroName(ext).toString();
		}
		addMacroAdditionFile(buildVarToRuleStringMap, varName, relativePath, sourceLocation, generatedSource);
		if (tool == null || isTopLevelTool(tool)) {
			return;
		}

		Vector<IPath> generatedDepFiles = new Vector<IPath>();
		Vector<IPath> enumeratedOutputs = new Vector<IPath>();
		addRuleForSource(relativePath, ruleBuffer, resource, sourceLocation, rcInfo, generatedSource, generatedDepFiles, enumeratedOutputs);

		if (!generatedDepFiles.isEmpty()) {
			String depVar = getDepMacroName(ext).toString();
			Vector<String> depNames = new Vector<String>();
			for (IPath depFile : generatedDepFiles) {
				depNames.add(depFile.isAbsolute() ? depFile.toString() : "./" + depFile.toString()); //$NON-NLS-1$
			}
			depVarNames.add(depVar);
			addMacroAdditionFiles(buildVarToRuleStringMap, depVar, depNames);
		}

		IOutputType outputType = tool.getPrimaryOutputType();
		String outputVar = outputType != null ? outputType.getBuildVariable() : null;
		if (outputVar != null && outputVar.length() == 0) {
			outputVar = null;
		}
		if (outputVar != null) {
			outputVarNames.add(outputVar);
		}
		for (IPath output : enumeratedOutputs) {
			IPath outputLocation = output.isAbsolute() ? output : getTopBuildDir().append(output);
			if (outputLocation.equals(sourceLocation) || !handledGeneratedSources.add(outputLocation)) {
				continue;
			}
			IResource outputResource = null;
			String outputRelativePath = ""; //$NON-NLS-1$
			if (!output.isAbsolute()) {
				IPath projectPath = buildWorkingDir.append(output);
				outputResource = output.hasTrailingSeparator() ? project.getFolder(projectPath) : project.getFile(projectPath);
				IPath parent = output.removeTrailingSeparator().removeLastSegments(1);
				outputRelativePath = parent.isEmpty() ? "" : parent.toString() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			else {
				outputResource = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(outputLocation);
			}
			IResourceInfo outputInfo = outputResource != null ? config.getResourceInfo(outputResource.getProjectRelativePath(), false) : null;
			addFragmentMakefileEntriesForSource(buildVarToRuleStringMap, ruleBuffer, folder, outputRelativePath, outputResource,
					outputLocation, outputInfo, outputVar, true);
		}
	}

	/**
	 * Adds the rule that builds a source with its per-file tool.
	 * @param relativePath the folder of the source, ending with '/', or empty
	 * @param buffer the rules to append to
	 * @param resource the source resource (may be a handle of a generated source)
	 * @param sourceLocation the file system location of the source
	 * @param rcInfo the resource information that applies to the source
	 * @param generatedSource whether the source is the output of another rule
	 * @param generatedDepFiles receives the dependency files the rule produces, relative to the build directory
	 * @param enumeratedOutputs receives the outputs of the rule (relative to the build directory, or absolute),
	 *            including the files the tool only references
	 */
	protected void addRuleForSource(String relativePath, StringBuffer buffer, IResource resource, IPath sourceLocation,
			IResourceInfo rcInfo, boolean generatedSource, Vector<IPath> generatedDepFiles, Vector<IPath> enumeratedOutputs)
	{
		String ext = sourceLocation.getFileExtension();
		ITool tool = getToolForSource(rcInfo, ext);
		if (tool == null) {
			return;
		}
		String sourceName = getMakefilePath(relativePath, sourceLocation, generatedSource);

		// Outputs; referenced files are outputs for the makefile variables but no targets of the rule
		List<IPath> outputs = calculateOutputsForSource(tool, relativePath, sourceLocation, false);
		List<IPath> referenced = calculateOutputsForSource(tool, relativePath, sourceLocation, true);
		List<String> targets = new ArrayList<String>();
		for (IPath output : outputs) {
			enumeratedOutputs.add(output);
			if (!referenced.contains(output) && !isReferencedFile(output)) {
				targets.add(output.isAbsolute() ? output.toString() : "./" + output.toString()); //$NON-NLS-1$
			}
		}
		for (IPath output : referenced) {
			if (!enumeratedOutputs.contains(output)) {
				enumeratedOutputs.add(output);
			}
		}
		if (targets.isEmpty()) {
			return;
		}

		// Inputs and prerequisites
		List<String> inputs = new ArrayList<String>();
		inputs.add("$<"); //$NON-NLS-1$
		StringBuilder prerequisites = new StringBuilder(escapeWhitespaces(sourceName));
		IInputType inputType = getInputType(tool, ext);
		if (inputType != null && inputType.getAdditionalInputs() != null) {
			for (IAdditionalInput additionalInput : inputType.getAdditionalInputs()) {
				if (additionalInput.getPaths() == null) {
					continue;
				}
				for (String path : additionalInput.getPaths()) {
					if (additionalInput.getKind() != IAdditionalInput.KIND_ADDITIONAL_DEPENDENCY) {
						inputs.add(path);
					}
					if (additionalInput.getKind() != IAdditionalInput.KIND_ADDITIONAL_INPUT) {
						prerequisites.append(' ').append(path);
					}
				}
			}
		}

		// Dependency generation
		String[] depOptions = null;
		String[] preCommands = null;
		String[] postCommands = null;
		IManagedDependencyGeneratorType depType = tool.getDependencyGeneratorForExtension(ext);
		if (depType instanceof IManagedDependencyGenerator2 && depType.getCalculatorType() == IManagedDependencyGeneratorType.TYPE_BUILD_COMMANDS) {
			IPath depSource = resource != null && !resource.isLinked() ? resource.getProjectRelativePath() : sourceLocation;
			IManagedDependencyInfo depInfo = ((IManagedDependencyGenerator2) depType).getDependencySourceInfo(depSource, resource, config, tool, getTopBuildDir());
			if (depInfo instanceof IManagedDependencyCommands) {
				IManagedDependencyCommands depCommands = (IManagedDependencyCommands) depInfo;
				depOptions = depCommands.getDependencyCommandOptions();
				preCommands = depCommands.getPreToolDependencyCommands();
				postCommands = depCommands.getPostToolDependencyCommands();
				IPath[] depFiles = depCommands.getDependencyFiles();
				if (depFiles != null) {
					for (IPath depFile : depFiles) {
						generatedDepFiles.add(depFile.removeFileExtension().addFileExtension(DEP_EXT));
					}
				}
			}
		}

		IPath firstOutput = outputs.get(0);
		String command = getCommandLine(tool, sourceLocation, firstOutput.isAbsolute() ? firstOutput : getTopBuildDir().append(firstOutput), depOptions,
				inputs.toArray(new String[inputs.size()]));

		buffer.append(escapeWhitespaces(targets.get(0))).append(": ").append(prerequisites).append(NEWLINE); //$NON-NLS-1$
		buffer.append("\t@" + echo(MESSAGE_START_FILE + " \"$<\"") + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		appendAnnouncement(buffer, tool);
		appendCommands(buffer, preCommands);
		buffer.append('\t').append(command).append(NEWLINE);
		appendCommands(buffer, postCommands);
		buffer.append("\t@" + echo(MESSAGE_FINISH_FILE + " \"$<\"") + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		buffer.append("\t@" + ECHO_BLANK_LINE + NEWLINE + NEWLINE); //$NON-NLS-1$
		appendSecondaryTargets(buffer, targets);
	}

	/**
	 * Whether a file a tool names is only referenced by it, not produced; such a file is no target of the
	 * tool's rule. This implementation knows of none.
	 * @param filePath the file as named by the tool's output name provider
	 */
	protected boolean isReferencedFile(IPath filePath)
	{
		return false;
	}

	/*
	 * Build variables
	 */

	/** Returns the build variable listing the sources of an extension, e.g. C_SRCS, or S_UPPER_SRCS for "S". */
	public StringBuffer getSourceMacroName(String extensionName)
	{
		return getMacroName(extensionName, "_SRCS"); //$NON-NLS-1$
	}

	/** Returns the build variable listing the dependency files of the sources of an extension, e.g. C_DEPS. */
	public StringBuffer getDepMacroName(String extensionName)
	{
		return getMacroName(extensionName, "_DEPS"); //$NON-NLS-1$
	}

	private static StringBuffer getMacroName(String extensionName, String suffix)
	{
		StringBuffer macroName = new StringBuffer();
		if (extensionName != null && extensionName.length() > 0) {
			macroName.append(extensionName.toUpperCase());
			// Upper-case extensions (".C", ".S") get their own variables
			if (extensionName.toUpperCase().equals(extensionName)) {
				macroName.append("_UPPER"); //$NON-NLS-1$
			}
			macroName.append(suffix);
		}
		else {
			macroName.append(suffix.substring(1));
		}
		return macroName;
	}

	/**
	 * Starts the addition to a build variable, e.g. <code>C_SRCS += \</code>.
	 * @param map the build variable additions
	 * @param macroName the build variable
	 * @param relativePath unused prefix folder; <code>null</code> for none
	 * @param addPrefix whether to prefix the files with <code>relativePath</code> (not supported, must be false)
	 */
	protected void addMacroAdditionPrefix(Map<String, String> map, String macroName, String relativePath, boolean addPrefix)
	{
		map.put(macroName, macroName + " " + MACRO_ADDITION_PREFIX_SUFFIX); //$NON-NLS-1$
	}

	/**
	 * Adds a file to a build variable.
	 * @param map the build variable additions
	 * @param macroName the build variable
	 * @param filename the file as written in the makefile
	 */
	protected void addMacroAdditionFile(HashMap<String, String> map, String macroName, String filename)
	{
		if (macroName == null || filename == null || filename.length() == 0) {
			return;
		}
		if (!map.containsKey(macroName)) {
			addMacroAdditionPrefix(map, macroName, null, false);
		}
		map.put(macroName, map.get(macroName) + escapeWhitespaces(filename) + " " + LINEBREAK); //$NON-NLS-1$
	}

	/**
	 * Adds a source to a build variable, named relative to the build directory: "../src/a.c" for a project
	 * source, "./src/a.c" for a generated one, the location for one outside the project.
	 */
	protected void addMacroAdditionFile(HashMap<String, String> map, String macroName, String relativePath, IPath sourceLocation,
			boolean generatedSource)
	{
		addMacroAdditionFile(map, macroName, getMakefilePath(relativePath, sourceLocation, generatedSource));
	}

	/**
	 * Adds files to a build variable.
	 * @param map the build variable additions
	 * @param macroName the build variable
	 * @param filenames the files as written in the makefile
	 */
	public void addMacroAdditionFiles(Map<String, String> map, String macroName, Vector<String> filenames)
	{
		if (!map.containsKey(macroName)) {
			addMacroAdditionPrefix(map, macroName, null, false);
		}
		StringBuilder buffer = new StringBuilder(map.get(macroName));
		for (String filename : filenames) {
			if (filename != null && filename.length() > 0) {
				buffer.append(escapeWhitespaces(filename)).append(' ').append(LINEBREAK);
			}
		}
		map.put(macroName, buffer.toString());
	}

	private void populateSourcesMakefile() throws CoreException
	{
		Set<String> variables = new LinkedHashSet<String>();
		ToolInfoHolder h = (ToolInfoHolder) toolInfos.getValue();
		for (ITool tool : h.buildTools) {
			for (IInputType inputType : tool.getInputTypes()) {
				String variable = inputType.getBuildVariable();
				if (variable != null && variable.length() > 0) {
					variables.add(variable);
				}
				else if (inputType.getSourceExtensions(tool) != null) {
					for (String ext : inputType.getSourceExtensions(tool)) {
						variables.add(getSourceMacroName(ext).toString());
					}
				}
			}
			for (IOutputType outputType : tool.getOutputTypes()) {
				String variable = outputType.getBuildVariable();
				if (variable != null && variable.length() > 0) {
					variables.add(variable);
				}
			}
		}
		variables.addAll(buildVarNames);
		variables.addAll(depVarNames);
		variables.addAll(outputVarNames);
		variables.addAll(topOutputMacros.keySet());

		StringBuffer buffer = new StringBuffer(HEADER);
		for (String variable : variables) {
			buffer.append(variable).append(" := ").append(NEWLINE); //$NON-NLS-1$
		}
		buffer.append(NEWLINE).append("# Every subdirectory with source files must be described here" + NEWLINE); //$NON-NLS-1$
		buffer.append("SUBDIRS := " + LINEBREAK); //$NON-NLS-1$
		for (IContainer subDir : subdirList) {
			IPath relPath = subDir.getProjectRelativePath();
			buffer.append(escapeWhitespaces(relPath.isEmpty() ? "." : relPath.toString())).append(' ').append(LINEBREAK); //$NON-NLS-1$
		}
		buffer.append(NEWLINE);
		save(buffer, project.getFolder(buildWorkingDir).getFile(SRCSFILE_NAME), false);
	}

	private void populateObjectsMakefile() throws CoreException
	{
		StringBuffer buffer = new StringBuffer(HEADER);
		buffer.append("USER_OBJS :=" + optionValues(config.getTargetTool(), IOption.OBJECTS) + NEWLINE + NEWLINE); //$NON-NLS-1$
		buffer.append("LIBS :="); //$NON-NLS-1$
		for (String lib : getLibs(config, config.getArtifactExtension())) {
			buffer.append(' ').append(lib);
		}
		buffer.append(NEWLINE).append(NEWLINE);
		save(buffer, project.getFolder(buildWorkingDir).getFile(OBJECTS_MAKEFILE), false);
	}

	/**
	 * Returns the library flags of the tool that builds files of the given extension (the target tool for the
	 * artifact extension), each being the option's command followed by the library.
	 */
	protected String[] getLibs(IConfiguration configuration, String extension)
	{
		ITool tool = configuration.getTargetTool();
		ToolInfoHolder h = (ToolInfoHolder) toolInfos.getValue();
		if (extension != null && !extension.equals(configuration.getArtifactExtension()) && h != null) {
			for (ITool buildTool : h.buildTools) {
				IOutputType outputType = buildTool.getPrimaryOutputType();
				String[] extensions = outputType != null ? outputType.getOutputExtensions(buildTool) : null;
				if (extensions != null && Arrays.asList(extensions).contains(extension)) {
					tool = buildTool;
					break;
				}
			}
		}
		String values = optionValues(tool, IOption.LIBRARIES).trim();
		return values.isEmpty() ? new String[0] : values.split(" "); //$NON-NLS-1$
	}

	/** Returns the values of the tool's options of a list type, each preceded by a space and the option's command. */
	private String optionValues(ITool tool, int valueType)
	{
		StringBuilder sb = new StringBuilder();
		if (tool == null) {
			return ""; //$NON-NLS-1$
		}
		for (IOption option : tool.getOptions()) {
			try {
				if (option.getValueType() != valueType) {
					continue;
				}
				String[] values = valueType == IOption.LIBRARIES ? option.getLibraries() : option.getUserObjects();
				String command = option.getCommand();
				if (values != null) {
					for (String value : values) {
						if (value != null && value.length() > 0) {
							sb.append(' ').append(command).append(valueType == IOption.OBJECTS ? escapeWhitespaces(value) : value);
						}
					}
				}
			}
			catch (BuildException x) {
				status.add(new Status(IStatus.WARNING, PLUGIN_ID, x.getMessage(), x));
			}
		}
		return sb.toString();
	}

	/*
	 * Top makefile
	 */

	/** Computes the inputs and outputs of the tools, and the additions of the top-level outputs to the build variables. */
	private void calculateToolInputsOutputs()
	{
		ToolInfoHolder h = (ToolInfoHolder) toolInfos.getValue();
		for (ManagedBuildGnuToolInfo info : h.gnuToolInfos) {
			List<IPath> primaryInputs = new ArrayList<IPath>();
			IInputType inputType = info.getTool().getPrimaryInputType();
			String[] extensions = inputType != null ? inputType.getSourceExtensions(info.getTool()) : null;
			if (extensions != null) {
				for (String ext : extensions) {
					List<IPath> sources = sourcesByExtension.get(ext);
					if (sources != null) {
						primaryInputs.addAll(sources);
					}
				}
			}
			info.calculate(this, primaryInputs);
		}

		// Tools taking the outputs of top-level tools are top-level too (e.g. a converter of the executable)
		boolean changed = true;
		while (changed) {
			changed = false;
			for (ManagedBuildGnuToolInfo consumer : h.gnuToolInfos) {
				if (consumer.isTopLevel()) {
					continue;
				}
				for (ManagedBuildGnuToolInfo producer : h.gnuToolInfos) {
					if (producer.isTopLevel() && takesOutputOf(consumer, producer)) {
						consumer.setTopLevel(true);
						changed = true;
						break;
					}
				}
			}
		}

		for (ManagedBuildGnuToolInfo info : h.gnuToolInfos) {
			String variable = info.getOutputVariable();
			if (info.isTopLevel() && variable != null && variable.length() > 0 && !info.getCommandOutputs().isEmpty() && hasInputs(info)) {
				outputVarNames.add(variable);
				addMacroAdditionFiles(topOutputMacros, variable, info.getCommandOutputs());
			}
		}
	}

	/**
	 * Whether a source, an additional input or the output of another top-level tool feeds the tool; a top-level
	 * tool with nothing to take (e.g. the target tool of a system project, which has no sources) is not run, nor
	 * is a secondary tool (e.g. the hex utility) that is not enabled.
	 */
	private boolean hasInputs(ManagedBuildGnuToolInfo info)
	{
		if (isSuppressed(info.getTool()) || !CTIProjectCoreUtils.isToolEnabled(info.getTool())) {
			return false;
		}
		if (SystemProjectSettings.getAdditionalBuildArtifactDependencies(project) != null) {
			return true;
		}
		for (String input : info.getCommandInputs()) {
			if (!input.startsWith("$(") || buildVarNames.contains(input.substring(2, input.length() - 1))) { //$NON-NLS-1$
				return true;
			}
		}
		for (ManagedBuildGnuToolInfo producer : ((ToolInfoHolder) toolInfos.getValue()).gnuToolInfos) {
			if (producer.isTopLevel() && takesOutputOf(info, producer)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a system project build under way keeps the tool from running. */
	private boolean isSuppressed(ITool tool)
	{
		ITool[] suppressed = SystemProjectSettings.getSuppressedTools(project);
		if (suppressed != null) {
			for (ITool t : suppressed) {
				if (t != null && t.getId().equals(tool.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean takesOutputOf(ManagedBuildGnuToolInfo consumer, ManagedBuildGnuToolInfo producer)
	{
		if (consumer == producer) {
			return false;
		}
		String variable = producer.getOutputVariable();
		if (variable != null && variable.length() > 0 && consumer.getCommandInputs().contains("$(" + variable + ")")) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		for (String output : producer.getCommandOutputs()) {
			String ext = new Path(output).getFileExtension();
			if (ext != null && consumer.getTool().buildsFileType(ext)) {
				return true;
			}
		}
		return false;
	}

	private boolean isTopLevelTool(ITool tool)
	{
		ToolInfoHolder h = (ToolInfoHolder) toolInfos.getValue();
		for (int i = 0; i < h.buildTools.length; i++) {
			if (h.buildTools[i].getId().equals(tool.getId())) {
				return h.gnuToolInfos[i].isTopLevel();
			}
		}
		// The tools of a file or folder setting are matched by their tool of the configuration
		IInputType inputType = tool.getPrimaryInputType();
		return inputType != null && inputType.getMultipleOfType();
	}

	/**
	 * Writes the top makefile: header, includes of the variable lists and fragments, the dependency includes,
	 * the top-level outputs, and the targets.
	 * @param rebuild whether all makefiles are regenerated; the top makefile is then rewritten even when unchanged
	 */
	protected void populateTopMakefile(boolean rebuild) throws CoreException
	{
		String root = reachProjectRoot();
		StringBuffer buffer = new StringBuffer();
		buffer.append(addTopHeader());
		buffer.append("-include " + root + "/makefile.init" + NEWLINE + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		String clean = config.getCleanCommand();
		buffer.append("RM := " + (clean != null && clean.length() > 0 ? clean : "rm -rf") + NEWLINE + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$

		buffer.append("# All of the sources participating in the build are defined here" + NEWLINE); //$NON-NLS-1$
		buffer.append("-include " + SRCSFILE_NAME + NEWLINE); //$NON-NLS-1$
		for (IContainer subDir : subdirList) {
			IPath relPath = subDir.getProjectRelativePath();
			buffer.append("-include " + escapeWhitespaces(relPath.isEmpty() ? MODFILE_NAME : relPath.append(MODFILE_NAME).toString()) + NEWLINE); //$NON-NLS-1$
		}
		buffer.append("-include " + OBJECTS_MAKEFILE + NEWLINE + NEWLINE); //$NON-NLS-1$

		if (!depVarNames.isEmpty()) {
			buffer.append("ifneq ($(MAKECMDGOALS),clean)" + NEWLINE); //$NON-NLS-1$
			for (String depVar : depVarNames) {
				buffer.append("ifneq ($(strip $(" + depVar + ")),)" + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
				buffer.append("-include $(" + depVar + ")" + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
				buffer.append("endif" + NEWLINE); //$NON-NLS-1$
			}
			buffer.append("endif" + NEWLINE + NEWLINE); //$NON-NLS-1$
		}
		buffer.append("-include " + root + "/makefile.defs" + NEWLINE + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$

		buffer.append("# Add inputs and outputs from these tool invocations to the build variables " + NEWLINE); //$NON-NLS-1$
		for (String addition : topOutputMacros.values()) {
			buffer.append(addition).append(NEWLINE);
		}
		buffer.append(NEWLINE);
		addTargets(buffer);
		buffer.append("-include " + root + "/makefile.targets" + NEWLINE + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$

		save(buffer, project.getFolder(buildWorkingDir).getFile(MAKEFILE_NAME), rebuild);
	}

	/** Returns the header of the top makefile. */
	protected StringBuffer addTopHeader()
	{
		return new StringBuffer(HEADER);
	}

	/**
	 * Returns the targets to make before the main build, or <code>null</code> for none. This implementation
	 * has none.
	 */
	protected Set<String> getAdditionalPrebuildTargets()
	{
		return null;
	}

	private void addTargets(StringBuffer buffer)
	{
		ToolInfoHolder h = (ToolInfoHolder) toolInfos.getValue();
		List<ManagedBuildGnuToolInfo> topTools = new ArrayList<ManagedBuildGnuToolInfo>();
		List<String> goals = new ArrayList<String>();
		for (ManagedBuildGnuToolInfo info : h.gnuToolInfos) {
			if (info.isTopLevel() && !info.getCommandOutputs().isEmpty() && hasInputs(info)) {
				topTools.add(info);
				goals.add(escapeWhitespaces(info.getCommandOutputs().get(0)));
			}
		}

		String preStep = config.getPrebuildStep();
		String postStep = config.getPostbuildStep();
		boolean hasPre = preStep != null && preStep.trim().length() > 0 && !SystemProjectSettings.arePreBuildStepsSuppressed(project);
		boolean hasPost = postStep != null && postStep.trim().length() > 0 && !SystemProjectSettings.arePostBuildStepsSuppressed(project);
		List<String> preTargets = new ArrayList<String>();
		Set<String> additional = getAdditionalPrebuildTargets();
		if (additional != null) {
			preTargets.addAll(additional);
		}
		if (hasPre) {
			preTargets.add("pre-build"); //$NON-NLS-1$
		}

		buffer.append(".DEFAULT_GOAL := all" + NEWLINE + NEWLINE); //$NON-NLS-1$
		buffer.append("# All Target" + NEWLINE); //$NON-NLS-1$
		if (preTargets.isEmpty() && !hasPost) {
			buffer.append("all: " + String.join(" ", goals) + NEWLINE + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			buffer.append("all:" + NEWLINE + "\t+@"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!preTargets.isEmpty()) {
				buffer.append("$(MAKE) --no-print-directory " + String.join(" ", preTargets) + " && "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			buffer.append("$(MAKE) --no-print-directory main-build"); //$NON-NLS-1$
			if (hasPost) {
				buffer.append(" && $(MAKE) --no-print-directory post-build"); //$NON-NLS-1$
			}
			buffer.append(NEWLINE + NEWLINE + "# Main-build Target" + NEWLINE); //$NON-NLS-1$
			buffer.append("main-build: " + String.join(" ", goals) + NEWLINE + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// A system project build may add dependencies to the artifact and a command after its tool
		List<String> additionalDependencies = new ArrayList<String>();
		IPath[] additionalDependencyPaths = SystemProjectSettings.getAdditionalBuildArtifactDependencies(project);
		if (additionalDependencyPaths != null) {
			for (IPath path : additionalDependencyPaths) {
				additionalDependencies.add(escapeWhitespaces(path.toString()));
			}
		}
		String secondaryCommand = SystemProjectSettings.getSecondaryTargetToolCommand(project);

		buffer.append("# Tool invocations" + NEWLINE); //$NON-NLS-1$
		for (ManagedBuildGnuToolInfo info : topTools) {
			ITool tool = info.getTool();
			List<String> targets = info.getCommandOutputs();
			IPath firstOutput = new Path(targets.get(0));
			String command = getCommandLine(tool, null, firstOutput.isAbsolute() ? firstOutput : getTopBuildDir().append(firstOutput), null,
					info.getCommandInputs().toArray(new String[info.getCommandInputs().size()]));
			List<String> dependencies = new ArrayList<String>(info.getCommandDependencies());
			dependencies.addAll(additionalDependencies);
			buffer.append(escapeWhitespaces(targets.get(0)) + ": " + String.join(" ", dependencies) + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
			buffer.append("\t@" + echo(MESSAGE_START_TARGET + " \"$@\"") + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
			appendAnnouncement(buffer, tool);
			buffer.append('\t').append(command).append(NEWLINE);
			if (secondaryCommand != null) {
				buffer.append('\t').append(resolveMacros(secondaryCommand)).append(NEWLINE);
			}
			buffer.append("\t@" + echo(MESSAGE_FINISH_TARGET + " \"$@\"") + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
			buffer.append("\t@" + ECHO_BLANK_LINE + NEWLINE + NEWLINE); //$NON-NLS-1$
			appendSecondaryTargets(buffer, targets);
		}

		buffer.append("# Other Targets" + NEWLINE + "clean:" + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		Set<String> cleaned = new LinkedHashSet<String>(outputVarNames);
		cleaned.addAll(depVarNames);
		for (String variable : cleaned) {
			buffer.append("\t-$(RM) $(" + variable + ")" + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		}
		buffer.append("\t-@" + ECHO_BLANK_LINE + NEWLINE + NEWLINE); //$NON-NLS-1$

		String phony = "all clean"; //$NON-NLS-1$
		if (hasPre) {
			appendStep(buffer, "pre-build", config.getPreannouncebuildStep(), preStep); //$NON-NLS-1$
			phony += " pre-build"; //$NON-NLS-1$
		}
		if (hasPost) {
			appendStep(buffer, "post-build", config.getPostannouncebuildStep(), postStep); //$NON-NLS-1$
			phony += " post-build"; //$NON-NLS-1$
		}
		if (!preTargets.isEmpty() || hasPost) {
			phony += " main-build"; //$NON-NLS-1$
		}
		buffer.append(".PHONY: " + phony + NEWLINE + NEWLINE); //$NON-NLS-1$
	}

	private void appendStep(StringBuffer buffer, String target, String announcement, String step)
	{
		buffer.append(target + ":" + NEWLINE); //$NON-NLS-1$
		if (announcement != null && announcement.length() > 0) {
			buffer.append("\t-@" + echo(announcement) + NEWLINE); //$NON-NLS-1$
		}
		buffer.append("\t-" + step + NEWLINE); //$NON-NLS-1$
		buffer.append("\t-@" + ECHO_BLANK_LINE + NEWLINE + NEWLINE); //$NON-NLS-1$
	}

	/*
	 * Dependencies
	 */

	@Override
	public void generateDependencies() throws CoreException
	{
		regenerateDependencies(false);
	}

	/**
	 * Post-processes the dependency files the tools wrote during the build, through their dependency
	 * generators. Unless forced, a dependency file older than its processed counterpart is left alone.
	 */
	@Override
	public void regenerateDependencies(boolean force) throws CoreException
	{
		ToolInfoHolder h = (ToolInfoHolder) toolInfos.getValue();
		Map<String, ITool> toolsByDepExt = new TreeMap<String, ITool>();
		Map<String, IManagedDependencyGenerator2> generatorsByDepExt = new HashMap<String, IManagedDependencyGenerator2>();
		for (ITool tool : h.buildTools) {
			for (IInputType inputType : tool.getInputTypes()) {
				String[] extensions = inputType.getSourceExtensions(tool);
				if (extensions == null) {
					continue;
				}
				for (String ext : extensions) {
					IManagedDependencyGeneratorType depType = tool.getDependencyGeneratorForExtension(ext);
					if (depType instanceof IManagedDependencyGenerator2) {
						IManagedDependencyGenerator2 depGen = (IManagedDependencyGenerator2) depType;
						String depExt = depGen.getDependencyFileExtension(config, tool);
						if (depExt != null && !DEP_EXT.equals(depExt) && !toolsByDepExt.containsKey(depExt)) {
							toolsByDepExt.put(depExt, tool);
							generatorsByDepExt.put(depExt, depGen);
						}
					}
				}
			}
		}
		if (toolsByDepExt.isEmpty()) {
			return;
		}
		File buildDir = getTopBuildDir().toFile();
		List<File> files = new ArrayList<File>();
		collectFiles(buildDir, files);
		for (File file : files) {
			IPath path = new Path(file.getAbsolutePath());
			String ext = path.getFileExtension();
			IManagedDependencyGenerator2 depGen = ext != null ? generatorsByDepExt.get(ext) : null;
			if (depGen == null) {
				continue;
			}
			File processed = path.removeFileExtension().addFileExtension(DEP_EXT).toFile();
			if (!force && processed.exists() && processed.lastModified() > file.lastModified()) {
				continue;
			}
			depGen.postProcessDependencyFile(path, config, toolsByDepExt.get(ext), getTopBuildDir());
		}
		project.getFolder(buildWorkingDir).refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	private static void collectFiles(File dir, List<File> files)
	{
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collectFiles(child, files);
			}
			else {
				files.add(child);
			}
		}
	}

	/*
	 * Clean up of deleted resources
	 */

	/** Deletes the outputs and dependency files of a deleted source. */
	private void deleteBuildOutputs(IResource deletedFile) throws CoreException
	{
		IPath relPath = deletedFile.getProjectRelativePath().removeLastSegments(1);
		String relativePath = relPath.isEmpty() ? "" : relPath.toString() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		IPath sourceLocation = project.getLocation().append(deletedFile.getProjectRelativePath());
		IResourceInfo rcInfo = config.getResourceInfo(relPath, false);
		ITool tool = rcInfo != null ? getToolForSource(rcInfo, deletedFile.getFileExtension()) : null;
		List<IPath> toDelete = new ArrayList<IPath>();
		if (tool != null && !isTopLevelTool(tool)) {
			toDelete.addAll(calculateOutputsForSource(tool, relativePath, sourceLocation, false));
		}
		IPath base = new Path(relativePath).append(sourceLocation.removeFileExtension().lastSegment());
		toDelete.add(base.addFileExtension(DEP_EXT));
		for (IPath path : toDelete) {
			if (path.isAbsolute() || path.hasTrailingSeparator()) {
				continue;
			}
			IFile file = project.getFile(buildWorkingDir.append(path));
			if (file.exists()) {
				file.delete(true, null);
			}
			else {
				new File(getTopBuildDir().append(path).toOSString()).delete();
			}
		}
	}

	/** Deletes the build folder of a deleted source folder. */
	private void removeGeneratedDirectory(IContainer subDir) throws CoreException
	{
		IFolder folder = project.getFolder(buildWorkingDir.append(subDir.getProjectRelativePath()));
		if (folder.exists()) {
			folder.delete(true, null);
		}
	}

	/*
	 * Helpers
	 */

	/** Returns the per-file tool for sources of an extension, or <code>null</code>. */
	private ITool getToolForSource(IResourceInfo rcInfo, String ext)
	{
		if (ext == null) {
			return null;
		}
		ITool[] tools;
		if (rcInfo instanceof IFileInfo) {
			// A file's own tools: the one that builds the type, else its custom build step
			tools = ((IFileInfo) rcInfo).getToolsToInvoke();
			if (tools == null) {
				return null;
			}
			for (ITool tool : tools) {
				if (tool.buildsFileType(ext)) {
					return tool;
				}
			}
			return tools.length > 0 && tools[0].getCustomBuildStep() ? tools[0] : null;
		}
		tools = rcInfo instanceof IFolderInfo ? ((IFolderInfo) rcInfo).getFilteredTools() : config.getFilteredTools();
		for (ITool tool : tools) {
			if (tool.buildsFileType(ext)) {
				return tool;
			}
		}
		return null;
	}

	private static IInputType getInputType(ITool tool, String ext)
	{
		for (IInputType inputType : tool.getInputTypes()) {
			String[] extensions = inputType.getSourceExtensions(tool);
			if (extensions != null && ext != null && Arrays.asList(extensions).contains(ext)) {
				return inputType;
			}
		}
		return tool.getPrimaryInputType();
	}

	/** Returns the build variable of the tool's input type for the extension, or the source variable of the extension. */
	private String getInputVariable(ITool tool, String ext)
	{
		IInputType inputType = getInputType(tool, ext);
		String variable = inputType != null ? inputType.getBuildVariable() : null;
		return variable != null && variable.length() > 0 ? variable : getSourceMacroName(ext).toString();
	}

	/**
	 * Returns the outputs a per-file tool makes of a source, or the files it references, relative to the build
	 * directory (a bare name lands in the folder of the source) or absolute.
	 */
	private List<IPath> calculateOutputsForSource(ITool tool, String relativePath, IPath sourceLocation, boolean referenced)
	{
		List<IPath> outputs = new ArrayList<IPath>();
		IOutputType outputType = tool.getPrimaryOutputType();
		IPath[] inputs = new IPath[] { sourceLocation };
		IManagedOutputNameProvider nameProvider = outputType != null ? outputType.getNameProvider() : null;
		IPath[] names = null;
		if (nameProvider instanceof IXManagedOutputNameProvider) {
			IXManagedOutputNameProvider xNameProvider = (IXManagedOutputNameProvider) nameProvider;
			names = referenced ? xNameProvider.getReferencedNames(tool, inputs) : xNameProvider.getAllOutputNames(tool, inputs, buildKind);
		}
		else if (referenced) {
			return outputs;
		}
		else if (nameProvider != null) {
			names = nameProvider.getOutputNames(tool, inputs);
		}
		if (names != null) {
			for (IPath name : names) {
				outputs.add(!name.isAbsolute() && name.segmentCount() == 1 ? new Path(relativePath).append(name) : name);
			}
			return outputs;
		}
		if (referenced) {
			return outputs;
		}

		String base = sourceLocation.removeFileExtension().lastSegment();
		String[] outputNames = outputType != null ? outputType.getOutputNames() : null;
		if (outputNames != null && outputNames.length > 0) {
			for (String outputName : outputNames) {
				outputs.add(new Path(relativePath + outputName.replace("%", base))); //$NON-NLS-1$
			}
			return outputs;
		}
		String namePattern = outputType != null ? outputType.getNamePattern() : null;
		if (namePattern != null && namePattern.length() > 0) {
			outputs.add(new Path(relativePath + namePattern.replace("%", base))); //$NON-NLS-1$
			return outputs;
		}
		String prefix = outputType != null && outputType.getOutputPrefix() != null ? outputType.getOutputPrefix() : ""; //$NON-NLS-1$
		String ext = tool.getOutputExtension(sourceLocation.getFileExtension());
		outputs.add(new Path(relativePath + prefix + base + (ext != null && ext.length() > 0 ? "." + ext : ""))); //$NON-NLS-1$ //$NON-NLS-2$
		return outputs;
	}

	/** Generates a tool's command line with its command line generator. */
	private String getCommandLine(ITool tool, IPath inputLocation, IPath outputLocation, String[] extraFlags, String[] inputs)
	{
		List<String> flags = new ArrayList<String>();
		try {
			String[] toolFlags = tool.getToolCommandFlags(inputLocation, outputLocation);
			if (toolFlags != null) {
				flags.addAll(Arrays.asList(toolFlags));
			}
		}
		catch (BuildException x) {
			status.add(new Status(IStatus.WARNING, PLUGIN_ID, x.getMessage(), x));
		}
		if (extraFlags != null) {
			flags.addAll(Arrays.asList(extraFlags));
		}
		// A renamed artifact is written where the target tool's output file option names the artifact
		String artifactOverride = SystemProjectSettings.getBuildArtifactOverride(project);
		IOption outputOption = artifactOverride != null && config.getTargetTool() != null
				&& tool.getId().equals(config.getTargetTool().getId()) ? ProjectCoreUtils.getOutputFileOption(tool) : null;
		if (outputOption != null) {
			try {
				int i = flags.indexOf(outputOption.getCommand() + resolveMacros(outputOption.getStringValue()));
				if (i >= 0) {
					flags.set(i, outputOption.getCommand() + resolveMacros(artifactOverride));
				}
			}
			catch (BuildException x) {
				status.add(new Status(IStatus.WARNING, PLUGIN_ID, x.getMessage(), x));
			}
		}
		// The build macros in the command (e.g. ${CG_TOOL_CL}) are resolved: make would read them as its own variables
		String command = tool.getToolCommand();
		try {
			String resolved = ManagedBuildManager.getBuildMacroProvider().resolveValue(command, "", " ", //$NON-NLS-1$ //$NON-NLS-2$
					IBuildMacroProvider.CONTEXT_FILE, new FileContextData(inputLocation, outputLocation, null, tool));
			if (resolved != null && resolved.trim().length() > 0) {
				command = resolved.trim();
			}
		}
		catch (BuildMacroException x) {
			status.add(new Status(IStatus.WARNING, PLUGIN_ID, x.getMessage(), x));
		}
		IManagedCommandLineGenerator generator = tool.getCommandLineGenerator();
		if (generator == null) {
			return command + " " + String.join(" ", flags) + " " + tool.getOutputFlag() + "$@ " + String.join(" ", inputs); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		String commandLine = generator.generateCommandLineInfo(tool, command, flags.toArray(new String[flags.size()]), tool.getOutputFlag(),
				tool.getOutputPrefix(), "$@", inputs, tool.getCommandLinePattern()).getCommandLine(); //$NON-NLS-1$
		// as are those in the flags that the generator adds (e.g. the flags of a system project build)
		try {
			return ManagedBuildManager.getBuildMacroProvider().resolveValue(commandLine, "", " ", //$NON-NLS-1$ //$NON-NLS-2$
					IBuildMacroProvider.CONTEXT_FILE, new FileContextData(inputLocation, outputLocation, null, tool));
		}
		catch (BuildMacroException x) {
			status.add(new Status(IStatus.WARNING, PLUGIN_ID, x.getMessage(), x));
			return commandLine;
		}
	}

	/** Returns how the makefiles name a source: relative to the build directory when inside the project. */
	private String getMakefilePath(String relativePath, IPath sourceLocation, boolean generatedSource)
	{
		IPath dirLocation = generatedSource ? getTopBuildDir() : project.getLocation();
		if (dirLocation.isPrefixOf(sourceLocation)) {
			IPath srcPath = sourceLocation.removeFirstSegments(dirLocation.segmentCount()).setDevice(null).makeRelative();
			return (generatedSource ? "./" : reachProjectRoot() + "/") + srcPath.toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (generatedSource && !sourceLocation.isAbsolute()) {
			return "./" + relativePath + sourceLocation.lastSegment(); //$NON-NLS-1$
		}
		return sourceLocation.toString();
	}

	/** Returns the path from the build directory up to the project folder, e.g. "..". */
	private String reachProjectRoot()
	{
		StringBuilder root = new StringBuilder(".."); //$NON-NLS-1$
		for (int i = 1; i < buildWorkingDir.segmentCount(); i++) {
			root.append("/.."); //$NON-NLS-1$
		}
		return root.toString();
	}

	/** Escapes the blanks of a file name for make, e.g. "my file.c" gives "my\ file.c". */
	private static String escapeWhitespaces(String path)
	{
		return path.replace(" ", "\\ "); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String echo(String message)
	{
		return "echo '" + message.replace("'", "'\\''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static void appendAnnouncement(StringBuffer buffer, ITool tool)
	{
		String announcement = tool.getAnnouncement();
		if (announcement != null && announcement.length() > 0) {
			buffer.append("\t@" + echo(announcement) + NEWLINE); //$NON-NLS-1$
		}
	}

	private static void appendCommands(StringBuffer buffer, String[] commands)
	{
		if (commands != null) {
			for (String command : commands) {
				buffer.append('\t').append(command).append(NEWLINE);
			}
		}
	}

	/** The further outputs of a rule are made by making its first output. */
	private static void appendSecondaryTargets(StringBuffer buffer, List<String> targets)
	{
		if (targets.size() > 1) {
			List<String> secondary = new ArrayList<String>();
			for (String target : targets.subList(1, targets.size())) {
				secondary.add(escapeWhitespaces(target));
			}
			buffer.append(String.join(" ", secondary) + ": " + escapeWhitespaces(targets.get(0)) + NEWLINE + NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Creates a build folder (and its parents) below the project. */
	private IFolder createFolder(IPath projectRelativePath) throws CoreException
	{
		IFolder folder = project.getFolder(projectRelativePath);
		if (!folder.exists()) {
			if (projectRelativePath.segmentCount() > 1) {
				createFolder(projectRelativePath.removeLastSegments(1));
			}
			folder.refreshLocal(IResource.DEPTH_ZERO, null);
			if (!folder.exists()) {
				folder.create(true, true, null);
				folder.setDerived(true, null);
			}
		}
		return folder;
	}

	/** Writes a makefile when its content changed, or always when forced. */
	private void save(StringBuffer buffer, IFile file, boolean force) throws CoreException
	{
		byte[] bytes = buffer.toString().getBytes(StandardCharsets.UTF_8);
		file.refreshLocal(IResource.DEPTH_ZERO, null);
		if (file.exists()) {
			if (!force) {
				try (InputStream in = file.getContents(true)) {
					if (Arrays.equals(in.readAllBytes(), bytes)) {
						return;
					}
				}
				catch (IOException x) {
					// rewrite below
				}
			}
			file.setContents(new ByteArrayInputStream(bytes), true, false, null);
		}
		else {
			file.create(new ByteArrayInputStream(bytes), true, null);
			file.setDerived(true, null);
		}
	}
}
