/*
 * Builds the linker's command line for a managed build. processFlags puts together, in this order,
 * the compiler flags carried over to the link (link-time critical ones replaced by the code
 * generation tool's filtered set), the linker's own flags minus any that system project settings
 * suppress, the configured additional flags, extra system project flags and security policy flags.
 * processInputResources drops the makefile source-list references and swaps OBJS for ORDERED_OBJS.
 * doGenerateCommandLineInfo moves text after a "-z" in the command name into the flags. If the
 * resulting line plus the object option file is over the length limit, it rebuilds the command so
 * that flags and inputs are written to a linker option file passed by reference.
 */
package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.build.BuildSecurityPolicy;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Command line generator for the Linker C Tool
 */
public class LinkerCommandLineGenerator extends ACommandLineGenerator {
	/**
	 * Matches one or more whitespace characters, "-z", then optional whitespace. For example,
	 * "cl430 -z --stack=0x200" splits into "cl430" and "--stack=0x200".
	 */
	private static final String RGX__Z = "(\\s)+-z(\\s)*";

	@Override
	protected String[] processFlags(String[] flags, 
			String[] inputResources, 
			ITool tool) 
	{
		// The codegen version and ISA family found here choose the code generation tool descriptor
		// below, and the tool chain chooses the security flags and the long-command handling.
		IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
		IProject project = configuration.getOwner().getProject();
		Version toolVersion = 
				ProjectCoreUtils.getCodegenVersion(configuration);
		ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(configuration);
		ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(configuration);
		
		// Receives the carried-over compiler flags first, so they come before the linker's own
		// flags in the result.
		List<String> flagList = new LinkedList<String>();
		
		try {
			// These are the compiler flags we might want to propagate to the linker
			ITool compilerTool = CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
			CodegenToolDescriptor codegenTool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
			
			// If either the compiler tool or the descriptor is missing, no compiler flags are
			// carried over and only the linker's own and added flags are returned.
			if (compilerTool != null && codegenTool != null) {
				String[] compilerFlags = compilerTool.getToolCommandFlags(null, null);
				
				// These are the "special" compiler options that we will expand
				IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);
				IOption otherFlagsOption = CTIProjectCoreUtils.getOptionByTag(compilerTool, "OTHER_FLAGS"); //$NON-NLS-1$
				
				// Expanded "other flags" option
				List<String> otherFlags = new LinkedList<String>();
				
				// The concatenated "full" other flags line, unexpanded
				StringBuilder otherFlagsGroupSB = new StringBuilder();
				
				if (otherFlagsOption != null) {
					// Each entry is macro-expanded and then split into separate arguments. Entries
					// "-a -b" and "-c" give otherFlags [-a, -b, -c] and the group string "-a -b
					// -c", which is used to spot the whole group when it arrives as one compiler
					// flag.
					List<String> otherFlagsOptionValue = (List<String>) otherFlagsOption.getValue();
					otherFlagsOptionValue = CTIProjectCoreUtils.expandMacros(otherFlagsOptionValue, otherFlagsOption, compilerTool);
					
					for (String valueEntry : otherFlagsOptionValue) {
						for (String otherFlag : ToolArgumentParser.preParseLine(valueEntry)) {
							otherFlags.add(otherFlag);
							otherFlagsGroupSB.append(otherFlag + ' ');
						}
					}
				}
				
				// Trimming removes the trailing space left by the last append, so the string can
				// match the compiler's group flag exactly.
				String otherFlagsGroup = otherFlagsGroupSB.toString().trim();

				// Insertion order is kept and duplicates are dropped, so a critical flag that
				// appears both alone and inside the other-flags group reaches the filter once.
				Set<String> linkTimeCriticalCompilerFlags = new LinkedHashSet<String>();
				for (String compilerFlag : compilerFlags) {
					// If this is the include path group that we receive at the end then ignore it for
					// link-time considerations
					if (compilerFlag.startsWith(includePathOption.getCommand())) continue;
					
					// If we encounter the special group of "other flags", process their entries one by one
					if (compilerFlag.equals(otherFlagsGroup)) {
						// A matched group is classified flag by flag instead of as one string.
						for (String otherFlag : otherFlags) {
							if (codegenTool.isLinkTimeCriticalCompilerFlag(otherFlag))
								linkTimeCriticalCompilerFlags.add(otherFlag);
							else
								flagList.add(otherFlag);
						}
						// Skips the default handling below, so the joined group string is not
						// added as well.
						continue;
					}
					
					// Default handling of individual compiler flags
					if (codegenTool.isLinkTimeCriticalCompilerFlag(compilerFlag))
						linkTimeCriticalCompilerFlags.add(compilerFlag);
					else
						flagList.add(compilerFlag);
				}
				
				// For the link-time critical compiler flags, also insert the corresponding flags
				// for the linker to effectively "re-compile" the code
				if (!linkTimeCriticalCompilerFlags.isEmpty())
					flagList.addAll(codegenTool.filterLinkTimeCriticalCompilerFlags(linkTimeCriticalCompilerFlags));

				// Runs after every carried-over compiler flag has been collected and before the
				// linker's own flags are appended. It passes the inherited
				// ignoreSystemSpecificSettings field.
				CompilerCommandLineGenerator.flags_prependCmdFile(flagList, compilerTool, ignoreSystemSpecificSettings);
			}
		} catch (BuildException bx) {
			// The failure is only logged, so the linker's own flags are still returned, possibly
			// with part of the compiler flags already in the list.
			ProjectCorePlugin.log(bx);
		}
		
		// Entries are prefixes: a suppressed entry "--heap" removes "--heap_size=0x800" as well as
		// "--heap".
		String[] suppressedSystemProjectFlags = SystemProjectSettings.getSuppressedToolFlags(project, "linkerID"); //$NON-NLS-1$
		
		if (suppressedSystemProjectFlags != null) {
			for (String flag : flags) {
				boolean suppressed = false;
				for (String suppressedFlagCommand : suppressedSystemProjectFlags) {
					if (flag.startsWith(suppressedFlagCommand)) {
						suppressed = true;
						break;
					}
				}
				if (!suppressed)
					flagList.add(flag);
			}
		}
		else {
			// Add all original flags by default
			flagList.addAll(Arrays.asList(flags));
		}
		
		// Additional flags
		String additionalFlags = new CCSConfigurationSettings(configuration).get(CCSConfigurationSettings.LEGACY_STG__ADDITIONAL_FLAGS(tool));		
		// The additional flags string is added as one element, without splitting.
		if (additionalFlags != null && !additionalFlags.isEmpty())
			flagList.add(additionalFlags);
		
		// Additional system project flags
		String[] additionalSystemProjectFlags = SystemProjectSettings.getAdditionalToolFlags(project, "linkerID"); //$NON-NLS-1$
		if (additionalSystemProjectFlags != null)
			flagList.addAll(Arrays.asList(additionalSystemProjectFlags));

		// Append extra security-related flags for the linker, as needed
		List<String> securityFlags = BuildSecurityPolicy.INSTANCE.appendLinkerFlags(toolChain);
		// A null result means the policy has nothing to add.
		if (securityFlags != null)
			flagList.addAll(securityFlags);
		
		return flagList.toArray(new String[flagList.size()]);
	}

	@Override
	protected String[] processInputResources(String[] flags, 
			String[] inputResources, 
			ITool tool) 
	{
		// Filtering depends only on the input list, so the flags and tool are not used.
		return processLinkerInputResources(inputResources);
	}

	/**
	 * Example, in ref notation: [ref(OBJS), ref(LIB_SRCS), foo.lib] becomes [ref(ORDERED_OBJS),
	 * foo.lib]. A null array gives an empty array.
	 */
	protected static String[] processLinkerInputResources(String[] inputResources) {
		List<String> inputResourcesList = new LinkedList<String>();
		
		if (inputResources != null)
		for (String inputResource : inputResources) {
			// GEN_CMDS, CMD_?SRCS, LD_SRCS, LDS_SRCS,  LIB_SRCS, OBJ_SRCS, O_SRCS
			if (inputResource.equals(CCSMakefileGenerator.ref("GEN_CMDS")) ||	//$NON-NLS-1$
				inputResource.equals(CCSMakefileGenerator.ref("CMD_SRCS")) ||	//$NON-NLS-1$
				inputResource.equals(CCSMakefileGenerator.ref("CMD_UPPER_SRCS")) ||	//$NON-NLS-1$
				inputResource.equals(CCSMakefileGenerator.ref("LD_SRCS")) ||	//$NON-NLS-1$
				inputResource.equals(CCSMakefileGenerator.ref("LDS_SRCS")) ||	//$NON-NLS-1$
				inputResource.equals(CCSMakefileGenerator.ref("LIB_SRCS")) ||	//$NON-NLS-1$
				inputResource.equals(CCSMakefileGenerator.ref("OBJ_SRCS")) ||	//$NON-NLS-1$
				inputResource.equals(CCSMakefileGenerator.ref("O_SRCS"))) {		//$NON-NLS-1$
				// Throw these inputs away, choosing to accept the command filename refs 
				// that have already (presumably) been added to flags
				continue;
			} else if (inputResource.equals(CCSMakefileGenerator.ref("OBJS"))) {	//$NON-NLS-1$
				// Replace with ORDERED_OBJS which is a more accurate set of linker inputs
				inputResourcesList.add(CCSMakefileGenerator.ref("ORDERED_OBJS"));   //$NON-NLS-1$
			} else {
				// Anything that is not a listed makefile variable reference is passed through in
				// its original position.
				inputResourcesList.add(inputResource);
			}
		}
		
		return inputResourcesList.toArray(new String[inputResourcesList.size()]);
	}

	@Override
	protected IManagedCommandLineInfo doGenerateCommandLineInfo(ITool tool, 
			String commandName, 
			String[] flags, 
			String outputFlag, 
			String outputPrefix, 
			String outputName, 
			String[] inputResources, 
			String commandLinePattern) 
	{
		// Only a "-z" preceded by whitespace counts, so a command name containing "-z" directly
		// after other text is left alone.
		if (commandName.matches(".*" + RGX__Z + ".*")) {  //$NON-NLS-1$ //$NON-NLS-2$
			// The limit of 2 splits at the first match only, so everything after it stays in one
			// token.
			String[] tokens = commandName.split(RGX__Z, 2);
			if (tokens.length == 1 || tokens.length == 2)
				commandName = tokens[0];
			// The text after "-z" becomes the last flag, so it follows all other flags on the
			// generated line.
			if (tokens.length == 2) {
				List<String> flagList = new LinkedList<String>(Arrays.asList(flags));
				flagList.add(tokens[1]);
				flags = flagList.toArray(new String[flagList.size()]);
			}
		}
		// This first build uses the full flags and inputs and serves both as the normal result and
		// as the measure of command length.
		IManagedCommandLineInfo cli = super.doGenerateCommandLineInfo(tool,
				commandName,
				flags,
				outputFlag,
				outputPrefix,
				outputName,
				inputResources,
				commandLinePattern);

		// Without inputs the normal line is returned unchanged, with no length check and no option
		// file.
		if (inputResources == null)
			return cli;
		
		IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
		IProject project = configuration.getOwner().getProject();
		IPath projectLocation = project.getLocation();
		IPath buildDir = projectLocation.append(configuration.getName());
		ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(configuration);
		// Default option-file path, moved under the compiler's temp directory when that option is
		// set.
		IPath linkerOptfilePath = CCSMakefileGenerator.OPTFILE_LINKER;
		
		ITool compilerTool = CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
		if (compilerTool != null) {
			IOption tempDirectoryOption = ProjectCoreUtils.getTempDirectoryOption(compilerTool);
			if (tempDirectoryOption != null) {
				String tempDirectoryPathString = (String) tempDirectoryOption.getValue();
				// A blank temp directory keeps the default path. Otherwise the macro-expanded
				// directory is prefixed and the option file's parent folder is created, so that
				// writing the file later can succeed.
				if (tempDirectoryPathString != null && tempDirectoryPathString.trim().length() != 0) {
					tempDirectoryPathString = ProjectCoreUtils.expandMacros(tempDirectoryPathString, tempDirectoryOption, compilerTool);
					IPath tempDirectoryPath = new Path(tempDirectoryPathString);
					linkerOptfilePath = tempDirectoryPath.append(linkerOptfilePath);
					File linkerOptfileLocation = linkerOptfilePath.removeLastSegments(1).toFile();
					if (!linkerOptfileLocation.exists()) {
						linkerOptfileLocation.mkdirs();
					}
				}
			}
		}
		
		// The objects option file's size is added because its contents also reach the linker. A
		// 7000-character line plus a 3000-byte file counts as 10000 against the limit.
		int commandLength = cli.getCommandLine().length();
		
		File objsOptfile = buildDir.append(CCSMakefileGenerator.OPTFILE_OBJS).toFile();
		
		if (objsOptfile.isFile()) {
			commandLength += objsOptfile.length();
		}
		
		// The length is recorded before the limit test, so commands that fit are recorded as well.
		updateMaxCommandLengthProperty(project, commandLength);

		if (commandLength > getCommandLengthLimit()) {
			// Long command size, so handle it
			StringBuilder sbCmd = new StringBuilder();
			List<String> compilerFlagList = new LinkedList<String>();
			
			// The TICLANG call also passes the "-Wl,(.+)" pattern, its capture group 1, and
			// compilerFlagList, the list that later becomes the flags of the rebuilt command.
			if (toolChain == ICommonTypes.ToolChain.TICLANG)
				genFlagsToFile(flags, "-Wl,(.+)", 1, compilerFlagList, linkerOptfilePath, sbCmd);  //$NON-NLS-1$
			else
				genFlagsToFile(flags, linkerOptfilePath, sbCmd);
			
			// Each input is added to the option file. A source-list reference such as LIB_SRCS is
			// written as LIB_SRCS__QUOTED. ORDERED_OBJS is copied from the objects option file
			// only for non-TICLANG tool chains, because TICLANG refers to that file by its own -Wl
			// entry below.
			for (String inputResource : inputResources) {
				if (CCSMakefileGenerator.ref("ORDERED_OBJS").equals(inputResource)) {  //$NON-NLS-1$
					if (toolChain != ICommonTypes.ToolChain.TICLANG)
						genCatToFile(CCSMakefileGenerator.OPTFILE_OBJS, linkerOptfilePath, sbCmd);
				} else if (inputResource.matches("(\\$\\(.*_SRCS\\))|(.*_SRCS)")) {  //$NON-NLS-1$
					genEchoToFile(CCSMakefileGenerator.ref(CCSMakefileGenerator.unref(inputResource) + "__QUOTED"), linkerOptfilePath, sbCmd); //$NON-NLS-1$
				}				
				else {
					genEchoToFile(inputResource, linkerOptfilePath, sbCmd);					
				}
			}
						
			// The rebuilt command is the file-writing steps gathered in sbCmd, followed by the
			// linker command name.
			sbCmd.append(commandName);
			
			if (toolChain == ICommonTypes.ToolChain.TICLANG) {
				// A full quoted path would be fine and cannot be referenced as ${} in -z
				compilerFlagList.add("-Wl," + CTIProjectCoreUtils.quote(linkerOptfilePath.toString())); //$NON-NLS-1$ 
				compilerFlagList.add("-Wl," + CCSMakefileGenerator.OPTFILE_OBJS); //$NON-NLS-1$ 
			}
			else {
				// For other tool chains a single option-file reference, made of the tool chain's
				// prefix and the quoted path, replaces every flag.
				compilerFlagList.add(OPT_AT(toolChain) + CTIProjectCoreUtils.quote(linkerOptfilePath.toString())); 
			}

			// The inputs are now in the option file, so the rebuilt line gets an empty input list.
			cli = super.doGenerateCommandLineInfo(tool,
					sbCmd.toString(),
					compilerFlagList.toArray(new String[compilerFlagList.size()]),
					outputFlag,
					outputPrefix,
					outputName,
					new String[0],
					commandLinePattern);
		}
		
		return cli;
	}
}
