package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.build.temp.BuildDescriptionManager;
import com.ti.ccstudio.project.core.internal.build.temp.GnuMakefileGenerator;
import com.ti.ccstudio.project.core.internal.build.temp.ManagedBuildGnuToolInfo;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.IProjectCoreDelegateFactory;
import com.ti.common.project.core.internal.build.IMakefileGenerationParticipant;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.cdt.managedbuilder.buildmodel.IBuildDescription;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

@SuppressWarnings({ "restriction", "deprecation" })
public class CCSMakefileGenerator extends GnuMakefileGenerator 
{
	public static final String LIBS = "LIBS";
	public static final String OBJS = "OBJS";
	public static final String OBJ_SRCS = "OBJ_SRCS";
	public static final String O_SRCS = "O_SRCS";
	public static final String LIB_SRCS = "LIB_SRCS";
	public static final String CMD_SRCS = "CMD_SRCS";
	public static final String CMD_UPPER_SRCS = "CMD_UPPER_SRCS";
	public static final String LD_SRCS = "LD_SRCS";
	public static final String LDS_SRCS = "LDS_SRCS";
	public static final String CFG_SRCS = "CFG_SRCS";
	public static final String TCF_SRCS = "TCF_SRCS";
	public static final String GEN_FILES = "GEN_FILES";
	public static final String GEN_CMDS = "GEN_CMDS";
	public static final String GEN_CMDS__FLAG = "GEN_CMDS__FLAG";
	public static final String GEN_OPTS = "GEN_OPTS";
	public static final String GEN_OPTS__FLAG = "GEN_OPTS__FLAG";
	public static final String GEN_MISC_FILES = "GEN_MISC_FILES";
	public static final String GEN_MISC_DIRS = "GEN_MISC_DIRS";
	// The question marks are literal characters of the variable name.
	public static final String SQQ_SRCS__QUOTED = "S??_SRCS__QUOTED";
	public static final String SQQ_OBJS__QUOTED = "S??_OBJS__QUOTED";
	public static final String ORDERED_OBJS = "ORDERED_OBJS";
	public static final String EXE_OUTPUTS = "EXE_OUTPUTS";
	public static final String EXE_OUTPUTS__QUOTED = "EXE_OUTPUTS__QUOTED";
	public static final String LIB_OUTPUTS = "LIB_OUTPUTS";
	public static final String BIN_OUTPUTS = "BIN_OUTPUTS";
	// Matches a whole "$(C_SRCS)" reference or a bare name ending in _SRCS.
	public static final String RGX__SRCS = "(\\$\\(.*_SRCS\\))|(.*_SRCS)";

	/** Name of options file used for program compilation mode */
	public static final IPath OPTFILE_SRCS = Path.fromOSString("ccsSrcs.opt");
	/** Name of the objects options file */
	public static final IPath OPTFILE_OBJS = Path.fromOSString("ccsObjs.opt");
	/** Name of the compiler options file */
	public static final IPath OPTFILE_COMPILER = Path.fromOSString("ccsCompiler.opt");
	/** Name of the linker options file */
	public static final IPath OPTFILE_LINKER = Path.fromOSString("ccsLinker.opt");
	/** Name of the archiver options file */
	public static final IPath OPTFILE_ARCHIVER = Path.fromOSString("ccsArchiver.opt");

	public static final String MESSAGE_START_FILE = GnuMakefileGenerator.MESSAGE_START_FILE;
	public static final String MESSAGE_START_FILES = GnuMakefileGenerator.MESSAGE_START_FILES;

	public static final String TGT__SYSTEM_PREBUILD = "system-pre-build";
	public static final String TGT__SYSTEM_POSTBUILD = "system-post-build";

	/**
	 * The internal state of the makefile generator during makefile generation. Remains <code>null</code> when makefiles
	 * are not being generated.
	 */
	public static MakefileGeneratorState state;

	/** The encapsulated project target for which this makefile generator instance generates makefiles. */
	private IProject project;
	/** The encapsulated configuration target for which this makefile generator instance generates makefiles. */
	private IConfiguration configuration;

	private List<String> linkedObjects;
	private List<String> linkedLibraries;
	private List<String> generatedCMDFiles;
	private List<String> generatedSQQOBJFiles;
	private Map<Object, IResource> generatedOutputsToSource;

	/** Generator state type. */
	public class MakefileGeneratorState
	{
		public final IProject project;
		public final IConfiguration configuration;

		private IResource currentResource;
		private IPath currentResourceLocation;
		private boolean isCurrentResourceGenerated;

		/** A list of the commands input as relative workspace paths (order matters). */
		private final List<String> inputFileNames = new LinkedList<String>();

		/** The workspace path of the first source input file specified for the current build step. */
		private String firstInputFileName;

		/** The absolute filesystem paths of output files other than the [primary] output of a build step */
		private final Set<IPath> secondaryOutputFilePaths = new LinkedHashSet<IPath>();

		/** The absolute filesystem paths of resources referenced by the project (e.g. linked) */
		private final Set<IPath> referencedFilePaths = new LinkedHashSet<IPath>();

		private MakefileGeneratorState(IProject project, IConfiguration configuration)
		{
			this.project = project;
			this.configuration = configuration;
		}

		public IResource getCurrentResource()
		{
			return currentResource;
		}

		public IPath getCurrentResourceLocation()
		{
			return currentResourceLocation;
		}

		public boolean isCurrentResourceGenerated()
		{
			return isCurrentResourceGenerated;
		}

		/**
		 * Returns the names of the command inputs. The regular list ordering is modified so that the 'first
		 * input' is first.
		 */
		public Set<String> getInputFileNames()
		{
			// The set drops duplicates and moves the first input to the front. For example, [a.c,
			// b.c, a.c] with b.c as the first input gives {b.c, a.c}.
			Set<String> inputFileNames = new LinkedHashSet<String>();
			String firstInputFileName = getFirstInputFileName();
			if (firstInputFileName != null) {
				inputFileNames.add(firstInputFileName);
			}
			inputFileNames.addAll(this.inputFileNames);
			return inputFileNames;
		}

		/**
		 * Returns the workspace path of the first input file for a build step: the input file whose source
		 * macro reference comes first among the command inputs of the base compiler tool, or otherwise the
		 * first input file recorded.
		 */
		public String getFirstInputFileName()
		{
			// Computed lazily and then cached. Inputs added after the first call do not change the
			// cached answer.
			if (firstInputFileName == null && !inputFileNames.isEmpty()) {
				ToolInfoHolder h = (ToolInfoHolder) toolInfos.getValue();
				ITool[] buildTools = h.buildTools;
				ManagedBuildGnuToolInfo[] gnuToolInfos = h.gnuToolInfos;

				// Find the base compiler tool
				ManagedBuildGnuToolInfo toolInfo = null;
				// The search is by root superclass id, so derived compiler tools also count. With
				// no such tool, the fallback further down picks the first recorded input.
				for (int i = 0; i < buildTools.length; i++) {
					ITool buildTool = buildTools[i];
					ITool superClass = CTIProjectCoreUtils.getRootSuperClass(buildTool);
					if (superClass.getId().equals("com.ti.ccstudio.buildDefinitions.baseCompilerTool")) {
						toolInfo = gnuToolInfos[i];
						break;
					}
				}

				// Use the tool's first file macro reference to select the 'first input file'
				if (toolInfo != null) {
					Vector commandInputs = toolInfo.getCommandInputs();
					// Command inputs are walked in the tool's order, and the first one matching an
					// input's source macro decides. For example, if the tool lists the .c source
					// macro first, then for inputs [a.asm, b.c] the first input is b.c.
					for (Object inputMacroObject : commandInputs) {
						String inputMacro = (String)inputMacroObject;
						for (String inputFileName : inputFileNames) {
							IPath inputFilePath = new Path(inputFileName);
							String fileMacro = "$(" + getSourceMacroName(inputFilePath.getFileExtension()).toString() + ')';
							if (fileMacro.equals(inputMacro)) {
								firstInputFileName = inputFileName;
								break;
							}
						}
						if (firstInputFileName != null) {
							break;
						}
					}
				}

				// We couldn't find the first input file? -- default to the first input file.
				if (firstInputFileName == null) {
					firstInputFileName = inputFileNames.get(0);
				}
			}

			return firstInputFileName;
		}

		public void setSecondaryOutputFilePaths(Set<IPath> secondaryOutputFilePaths)
		{
			this.secondaryOutputFilePaths.clear();
			this.secondaryOutputFilePaths.addAll(secondaryOutputFilePaths);
		}

		public void setReferencedFilePaths(Set<IPath> referencedFilePaths)
		{
			this.referencedFilePaths.clear();
			this.referencedFilePaths.addAll(referencedFilePaths);
		}
	}

	/**
	 * Handles the content of a configuration options file.
	 *
	 * @see #OPTFILE_SRCS
	 * @see #OPTFILE_OBJS
	 * @see #OPTFILE_COMPILER
	 * @see #OPTFILE_LINKER
	 * @see #OPTFILE_ARCHIVER
	 */
	private class OptFileWriter
	{
		private final File optFile;
		private final StringBuilder sb = new StringBuilder();

		/**
		 * Constructor.
		 * @param optFile the file to produce
		 */
		public OptFileWriter(File optFile)
		{
			this.optFile = optFile;
		}

		/**
		 * Buffer the given data.
		 * @param s Data
		 */
		public void buffer(String s)
		{
			sb.append(s);
		}

		/**
		 * Create the output file, and write all buffered content to it. Nothing is
		 * written when there is no buffered content.
		 */
		public void flushAndClose()
		{
			// An empty buffer writes nothing, so a file left by an earlier run stays as it was.
			if (sb.length() == 0) {
				return;
			}

			PrintWriter w = null;
			try {
				// Opening truncates an existing file. A failure to open is logged, not thrown, and
				// leaves no file written.
				w = new PrintWriter(optFile);
				w.print(sb.toString());
			}
			catch (FileNotFoundException x) {
				ProjectCorePlugin.log(x);
			}
			finally {
				if (w != null) {
					w.close();
				}
			}
		}
	}

	@Override
	public void initialize(int buildKind, IConfiguration configuration, IBuilder builder, IProgressMonitor monitor)
	{
		super.initialize(buildKind, configuration, builder, monitor);
		doInitialize(configuration.getOwner().getProject(), configuration);
	}

	@Override
	public void initialize(IProject project, IManagedBuildInfo buildInfo, IProgressMonitor monitor)
	{
		super.initialize(project, buildInfo, monitor);
		// This path always targets the default configuration of the build info.
		doInitialize(project, buildInfo.getDefaultConfiguration());
	}

	private void doInitialize(IProject project, IConfiguration configuration)
	{
		this.project = project;
		this.configuration = configuration;
		// The collected lists are replaced on every initialize, so entries from another
		// configuration do not carry over.
		this.linkedObjects = new LinkedList<String>();
		this.linkedLibraries = new LinkedList<String>();
		this.generatedCMDFiles = new LinkedList<String>();
		this.generatedSQQOBJFiles = new LinkedList<String>();
		this.generatedOutputsToSource = new HashMap<Object, IResource>();

		// Align the compiler tool input types with the compilation mode.
		ITool compilerTool = ProjectCoreUtils.getTICompilerTool(this.configuration.getToolChain());
		if (compilerTool != null) {
			boolean isInProgramCompilationMode = ProjectCoreUtils.isInProgramCompilationMode(this.configuration);
			for (IInputType inputType : compilerTool.getInputTypes()) {
				String buildVariable = inputType.getBuildVariable();
				// Only input types without a build variable are switched to follow the compilation
				// mode. The change is made on the tool's input type itself.
				if ((buildVariable == null || buildVariable.length() <= 0)
						&& inputType.getMultipleOfType() != isInProgramCompilationMode)
				{
					inputType.setMultipleOfType(isInProgramCompilationMode);
				}
			}
		}
	}

	public IPath getBuildDirectory()
	{
		return super.getTopBuildDir();
	}

	@Override
	public MultiStatus generateMakefiles(IResourceDelta delta) throws CoreException
	{
		// Create the build description for the current configuration and delete
		// generated resources that would otherwise trigger a rebuild.
		try {
			// The low bit is added only when a resource delta is given. A full regeneration below
			// passes 2 without it.
			int flags = 6;
			if (delta != null) {
				flags |= 1;
			}
			IBuildDescription des = BuildDescriptionManager.createBuildDescription(configuration, delta, flags);
			BuildDescriptionManager.cleanGeneratedRebuildResources(des);
			ACommandLineGenerator.resetMaxCommandLengthProperty(project);
		}
		catch (Exception x) {
			ProjectCorePlugin.log(x);
		}

		// The static state is created for the length of one generation and cleared in the finally
		// block. Several methods below dereference it, so they must run only inside
		// generateMakefiles or regenerateMakefiles. A second generation running at the same time
		// would replace it.
		state = new MakefileGeneratorState(project, configuration);
		try {
			MultiStatus status = new MultiStatus("com.ti.ccstudio.project.core", IStatus.OK, null, null);
			status.merge(ProjectValidator.validate(configuration));
			status.merge(super.generateMakefiles(delta));

			// Take the message from the first child with the overall severity
			IStatus worstProblem = status;
			// The reported message comes from the first child whose severity equals the overall
			// severity. For example, children WARNING, ERROR, ERROR take the message of the second
			// child. With no matching child, the message is the status's own null message.
			for (IStatus child : status.getChildren()) {
				if (child.getSeverity() == status.getSeverity()) {
					worstProblem = child;
					break;
				}
			}

			return new MultiStatus("com.ti.ccstudio.project.core", status.getSeverity(), status.getChildren(), worstProblem.getMessage(), worstProblem.getException());
		}
		finally {
			state = null;
		}
	}

	@Override
	public MultiStatus regenerateMakefiles() throws CoreException
	{
		// Create the build description for the current configuration and delete
		// generated resources that would otherwise trigger a rebuild.
		try {
			int flags = 2;
			IBuildDescription des = BuildDescriptionManager.createBuildDescription(configuration, null, flags);
			BuildDescriptionManager.cleanGeneratedRebuildResources(des);
			ACommandLineGenerator.resetMaxCommandLengthProperty(project);
		}
		catch (Exception x) {
			ProjectCorePlugin.log(x);
		}
		return this.regenerateMakefiles(true);
	}

	public MultiStatus regenerateMakefiles(boolean performValidation) throws CoreException
	{
		state = new MakefileGeneratorState(project, configuration);
		try {
			MultiStatus status = new MultiStatus("com.ti.ccstudio.project.core", IStatus.OK, null, null);
			if (performValidation) {
				status.merge(ProjectValidator.validate(configuration));
			}

			status.merge(super.regenerateMakefiles());

			// Take the message from the first child with the overall severity
			IStatus worstProblem = status;
			for (IStatus child : status.getChildren()) {
				if (child.getSeverity() == status.getSeverity()) {
					worstProblem = child;
					break;
				}
			}

			return new MultiStatus("com.ti.ccstudio.project.core", status.getSeverity(),
					status.getChildren(), worstProblem.getMessage(), worstProblem.getException());
		}
		finally {
			state = null;
		}
	}

	@Override
	protected boolean isReferencedFile(IPath filePath) {
		// Depends on the state, so it is valid only during generation.
		return state.referencedFilePaths.contains(filePath);
	}

	/**
	 * {@inheritDoc}
	 * Override. Adds the prebuild targets of the makefile generation participants.
	 */
	@Override
	protected Set<String> getAdditionalPrebuildTargets()
	{
		Set<String> additionalPrebuildTargets = new LinkedHashSet<String>();
		for (IProjectCoreDelegateFactory delegate : CommonProjectCorePlugin.getDefault().getDelegateFactories()) {
			IMakefileGenerationParticipant participant = delegate.getMakefileGenerationParticipant();
			if (participant != null) {
				String[] targets = participant.getAdditionalPrebuildTargets(configuration);
				if (targets != null) {
					additionalPrebuildTargets.addAll(Arrays.asList(targets));
				}
			}
		}
		// Returns null rather than an empty set when no participant adds targets.
		return !additionalPrebuildTargets.isEmpty() ? additionalPrebuildTargets : null;
	}

	/**
	 * {@inheritDoc}
	 * Override. In program compilation mode, also writes the list of sources to
	 * the sources options file.
	 */
	@Override
	protected void populateTopMakefile(boolean rebuild) throws CoreException {
		// If this project type uses program compilation mode, emit the list of sources
		if (ProjectCoreUtils.isInProgramCompilationMode(configuration)) {
			// The build directory may not exist yet. The sources file is written before the
			// superclass populates the makefile.
			File srcsOptfileDir = getTopBuildDir().toFile();
			if (!srcsOptfileDir.exists()) {
				srcsOptfileDir.mkdirs(); // Manually create the build dir, so we can write out srcs list
			}
			OptFileWriter srcsOptfileWriter = null;
			try {
				srcsOptfileWriter = new OptFileWriter(new File(srcsOptfileDir, OPTFILE_SRCS.toString()));
				for (String filename : state.getInputFileNames()) {
					// Each name is quoted and followed by a space, including the last.
					srcsOptfileWriter.buffer(CTIProjectCoreUtils.quote(filename) + " ");
				}
			}
			finally {
				if (srcsOptfileWriter != null) {
					srcsOptfileWriter.flushAndClose();
				}
			}
		}

		super.populateTopMakefile(rebuild);
	}

	@Override
	protected StringBuffer addTopHeader() {
		StringBuffer buf = super.addTopHeader();

		// Set the shell to CMD.exe on Windows
		if ("win32".equals(Platform.getOS())) { //$NON-NLS-1$
			// Makes make run its recipes through cmd.exe on Windows.
			buf.append("SHELL = cmd.exe"+ super.NEWLINE);//$NON-NLS-1$
			buf.append(super.NEWLINE);
		}

		// Append the codegen tool root variable
		ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(this.configuration);
		ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(this.configuration);

		Version codegenToolVersion = ProjectCoreUtils.getCodegenVersion(this.configuration, true, true);
		CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, codegenToolVersion);
		if (tool != null) {
			buf.append("CG_TOOL_ROOT := "+ tool.getLocation() + super.NEWLINE); //$NON-NLS-1$
			buf.append(super.NEWLINE);
		}

		// get the list of generated compiler options files (e.g. those generated by SysConfig)
		Set<IPath> generatedCompilerOptsFilePaths = new LinkedHashSet<IPath>();
		Set<IPath> generatedLinkerCmdFilePaths = new LinkedHashSet<IPath>();

		// collect the files generated by SysConfig for each SysConfig script of the project
		ITool sysconfigTool = CTIProjectCoreUtils.getSysConfigTool(this.configuration.getToolChain());
		if (sysconfigTool != null) {
			SysConfigOutputNameProvider nameProvider = (SysConfigOutputNameProvider)sysconfigTool.getPrimaryOutputType().getNameProvider();

			for (IFile syscfgFile : ProjectCoreUtils.findAllFilesOfContentType("com.ti.common.core.sysConfigScript", project))
			{
				generatedCompilerOptsFilePaths.addAll(nameProvider.getCompilerOptionsFiles(sysconfigTool, new IPath[] { syscfgFile.getLocation() }));
				generatedLinkerCmdFilePaths.addAll(nameProvider.getLinkerCommandFiles(sysconfigTool, new IPath[] { syscfgFile.getLocation() }));
			}
		}

		// get the list of generated files emitted by any IProjectCoreDelegateFactory that
		// is providing a makefile generation participant
		for (IProjectCoreDelegateFactory delegate : CommonProjectCorePlugin.getDefault().getDelegateFactories())
		{
			IMakefileGenerationParticipant participant = delegate.getMakefileGenerationParticipant();
			if (participant != null) {
				IPath compilerOptsFilePath = participant.getGeneratedCompilerOptionsFilePath(this.configuration);
				if (compilerOptsFilePath != null) {
					generatedCompilerOptsFilePaths.add(compilerOptsFilePath);
				}
				IPath linkerCmdFilePath = participant.getGeneratedLinkerCommandFilePath(this.configuration);
				if (linkerCmdFilePath != null) {
					generatedLinkerCmdFilePaths.add(linkerCmdFilePath);
				}
			}
		}

		StringBuilder compilerOptsFileFlags = new StringBuilder();
		for (IPath compilerOptsFilePath : generatedCompilerOptsFilePaths) {
			// When the compiler has no command file option, no flags are produced, but the
			// GEN_OPTS__FLAG line is still written, empty.
			IOption compilerOptsFileOption = ProjectCoreUtils.getCmdFileOption(CTIProjectCoreUtils.getCompilerTool(this.configuration.getToolChain()));
			if (compilerOptsFileOption != null) {
				compilerOptsFileFlags.append(compilerOptsFileOption.getCommand() + CTIProjectCoreUtils.quote(compilerOptsFilePath.toString()) + " ");
			}
		}

		StringBuilder linkerCmdFileFlags = new StringBuilder();
		for (IPath linkerCmdFilePath : generatedLinkerCmdFilePaths) {
			// Executables get the linker's command file option before each path. Static libraries
			// get the quoted path alone. Other project types get nothing. The same strings later
			// go into the objects options file.
			if (ProjectCoreUtils.isExecutableProject(project)) {
				IOption linkerCmdFileOption = ProjectCoreUtils.getLinkerCommandFileOption(configuration);
				if (linkerCmdFileOption != null) {
					String linkerCmdFileFlag = linkerCmdFileOption.getCommand() + CTIProjectCoreUtils.quote(linkerCmdFilePath.toString());
					linkerCmdFileFlags.append(linkerCmdFileFlag + " ");
					generatedCMDFiles.add(linkerCmdFileFlag);
				}
			}
			else if (ProjectCoreUtils.isStaticLibraryProject(project)) {
				String linkerCmdFileFlag = CTIProjectCoreUtils.quote(linkerCmdFilePath.toString());
				linkerCmdFileFlags.append(linkerCmdFileFlag + " ");
				generatedCMDFiles.add(linkerCmdFileFlag);
			}
		}
		buf.append("GEN_OPTS__FLAG := "); //$NON-NLS-1$
		buf.append(compilerOptsFileFlags.toString());
		buf.append(super.NEWLINE);
		buf.append("GEN_CMDS__FLAG := "); //$NON-NLS-1$
		buf.append(linkerCmdFileFlags.toString());
		buf.append(super.NEWLINE + super.NEWLINE);

		// Canonicalize the configured link order
		List<String> linkOrder = CTIProjectCoreUtils.getLinkOrder(this.configuration);
		List<String> canonicalizedLinkOrder = new LinkedList<String>();
		for (String linkOrderItem : linkOrder) {
			// A reference to GEN_CMDS_QUOTED is treated as GEN_CMDS__FLAG, both here and for each
			// object to link below, so the two can match.
			if (ref("GEN_CMDS_QUOTED").equals(CTIProjectCoreUtils.unquote(linkOrderItem))) {
				linkOrderItem = ref(GEN_CMDS__FLAG);
			}
			canonicalizedLinkOrder.add(canonicalizeLinkOrderItem(linkOrderItem, true));
		}

		// for Energia projects, order the objects of asm sources first, then
		// those of C sources, and finally all others in alphabetical order
		try {
			if (project.hasNature("com.ti.ccstudio.energia.sketchNature")) {
				// Sorting compares the unquoted names with any leading "./" removed. Those names
				// are then looked up as paths among the outputs recorded by addRuleForSource.
				Collections.sort(linkedObjects, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						o1 = CTIProjectCoreUtils.unquote(o1);
						o2 = CTIProjectCoreUtils.unquote(o2);
						if (o1.startsWith("./")) o1 = o1.substring(2);
						if (o2.startsWith("./")) o2 = o2.substring(2);
						IResource r1 = generatedOutputsToSource.get(Path.fromOSString(o1));
						IResource r2 = generatedOutputsToSource.get(Path.fromOSString(o2));

						// check the source file extension names
						if (r1 != null && r2 != null) {
							String name1 = r1.getName();
							String name2 = r2.getName();
							String ext1 = r1.getFileExtension();
							String ext2 = r2.getFileExtension();

							// compare source files according to extension
							if (ext1 != null ? !ext1.equals(ext2) : ext1 != ext2) {
								// Assembly sources come before C sources, and both come before
								// everything else.
								if (CommonCorePlugin.isFileOfContentType(name1, "org.eclipse.cdt.core.asmSource")) return -1;
								else if (CommonCorePlugin.isFileOfContentType(name2, "org.eclipse.cdt.core.asmSource")) return 1;
								else if (CommonCorePlugin.isFileOfContentType(name1, "org.eclipse.cdt.core.cSource")) return -1;
								else if (CommonCorePlugin.isFileOfContentType(name2, "org.eclipse.cdt.core.cSource")) return 1;
							}
						}

						// if all else fails, compare filenames
						return o1.compareToIgnoreCase(o2);
					}
				});
			}
		} catch (CoreException x) {
			// ignore
		}

		// Collect everything to link: objects, libraries and secondary outputs
		LinkedList<String> objectsToLink = new LinkedList<String>();
		objectsToLink.addAll(linkedObjects);
		objectsToLink.addAll(linkedLibraries);
		for (IPath secondaryOutputFilePath : state.secondaryOutputFilePaths) {
			objectsToLink.add(CTIProjectCoreUtils.quote(secondaryOutputFilePath.toString()));
		}

		List<String> libList = new LinkedList<String>();
		String[] libs = getLibs(configuration, configuration.getArtifactExtension());
		if (libs != null) {
			libList.addAll(Arrays.asList(libs));
			if (toolChain == ICommonTypes.ToolChain.GNU
					&& libs.length > 0
					&& Boolean.TRUE.equals(CTIProjectCoreUtils.getOptionByTag(CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain()), "GROUP_LIBS").getValue()))
			{
				// The GNU group markers wrap only the option libraries, at the very start and end
				// of libList.
				libList.add(0, "-Wl,--start-group");
				libList.add("-Wl,--end-group");
			}
		}

		// The generated command files reference is appended only for executable outputs, and only
		// when the libraries do not already carry it, so it appears once.
		if (CTIProjectCoreUtils.getOutputType(configuration).isSubTypeOf(OutputType.EXECUTABLE) && !libList.contains(ref(GEN_CMDS__FLAG))) {
			objectsToLink.add(ref(GEN_CMDS__FLAG));
		}
		objectsToLink.addAll(libList);

		Map<Integer,List<String>> orderedObjects = new LinkedHashMap<Integer,List<String>>();
		for (String objectToLink : objectsToLink)
		{
			// Keep this mapping in step with the one applied to the link order above.
			if (ref("GEN_CMDS_QUOTED").equals(CTIProjectCoreUtils.unquote(objectToLink))) {
				objectToLink = ref(GEN_CMDS__FLAG);
			}

			boolean isGenCmdsVariable = ref(GEN_CMDS__FLAG).equals(CTIProjectCoreUtils.unquote(objectToLink));
			if (isGenCmdsVariable) {
				objectToLink = CTIProjectCoreUtils.unquote(objectToLink);
			}

			// Build the order; items not in the link order go after it
			int order = canonicalizedLinkOrder.indexOf(canonicalizeLinkOrderItem(objectToLink, false));
			// Both branches give the same key: anything the link order does not mention sorts
			// after every listed item, at linkOrder.size(). For example, with three link order
			// entries every unlisted object gets key 3. Within one key, items keep the order they
			// were collected: objects, libraries, secondary outputs, then the generated command
			// files reference, then libraries from the options.
			if (order == -1) {
				if (isGenCmdsVariable) {
					order = linkOrder.size();
				}
				else {
					order = linkOrder.size();
				}
			}

			List<String> orderObjs = orderedObjects.get(order);
			if (orderObjs == null) {
				orderedObjects.put(order, orderObjs = new LinkedList<String>());
			}
			orderObjs.add(objectToLink);
		}
		List<Integer> sortedKeys = new LinkedList<Integer>(orderedObjects.keySet());
		Collections.sort(sortedKeys);

		OptFileWriter objsOptfileWriter = null;
		try {
			objsOptfileWriter = new OptFileWriter(getTopBuildDir().append(OPTFILE_OBJS).toFile());

			// Every entry ends in a line continuation. The newline appended after the loop ends
			// the variable.
			buf.append("ORDERED_OBJS += \\\n"); //$NON-NLS-1$
			for (Integer key : sortedKeys) {
				List<String> orderObjs = orderedObjects.get(key);
				List<String> orderObjs_resolved = new LinkedList<String>();
				for (String obj : orderObjs) {
					buf.append(obj + " " + "\\\n"); //$NON-NLS-1$ //$NON-NLS-2$

					// The options file gets the files behind the variable references
					if (ref("GEN_CMDS__FLAG").equals(CTIProjectCoreUtils.unquote(obj))) {
						for (String generatedCMDFile : generatedCMDFiles) {
							orderObjs_resolved.add(generatedCMDFile);
						}
					}
					else if (ref("S??_OBJS__QUOTED").equals(CTIProjectCoreUtils.unquote(obj))) {
						for (String generatedSQQOBJFile : generatedSQQOBJFiles) {
							orderObjs_resolved.add(generatedSQQOBJFile);
						}
					}
					else {
						orderObjs_resolved.add(obj);
					}
				}
				// for TICLANG the "-Wl," linker option prefix is removed
				if (toolChain == ICommonTypes.ToolChain.TICLANG) {
					for (String obj_resolved : orderObjs_resolved) {
						// Every "-Wl," in the entry is removed, not only a leading one.
						objsOptfileWriter.buffer(obj_resolved.replace("-Wl,", "") + '\n');
					}
				}
				else {
					for (String obj_resolved : orderObjs_resolved) {
						objsOptfileWriter.buffer(obj_resolved + '\n');
					}
				}
			}
		} finally {
			if (objsOptfileWriter != null) {
				objsOptfileWriter.flushAndClose();
			}
		}
		buf.append(super.NEWLINE);

		if (ProjectCoreUtils.isSystemProject(project)) {
			SystemProjectSettings projectSettings = SystemProjectSettings.loadSystemProjectSettings(project);

			if (!projectSettings.getPreBuildSteps().isEmpty()) {
				buf.append(TGT__SYSTEM_PREBUILD + ":" + super.NEWLINE);
				for (String step : projectSettings.getPreBuildSteps()) {
					// The leading '-' makes make ignore a failing step. '@' hides the echo command
					// itself.
					buf.append("\t-" + CTIProjectCoreUtils.expandMacros(step, configuration) + super.NEWLINE);
				}
				buf.append("\t-@" + ECHO_BLANK_LINE + super.NEWLINE);
			}

			if (!projectSettings.getPostBuildSteps().isEmpty()) {
				buf.append(TGT__SYSTEM_POSTBUILD + ":" + super.NEWLINE);
				for (String step : projectSettings.getPostBuildSteps()) {
					buf.append("\t-" + CTIProjectCoreUtils.expandMacros(step, configuration) + super.NEWLINE);
				}
				buf.append("\t-@" + ECHO_BLANK_LINE + super.NEWLINE);
			}
		}

		return buf;
	}

	@Override
	protected StringBuffer addFragmentMakefileHeader() {
		StringBuffer buf = super.addFragmentMakefileHeader();

		// Set the shell to CMD.exe on Windows
		if ("win32".equals(Platform.getOS())) { //$NON-NLS-1$
			buf.append("SHELL = cmd.exe"+ super.NEWLINE);//$NON-NLS-1$
			buf.append(super.NEWLINE);
		}

		return buf;
	}

	/* Ordering files */

	private String canonicalizeLinkOrderItem(String linkOrderItem, boolean resolvePaths)
	{
		// Peel off known library switches
		for (String flag : new String[] { "-l", "--library", "-T", "-Wl,-T" }) { //$NON-NLS-1$ //$NON-NLS-2$
			if (linkOrderItem.startsWith(flag)) {
				return CTIProjectCoreUtils.quote(linkOrderItem.substring(flag.length()));
			}
		}

		// The generated command files variable is kept unquoted
		if (ref("GEN_CMDS__FLAG").equals(CTIProjectCoreUtils.unquote(linkOrderItem))) {
			return CTIProjectCoreUtils.unquote(linkOrderItem);
		}

		if (resolvePaths) {
			IPath itemPath = Path.fromOSString(linkOrderItem);
			// Absolute paths are only quoted.
			if (!itemPath.isAbsolute()) {
				String ext = itemPath.getFileExtension();
				boolean isCompiledFile = false;
				// Map a compiled source to its object file in the build directory
				ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(configuration);
				for (ITool compilerTool : CTIProjectCoreUtils.getCompilerTools(configuration.getToolChain())) {
					// A relative source that a compiler builds maps to its object in the build
					// directory. For example, src/main.c becomes ./src/main.obj when the tool's
					// output extension is obj.
					if (compilerTool.buildsFileType(ext)) {
						itemPath = itemPath.removeFileExtension().addFileExtension(CompilerOutputNameProvider.getOutputExtension(compilerTool, toolChain));
						linkOrderItem = "./" + itemPath.toString();
						isCompiledFile = true;
						break;
					}
				}
				if (!isCompiledFile) {
					// Linked files use their canonical location, others a path relative to the build directory
					IFile objFile = project.getFile(itemPath);
					// A linked file is compared by canonical location, so differently written
					// paths to one file match. If canonicalization fails, the raw location is
					// used.
					if (objFile.isLinked()) {
						IPath objFilePath = objFile.getLocation();
						try {
							objFilePath = Path.fromOSString(objFilePath.toFile().getCanonicalPath());
						}
						catch (IOException x) {
							// keep the location as it is
						}
						linkOrderItem = objFilePath.toString();
					}
					else {
						linkOrderItem = "../" + itemPath.toString();
					}

				}
			}
			return CTIProjectCoreUtils.quote(linkOrderItem);
		}

		return linkOrderItem;
	}

	/**
	 * Does not append a build sub-directory for resources that lie inside a folder
	 * whose name starts with a dot and contains no other dot.
	 */
	@Override
	protected void appendBuildSubdirectory(IResource resource)
	{
		IContainer parent = resource.getParent();
		while (parent != null && parent.getType() != IResource.PROJECT) {
			// Matches a folder name of a dot followed by no further dot, such as ".settings" or
			// "." itself, but not ".a.b". Only ancestors below the project are checked.
			if (parent.getName().matches("\\.[^\\.]*")) { //$NON-NLS-1$
				return; // Do not append build sub-directory
			}
			parent = parent.getParent();
		}

		super.appendBuildSubdirectory(resource);
	}

	/**
	 * {@inheritDoc}
	 * <p>Override. Just like the super implementation, but also:
	 * <ul>
	 * <li>records the current resource in the generator state,</li>
	 * <li>adds object outputs of a custom build step to OBJS,</li>
	 * <li>adds generated files that no tool builds to GEN_MISC_FILES or GEN_MISC_DIRS.</li>
	 * </ul>
	 */
	@Override
	protected void addFragmentMakefileEntriesForSource(LinkedHashMap buildVarToRuleStringMap, StringBuffer ruleBuffer, IFolder folder, String relativePath,
			IResource resource, IPath sourceLocation, IResourceInfo rcInfo, String varName, boolean generatedSource
	)
	{
		// Setup state
		IResource prev_currentResource = state.currentResource;
		IPath prev_currentResourceLocation = state.currentResourceLocation;
		boolean prev_isCurrentResourceGenerated = state.isCurrentResourceGenerated;
		state.currentResource = resource;
		state.currentResourceLocation = sourceLocation;
		state.isCurrentResourceGenerated = generatedSource;
		try {
			if (rcInfo instanceof IFileInfo) {
				IFileInfo fi = (IFileInfo)rcInfo;
				// Find the custom build step tool among the tools to invoke
				if (fi.getRcbsApplicability() == IResourceConfiguration.KIND_APPLY_RCBS_TOOL_AS_OVERRIDE) {
					ITool rcbsTool = null;
					for (ITool tool : fi.getToolsToInvoke()) {
						if (tool.getCustomBuildStep()) {
							rcbsTool = tool;
							break;
						}
					}
					// Only the first output type of the custom build step is used
					if (rcbsTool != null && rcbsTool.getOutputTypes().length != 0) {
						IOutputType outputType = rcbsTool.getOutputTypes()[0];
						String[] outputNames = outputType.getOutputNames();
						if (outputNames != null) {
							for (String outputName : outputNames) {
								outputName = CTIProjectCoreUtils.expandMacros(outputName, sourceLocation, null, rcbsTool);
								if (CommonCorePlugin.isFileOfContentType(outputName,
										"org.eclipse.cdt.managedbuilder.core.compiledObjectFile"))
								{
									this.addMacroAdditionFile(buildVarToRuleStringMap, OBJS, outputName);
								}
							}
						}
					}
				}
			}

			// Generated files that no tool of the configuration builds
			if (generatedSource && !configuration.buildsFileType(sourceLocation.getFileExtension())) {
				String macroName = GEN_MISC_FILES;
				if (sourceLocation.hasTrailingSeparator()) {
					macroName = GEN_MISC_DIRS;
					sourceLocation = sourceLocation.removeTrailingSeparator();
				}
				this.addMacroAdditionFile(buildVarToRuleStringMap, macroName, relativePath, sourceLocation, generatedSource);
			}
			else {
				super.addFragmentMakefileEntriesForSource(buildVarToRuleStringMap, ruleBuffer, folder, relativePath,
						resource, sourceLocation, rcInfo, varName, generatedSource);
			}
		}
		finally {
			// Restore the previous state
			state.currentResource = prev_currentResource;
			state.currentResourceLocation = prev_currentResourceLocation;
			state.isCurrentResourceGenerated = prev_isCurrentResourceGenerated;
		}
	}

	@Override
	protected void addMacroAdditionFile(HashMap map, String macroName, String fileName)
	{
		// Sort the file into the generated command/option files, linked objects,
		// libraries and linker scripts, or the quoted source variables.
		IPath filePath = new Path(fileName);
		String srcsMacroName = null;
		if (filePath.getFileExtension() != null) {
			srcsMacroName = getSourceMacroName(filePath.getFileExtension()).toString();
		}
		if (macroName.equals(GEN_FILES)) {
			if (CommonCorePlugin.isFileOfContentType(fileName, "com.ti.common.core.linkerCommandFile")) {
				addMacroAdditionFile(map, GEN_CMDS, fileName);
			}
			else if (CommonCorePlugin.isFileOfContentType(fileName, "com.ti.common.core.commandOptionFile")) {
				addMacroAdditionFile(map, GEN_OPTS, fileName);
			}
			else {
				if (srcsMacroName != null) {
					addMacroAdditionFile(map, srcsMacroName, fileName);
				}
				// The test is for the literal suffix ".s??". The last three characters are swapped
				// for obj, so x.s?? records x.obj.
				if (fileName.endsWith(".s??")) {
					// Also record the corresponding .obj file
					String sObjFilename = fileName.substring(0, fileName.length()-3) + "obj";
					// The variable header is created on its first use only.
					if (!map.containsKey("S??_OBJS__QUOTED")) {
						// First entry in list, create variable
						map.put("S??_OBJS__QUOTED", "S??_OBJS__QUOTED += \\\n");
					}
					addMacroAdditionFile(map, "S??_OBJS__QUOTED", sObjFilename);
					generatedSQQOBJFiles.add(CTIProjectCoreUtils.quote(sObjFilename));
				}
			}
		}
		else if (macroName.equals(OBJS) || macroName.equals(OBJ_SRCS) || macroName.equals(O_SRCS)) {
			linkedObjects.add(CTIProjectCoreUtils.quote(fileName));
		}
		else if (macroName.equals(LIB_SRCS)) {
			linkedLibraries.add(CTIProjectCoreUtils.quote(fileName));
		}
		else if (macroName.equals(CMD_SRCS) || macroName.equals(CMD_UPPER_SRCS) || macroName.equals(LD_SRCS) || macroName.equals(LDS_SRCS))
		{
			ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(configuration);
			if (toolChain == ICommonTypes.ToolChain.TI || toolChain == ICommonTypes.ToolChain.TICLANG) {
				linkedLibraries.add(CTIProjectCoreUtils.quote(fileName));
			}
			else if(toolChain == ICommonTypes.ToolChain.GNU)
			{
				IOption scriptsOption = ProjectCoreUtils.getScriptsOption(CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain()));
				if(scriptsOption != null)
					linkedLibraries.add(scriptsOption.getCommand() + CTIProjectCoreUtils.quote(fileName));
			}
		}
		else if (
				macroName.equals(srcsMacroName)
				&& !macroName.equals("TCF_SRCS")
				&& !macroName.equals("CFG_SRCS")
				&& !ProjectCoreUtils.isFileExemptFromProgramCompilationMode((IFile)state.currentResource, this.configuration)
		)
		{
			addCorrespondingQuotedVariable(map, macroName, srcsMacroName + "__QUOTED", fileName, null);
			state.inputFileNames.add(fileName);
		}

		// Referenced files are left out of the generated files variables
		if (macroName.equals(GEN_FILES) || macroName.equals("GEN_FILES__QUOTED")) {
			if (state.referencedFilePaths.contains(Path.fromOSString(fileName))) {
				return;
			}
		}
		super.addMacroAdditionFile(map, macroName, fileName);
	}

	@Override
	public void addMacroAdditionFiles(Map map, String macroName, Vector filenames)
	{
		super.addMacroAdditionFiles(map, macroName, filenames);

		if (macroName.equals(OBJS) && ProjectCoreUtils.isInProgramCompilationMode(configuration)) {
			for (Object filename : filenames) {
				linkedObjects.add(CTIProjectCoreUtils.quote((String)filename));
			}

			// The S??_OBJS__QUOTED reference is added once per call, alongside the object files.
			linkedObjects.add(ref(SQQ_OBJS__QUOTED));

			addMacroAdditionFiles(map, macroName + "__QUOTED", filenames);
		}
		else if (macroName.startsWith("CUSTOM_TOOL_OUTPUTS") && !macroName.endsWith("__QUOTED")) {
			addMacroAdditionFiles(map, macroName + "__QUOTED", filenames);
		}
		else if (macroName.equals(EXE_OUTPUTS) || macroName.equals(LIB_OUTPUTS) || macroName.equals(BIN_OUTPUTS) || macroName.equals(GEN_FILES)) {
			addMacroAdditionFiles(map, macroName + "__QUOTED", filenames);
		}
	}

	@Override
	protected void addRuleForSource(String relativePath, StringBuffer buffer, IResource resource, IPath sourceLocation,
			IResourceInfo rcInfo, boolean generatedSource,
			Vector generatedDepFiles, Vector enumeratedOutputs)
	{
		// Command option files get no build rule
		if (CommonCorePlugin.isFileOfContentType(sourceLocation.lastSegment(), "com.ti.common.core.commandOptionFile")) {
			return;
		}

		// Generate the rule for the source file
		super.addRuleForSource(relativePath, buffer, resource, sourceLocation, rcInfo, generatedSource,
				generatedDepFiles, enumeratedOutputs);

		// Update the map of generated outputs to the source resource
		for (Object generatedOutput : enumeratedOutputs) {
			generatedOutputsToSource.put(generatedOutput, resource);
		}
	}

	/**
	 * Appends the given file to the quoted variable's expanded value list.
	 * @param map an accumulator for the expanded value of the quoted variable
	 * @param macroName -
	 * @param quotedVariableName the quoted variable's name
	 * @param filename the file to append to the expanded list
	 * @param assignToOption if not null, prepended to the file, joined with '=' when it starts with "--"
	 */
	private void addCorrespondingQuotedVariable(
			Map<String, String> map,
			String macroName,
			String quotedVariableName,
			String filename,
			String assignToOption
	)
	{
		if (!map.containsKey(quotedVariableName)) {
			// A quoted variable gets its prefix once, on first use.
			addMacroAdditionPrefix(map, quotedVariableName, null, false);
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(map.get(quotedVariableName));
		filename = CTIProjectCoreUtils.quote(filename);
		if (assignToOption != null) {
			// Options starting with "--" are joined with '='. For example, --opt and a.cmd give
			// --opt= followed by the quoted a.cmd. Other options are prefixed directly.
			if (assignToOption.startsWith("--")) {
				filename = assignToOption + '=' + filename;
			}
			else {
				filename = assignToOption + filename;
			}
		}
		buffer.append(filename + " " + "\\\n"); //$NON-NLS-1$ //$NON-NLS-2$
		map.put(quotedVariableName, buffer.toString());
	}

	/*
	 * Util
	 */

	public static String ref(String buildVariableName)
	{
		// For example, "OBJS" gives "$(OBJS)".
		return "$(" + buildVariableName + ")";
	}

	public static String unref(String buildVariableRef)
	{
		// Returns the text between the first '(' and the last ')'. For example, "$(A_SRCS)" gives
		// "A_SRCS". Input without either parenthesis is returned unchanged.
		int start = buildVariableRef.indexOf('(');
		if (start == -1) {
			return buildVariableRef;
		}
		int end = buildVariableRef.lastIndexOf(')');
		if (end == -1) {
			return buildVariableRef;
		}

		return buildVariableRef.substring(start + 1, end);
	}

}
