/*
 * Builds the OptiShare tool's command line and finds the files it reads. processFlags appends,
 * after the given flags, a memory specification option in automatic mode and a quoted path for
 * each XML link info file of the configurations in the system project's build order.
 * getMemspecFileLocation looks for the memory spec file in automatic mode: first in the SysConfig
 * output folder of the system configuration, then in those of the referenced configurations. In
 * manual mode it takes the MEM_SPEC option value instead, resolved against the build directory
 * when relative. getAllDependencies combines both lookups, and generateSecondaryLinkCommand builds
 * a clang link command from the tool's command file, map file and output options.
 */
package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.internal.options.MemspecOptionApplicabilityCalculator;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Command line generator for the OptiShare Tool
 */
public class OptiShareCommandLineGenerator extends ACommandLineGenerator {

	/**
	 * Name looked for in SysConfig output folders in automatic mode only.
	 */
	public static final String DEFAULT_MEMSPEC_FILE_NAME = "optishare_memspec.json";
	
	/**
	 * @see IManagedCommandLineGenerator#generateCommandLineInfo
	 */
	@Override
	public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, 
			String commandName, 
			String[] flags, 
			String outputFlag, 
			String outputPrefix, 
			String outputName, 
			String[] inputResources, 
			String commandLinePattern) 
	{
		// Passes everything unchanged to the base generator.
		return super.generateCommandLineInfo(tool, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, commandLinePattern);
	}
	
	/**
	 * Variant that also receives the input file details; those are not used here.
	 */
	public final IManagedCommandLineInfo generateCommandLineInfo(ITool tool, 
			String commandName, 
			String[] flags, 
			String outputFlag, 
			String outputPrefix, 
			String outputName, 
			String[] inputResources, 
			String commandLinePattern, 
			IFile inputFile,
			IPath inputFileLocation,
			boolean isInputFileGenerated) 
	{
		// The input file parameters are ignored, so the result equals the eight-argument
		// variant's.
		return super.generateCommandLineInfo(tool, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, commandLinePattern);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String[] processFlags(String[] flags, 
			String[] inputResources, 
			ITool tool) 
	{
		// Copied into a growable list because Arrays.asList is fixed-size. The memory spec option
		// is appended before the input files.
		List<String> flagList = new LinkedList<String>(Arrays.asList(flags));
		
		flags_insertMemspecFlag(flagList, tool);
		flags_insertInputFiles(flagList, tool);
		
		return flagList.toArray(new String[flagList.size()]);
	}

	private static void flags_insertMemspecFlag(List<String> flagList, ITool tool) {
		boolean autoMode = MemspecOptionApplicabilityCalculator.inAutomaticMode(tool);

		// In manual mode this method adds nothing.
		if (!autoMode)
			return;
		
		IPath memspecFileLocation = getMemspecFileLocation(tool);

		// If no memory spec file is found, no option is added.
		if (memspecFileLocation != null) {
			IOption optionByTag = CTIProjectCoreUtils.getOptionByTag(tool, "MEM_SPEC");
			String option = optionByTag.getCommand();
			String quotedPath = CTIProjectCoreUtils.quote(memspecFileLocation.toString());
			// The option's command template has its ${value} placeholder replaced by the quoted
			// file path.
			option = option.replace("${value}", quotedPath);
			flagList.add(option);
		}
	}

	private static void flags_insertInputFiles(List<String> flagList, ITool tool) {
		IPath[] inputXMLLinkInfoFileLocations = getInputXMLLinkInfoFileLocations(tool);
		
		// Null means the project has no system project validator, so no inputs are added.
		if (inputXMLLinkInfoFileLocations == null)
			return;

		// Each link info file becomes a positional argument, in build order.
		for (IPath inputFileLocation : inputXMLLinkInfoFileLocations) {
			String quotedPath = CTIProjectCoreUtils.quote(inputFileLocation.toString());
			flagList.add(quotedPath);
		}
	}
	
	public static IPath[] getAllDependencies(ITool optiShareTool) {
		// The memory spec file comes first, then the link info files, and a path returned by both
		// lookups appears once.
		Set<IPath> allDependencies = new LinkedHashSet<IPath>();
		
		IPath memspecFileLocation = getMemspecFileLocation(optiShareTool);
		
		if (memspecFileLocation != null) {
			allDependencies.add(memspecFileLocation);
		}
		
		IPath[] linkInfoFileLocations = getInputXMLLinkInfoFileLocations(optiShareTool);
		
		if (linkInfoFileLocations != null) {
			allDependencies.addAll(Arrays.asList(linkInfoFileLocations));
		}
		
		return allDependencies.toArray(new IPath[allDependencies.size()]);
	}
	
	public static IPath getMemspecFileLocation(ITool optiShareTool) {
		IConfiguration systemBuildConfiguration = CTIProjectCoreUtils.getConfiguration(optiShareTool);
		IProject systemProject = systemBuildConfiguration.getOwner().getProject();
		boolean autoMode = MemspecOptionApplicabilityCalculator.inAutomaticMode(optiShareTool);
		IPath memspecFileLocation = null;
		
		if (autoMode) {
			// First, check the output folder of the system project's configuration
			IPath sysConfigOutputFolderLocation = SysConfigOutputNameProvider.getOutputFolderLocation(systemBuildConfiguration);
			
			// A candidate is kept only if the file exists on disk, so a missing file leads to the
			// fallback search.
			if (sysConfigOutputFolderLocation != null) {
				memspecFileLocation = sysConfigOutputFolderLocation.append(DEFAULT_MEMSPEC_FILE_NAME);
				if (!memspecFileLocation.toFile().isFile())
					memspecFileLocation = null;
			}

			// Fallback: the first configuration in build order whose output folder holds the file
			// is returned at once.
			if (memspecFileLocation == null) {
				SystemProjectValidator systemProjectValidator = SystemProjectSettings.retrieveSystemProjectValidator(systemProject);
				if (systemProjectValidator != null) {
					for (SystemProjectSettings.ProjectConfiguration projectConfiguration : systemProjectValidator.getBuildOrder()) {
						// Then check the contained projects' configurations' output folder location
						IConfiguration referencedConfiguration = projectConfiguration.resolveBuildConfiguration(systemBuildConfiguration);
						// Build order entries that do not resolve to a configuration are skipped.
						if (referencedConfiguration == null)
							continue;
						IPath sysConfigOutputFolderLocation1 = SysConfigOutputNameProvider.getOutputFolderLocation(referencedConfiguration);
						if (sysConfigOutputFolderLocation1 != null) {
							memspecFileLocation = sysConfigOutputFolderLocation1.append(DEFAULT_MEMSPEC_FILE_NAME);
							if (memspecFileLocation.toFile().isFile())
								return memspecFileLocation;
							// Reset so that a path to a missing file is never returned.
							memspecFileLocation = null;
						}
					}
				}
			}
		} else {
			// A null or empty value gives null. A relative value such as "mem/spec.json" is
			// resolved to the build directory plus mem/spec.json.
			String value = (String) CTIProjectCoreUtils.getOptionByTag(optiShareTool, "MEM_SPEC").getValue();
			if (value != null && !value.isEmpty()) {
				memspecFileLocation = Path.fromOSString(value);
				if (!memspecFileLocation.isAbsolute())
					memspecFileLocation = CTIProjectCoreUtils.getBuildDirectory(systemBuildConfiguration).append(memspecFileLocation);
			}
		}
		
		return memspecFileLocation;
	};
	
	public static IPath[] getInputXMLLinkInfoFileLocations(ITool optiShareTool) {
		IConfiguration systemBuildConfiguration = CTIProjectCoreUtils.getConfiguration(optiShareTool);
		IProject systemProject = systemBuildConfiguration.getOwner().getProject();
		SystemProjectValidator systemProjectValidator = SystemProjectSettings.retrieveSystemProjectValidator(systemProject);
		// Returns null rather than an empty array, so callers must check for null.
		if (systemProjectValidator == null) return null;
		Set<IPath> locations = new LinkedHashSet<IPath>();
		for (SystemProjectSettings.ProjectConfiguration projectConfiguration : systemProjectValidator.getBuildOrder()) {
			// Collect the XML link info file of each contained project's configuration
			IConfiguration referencedConfiguration = projectConfiguration.resolveBuildConfiguration(systemBuildConfiguration);
			if (referencedConfiguration == null)
				continue;
			
			IPath xmlLinkInfoFileLocation = ProjectCoreUtils.getXMLLinkInfoPath(referencedConfiguration);
			// Configurations without a link info path are skipped, and the set keeps only one copy
			// of a path shared by several configurations.
			if (xmlLinkInfoFileLocation == null || xmlLinkInfoFileLocation.isEmpty())
				continue;
			
			locations.add(xmlLinkInfoFileLocation);
		}
		return locations.toArray(new IPath[locations.size()]);
	}
	
	/**
	 * The ${CG_TOOL_CLANG} reference is written as is. Each option adds its part only when its
	 * value is not null, so with command file a.cmd, map a.map and output a.out the result is
	 * quoted clang, quoted a.cmd, -Wl,-m with quoted a.map, and -Wl,-o with quoted a.out.
	 */
	public static String generateSecondaryLinkCommand(ITool optiShareTool) {
		// Secondary link command built from the tool's command file, map file and output file options
		StringBuilder secondaryCommand = new StringBuilder(CTIProjectCoreUtils.quote("${CG_TOOL_CLANG}"));
		
		String cmdFile = (String) CTIProjectCoreUtils.getOptionByTag(optiShareTool, "CMD_FILE").getValue();
		if (cmdFile != null) {
			secondaryCommand.append(String.format(" %s", CTIProjectCoreUtils.quote(cmdFile)));
		}
		
		String mapFile = (String) CTIProjectCoreUtils.getOptionByTag(optiShareTool, "MAP_FILE").getValue();
		if (mapFile != null) {
			secondaryCommand.append(String.format(" -Wl,-m%s", CTIProjectCoreUtils.quote(mapFile)));
		}
		
		String outFile = (String) ProjectCoreUtils.getOutputFileOption(optiShareTool).getValue();
		if (outFile != null) {
			secondaryCommand.append(String.format(" -Wl,-o%s", CTIProjectCoreUtils.quote(outFile)));
		}
		
		return secondaryCommand.toString();
	}

}
