package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.options.DirectoryOptionApplicabilityCalculator;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.internal.build.BuildSecurityPolicy;
import com.ti.common.project.core.internal.build.BuildVerbosityPolicy;
import com.ti.common.project.core.internal.options.SourceSpecificOptionApplicability;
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
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Compiler-Specific command line generator. See {@link ACommandLineGenerator} for more
 * details.
 * 
 */
public class CompilerCommandLineGenerator extends ACommandLineGenerator
{

  /** Current input file */
  private IFile inputFile;
  /** Current input file location */
  private IPath inputFileLocation;
  /** Flag whether or not the current input file is generated */
  private boolean isInputFileGenerated;


  @Override
  public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags,
      String outputFlag, String outputPrefix, String outputName, String[] inputResources,
      String commandLinePattern)
  {
    // The fields are reset on every call because processFlags and doGenerateCommandLineInfo read
    // them. Without the reset, values from a previous file would leak into this command. With no
    // makefile generator state, the input file stays null.
    this.inputFile = null;
    this.inputFileLocation = null;
    this.isInputFileGenerated = false;
    if (CCSMakefileGenerator.state != null)
    {
      this.inputFile = (IFile) CCSMakefileGenerator.state.getCurrentResource();
      this.inputFileLocation = CCSMakefileGenerator.state.getCurrentResourceLocation();
      this.isInputFileGenerated = CCSMakefileGenerator.state.isCurrentResourceGenerated();
    }

    // Prefix the command if the security policy limits per-file resources.
    String limitCommand = BuildSecurityPolicy.INSTANCE.limitPerFileResources();
    if (limitCommand != null)
    {
      // The prefix is concatenated with no separator, so any space must be part of the returned
      // prefix.
      commandName = limitCommand + commandName;
    }
    return super.generateCommandLineInfo(tool, commandName, flags, outputFlag, outputPrefix,
        outputName, inputResources, commandLinePattern);
  }


  /**
   * Behaves just like {@link #generateCommandLineInfo(ITool, String, String[], String, String,
   * String, String[], String)}, but allows explicitly passing the input file, its location and the
   * isInputFileGenerated flag into the method instead of gleaning them from the
   * CCSMakefileGenerator.state object.
   * 
   * @param tool
   * @param commandName
   * @param flags
   * @param outputFlag
   * @param outputPrefix
   * @param outputName
   * @param inputResources
   * @param commandLinePattern
   * @param inputFile
   * @param inputFileLocation
   * @param isInputFileGenerated
   */
  public final IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags,
      String outputFlag, String outputPrefix, String outputName, String[] inputResources,
      String commandLinePattern, IFile inputFile, IPath inputFileLocation, boolean isInputFileGenerated)
  {
    // These values replace the fields for this and later calls, until the next
    // generateCommandLineInfo call overwrites them.
    this.inputFile = inputFile;
    this.inputFileLocation = inputFileLocation;
    this.isInputFileGenerated = isInputFileGenerated;

    // Prefix the command if the security policy limits per-file resources.
    String limitCommand = BuildSecurityPolicy.INSTANCE.limitPerFileResources();
    if (limitCommand != null)
    {
      commandName = limitCommand + commandName;
    }
    return super.generateCommandLineInfo(tool, commandName, flags, outputFlag, outputPrefix,
        outputName, inputResources, commandLinePattern);
  }


  /**
   * Template Method design pattern. See {@link ACommandLineGenerator#processFlags(String[], String[], ITool)}
   * for more details.
   * <p>
   * See flags_* methods for additional post-processing of flags; the order of the calls to these methods
   * is the order the flags will appear on the command line.
   */
  @Override
  protected String[] processFlags(String[] flags, String[] inputResources, ITool tool)
  {
    // We will need access to the configuration and toolchain when we start
    // expanding macros
    IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
    ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(configuration);

    // The flags are copied into a LinkedList because the list from Arrays.asList is fixed-size.
    // The add and add(0, ...) calls below would otherwise throw UnsupportedOperationException.
    List<String> flagList = new LinkedList<String>(Arrays.asList(flags));

    // flags_prependCmdFile inserts at index 0, so command files come first whatever was added
    // before. The later helpers and steps append in call order.
    flags_prependCmdFile(flagList, tool, this.ignoreSystemSpecificSettings);

    flags_appendIncludePaths(flagList, tool, this.ignoreSystemSpecificSettings);

    flags_appendObjDirectory(flagList, tool, this.inputFile, this.inputFileLocation,
        this.isInputFileGenerated, this.ignoreSystemSpecificSettings);

    if (inputFile != null)
    {
      flagList.addAll(getSourceSpecificFlags(inputFile.getName(), tool));
    }
    // Without a current input file, collect the source specific flags of
    // every input file known to the makefile generator
    else if (CCSMakefileGenerator.state != null)
    {
      // A LinkedHashSet drops flags that several input files share while keeping the order in
      // which they were first seen.
      Set<String> sourceSpecificFlags = new LinkedHashSet<String>();

      for (String inputFileName : CCSMakefileGenerator.state.getInputFileNames())
        sourceSpecificFlags.addAll(getSourceSpecificFlags(inputFileName, tool));

      flagList.addAll(sourceSpecificFlags);
    }

    /*
     * Restore additional flags (flags entered without use of the GUI)
     * stored in the configuration settings (one per tool)
     */
    String additionalFlagsOptionTag = CCSConfigurationSettings.LEGACY_STG__ADDITIONAL_FLAGS(tool);
    String additionalFlags = new CCSConfigurationSettings(CTIProjectCoreUtils.getConfiguration(tool)).get(additionalFlagsOptionTag);

    // Additional flags are added as one unsplit element.
    if (additionalFlags != null && !additionalFlags.isEmpty())
      flagList.add(additionalFlags);

    /*
     * Append any build configuration specific verbosity flags.
     */
    List<String> builderLevelCommonCompilerFlags = BuildVerbosityPolicy.INSTANCE.appendCompilerFlags(toolChain);
    if (builderLevelCommonCompilerFlags != null)
    {
      flagList.addAll(builderLevelCommonCompilerFlags);
    }

    /*
     * Append particular build configuration specific security flags.
     */
    List<String> securityPolicyCompilerFlags = BuildSecurityPolicy.INSTANCE.appendCompilerFlags(toolChain);
    if (securityPolicyCompilerFlags != null)
    {
      flagList.addAll(securityPolicyCompilerFlags);
    }

    if (inputResources != null)
    {
      for (String inputResource : inputResources)
      {
        // A GEN_OPTS reference among the inputs becomes the GEN_OPTS__FLAG flag here.
        // processInputResources drops the same input, so it appears only as a flag.
        if (inputResource.equals(CCSMakefileGenerator.ref("GEN_OPTS")))
        {
          flagList.add(CCSMakefileGenerator.ref("GEN_OPTS__FLAG"));
        }
      }
    }

    return flagList.toArray(new String[flagList.size()]);

  }


  @Override
  protected String[] processInputResources(String[] flags, String[] inputResources, ITool tool)
  {
    List<String> inputResourceList = new LinkedList<String>();

    /*
     * Once "$<" has been added, further plain input resources are skipped.
     */
    boolean inMacroSpecified = false;

    for (String inputResource : inputResources)
    {
      if (inputResource.equals("$<"))
      {
        /*
         * $< => "$(shell echo $<)" on linux to _coerce_ gnu make to work with the path.
         */
        if ("linux".equals(Platform.getOS()))
        {
          // The "$<" is wrapped in a $(shell echo ...) call before quoting.
          inputResourceList.add(CTIProjectCoreUtils.quote("$(shell echo $<)"));
        }
        else
        {
          inputResourceList.add(CTIProjectCoreUtils.quote("$<"));
        }

        inMacroSpecified = true;
      }
      else if (inputResource.equals(CCSMakefileGenerator.ref("GEN_FILES")))
      {
        if (ProjectCoreUtils.isInProgramCompilationMode(tool))
        {
          // The generated-files input is replaced by the quoted sources reference only in program
          // compilation mode. Otherwise it is dropped.
          inputResourceList.add(CCSMakefileGenerator.ref("S??_SRCS__QUOTED"));
        }
      }
      // Do nothing, we added this value at {@link #processFlags(String[], String[], ITool)}
      else if (inputResource.equals(CCSMakefileGenerator.ref("GEN_OPTS")))
      {

      }
      else if (inputResource.matches("(\\$\\(.*_SRCS\\))|(.*_SRCS)"))
      {
        inputResourceList.add(CCSMakefileGenerator.ref(CCSMakefileGenerator.unref(inputResource) + "__QUOTED"));
      }
      else if (!inMacroSpecified)
      {
        // Plain inputs are kept only until "$<" is seen. Those that follow it are skipped.
        inputResourceList.add(inputResource);
      }
      ;
    }

    return inputResourceList.toArray(new String[inputResourceList.size()]);
  }


  /**
   * Generates the command line as the parent does; if the resulting command is longer than the
   * command length limit, the flags and inputs are written to an options file instead and the
   * command is invoked with that file.
   */
  @Override
  protected IManagedCommandLineInfo doGenerateCommandLineInfo(ITool tool, String commandName,
      String[] flags, String outputFlag, String outputPrefix, String outputName,
      String[] inputResources, String commandLinePattern)
  {
    /* Before we get started, allow the parent to do its generate command line info */
    IManagedCommandLineInfo cli = super.doGenerateCommandLineInfo(tool, commandName, flags, outputFlag,
        outputPrefix, outputName, inputResources, commandLinePattern);

    // Error handling: inputResources can be null
    if (inputResources == null) return cli;

    IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
    IProject project = configuration.getOwner().getProject();
    IPath buildDir = project.getLocation().append(configuration.getName());
    ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(configuration);

    // The shared compiler options file is the default. It stays in use when there is no input file
    // or when the project is in program compilation mode.
    IPath compilerOptfilePath = CCSMakefileGenerator.OPTFILE_COMPILER;

    // With a current input file (and not in program compilation mode), use a per-file options file
    if (this.inputFile != null && !ProjectCoreUtils.isInProgramCompilationMode(project))
    {
      IPath projectRelativePath = this.inputFile.getProjectRelativePath();
      if (this.isInputFileGenerated)
      {
        // For example, "Debug/gen/a.c" becomes "gen/a.c" with the leading configuration folder
        // removed.
        projectRelativePath = projectRelativePath.removeFirstSegments(1); /* remove Debug/Release */

      }

      if (toolChain == ICommonTypes.ToolChain.GNU)
      {
        // For GNU the options file is named after the make target: `$(@:%.o=%)` strips the ".o",
        // so target "src/main.o" uses "src/main_" followed by the compiler options file name. This
        // keeps the options files of different sources apart.
        compilerOptfilePath = Path.fromOSString("$(@:%.o=%)_" + CCSMakefileGenerator.OPTFILE_COMPILER);
      }
      else
      {
        // For the other tool chains the name comes from the input file instead: input "src/main.c"
        // gives `$(<F)` = "main.c" and basename "main", so the file is "src/main_" plus the
        // options file name, in the source's project-relative directory.
        compilerOptfilePath = projectRelativePath.removeLastSegments(1).append(
            "$(basename $(<F))_" + CCSMakefileGenerator.OPTFILE_COMPILER);
      }

      final IOption tempDirectoryOption = ProjectCoreUtils.getTempDirectoryOption(tool);
      if (tempDirectoryOption != null)
      {
        String tempDirectoryPathString = (String) tempDirectoryOption.getValue();
        if (tempDirectoryPathString != null && tempDirectoryPathString.trim().length() != 0)
        {
          tempDirectoryPathString = ProjectCoreUtils.expandMacros(tempDirectoryPathString, tempDirectoryOption,
              tool);
          // A non-blank temporary directory option places the options file under that directory.
          // The directory is created here because the build commands write into it.
          compilerOptfilePath = new Path(tempDirectoryPathString).append(compilerOptfilePath);
          File compilerOptfileLocation = compilerOptfilePath.removeLastSegments(1).toFile();
          if (!compilerOptfileLocation.exists())
          {
            compilerOptfileLocation.mkdirs();
          }
        }
      }
    }

    /*
     * Check the generated command line against the command line limit.
     */
    int commandLength = cli.getCommandLine().length();

    if (ProjectCoreUtils.isInProgramCompilationMode(configuration))
    {
      File srcsOptfile = buildDir.append(CCSMakefileGenerator.OPTFILE_SRCS).toFile();
      // In program compilation mode the source list is read from the sources options file at build
      // time, so that file's size counts toward the length compared with the limit.
      if (srcsOptfile.isFile()) commandLength += srcsOptfile.length();
    }

    // This is called with the unreduced length, before any switch to an options file.
    updateMaxCommandLengthProperty(project, commandLength);

    if (commandLength > getCommandLengthLimit())
    {
      StringBuilder sbCmd = new StringBuilder();
      genFlagsToFile(flags, compilerOptfilePath, sbCmd);

      boolean inMacroAppended = false;
      boolean srcsOptfileAppended = false;
      for (String input : inputResources)
      {
        // Every *SRCS__QUOTED input is replaced by catting the shared sources options file into
        // this options file. That happens at most once, and not at all once "$<" has been echoed,
        // so each source is listed only once.
        if (CCSMakefileGenerator.unref(input).endsWith("SRCS__QUOTED"))
        {
          // Build action can reference source files multiple times. Ensure ONLY use a single
          // instance with only one instance of either $(SRCS) or $<.
          if (!inMacroAppended && !srcsOptfileAppended)
          {
            genCatToFile(CCSMakefileGenerator.OPTFILE_SRCS, compilerOptfilePath, sbCmd);
            srcsOptfileAppended = true;
          }
          continue;
        }

        // this covers the case where $< is added with everything else
        genEchoToFile(input, compilerOptfilePath, sbCmd);

        if (input.equals(CTIProjectCoreUtils.quote("$<"))
            || input.equals(CTIProjectCoreUtils.quote("$(shell echo $<)")))
        {
          inMacroAppended = true;
        }

      }

      // Finally, construct the command line into the makefile to execute that text file
      sbCmd.append(commandName);
      // The rule now runs the echo/cat commands, then commandName. The only flag is the tool
      // chain's @-style option pointing at the options file, and the input list is empty because
      // the inputs are already in that file.
      cli = super.doGenerateCommandLineInfo(tool, sbCmd.toString(),
          new String[] { OPT_AT(toolChain) + CTIProjectCoreUtils.quote(compilerOptfilePath.toString()) },
          outputFlag, outputPrefix, outputName, new String[0], commandLinePattern);
    }

    return cli;
  }


  /**
   * Returns a list of any source specific flags. 
   * 
   * @param sourceFileName name of source file to grab source specific flags from.
   * @param tool compile tool.
   * @return list of any source specific flags.
   */
  public static List<String> getSourceSpecificFlags(String sourceFileName, ITool tool)
  {
    IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
    ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(configuration);
    List<String> flagList = new LinkedList<String>();

    if (toolChain == ICommonTypes.ToolChain.TI)
    {
      // Any C++ source specific flags
      IOption exceptionsOption = CTIProjectCoreUtils.getOptionByTag(tool, "EXCEPTIONS");
      // The exception options are added only for files of the C++ source content type.
      if (exceptionsOption != null
          && (Boolean) exceptionsOption.getValue()
          && CommonCorePlugin.isFileOfContentType(sourceFileName, "org.eclipse.cdt.core.cxxSource"))
      {
        flagList.add(exceptionsOption.getCommand());
      }

      // Any C++ source specific flags
      IOption externCCanThrowOption = CTIProjectCoreUtils.getOptionByTag(tool, "EXTERN_C_CAN_THROW");
      if (externCCanThrowOption != null
          && (Boolean) externCCanThrowOption.getValue()
          && CommonCorePlugin.isFileOfContentType(sourceFileName, "org.eclipse.cdt.core.cxxSource"))
      {
        flagList.add(externCCanThrowOption.getCommand());
      }
    }
    else if (toolChain == ICommonTypes.ToolChain.GNU || toolChain == ICommonTypes.ToolChain.TICLANG)
    {
      // Collect the options whose applicability calculator says they apply to this source file
      for (IOption opt : tool.getOptions())
      {
        boolean isApplicable = false;
        IOptionApplicability applicability = opt.getApplicabilityCalculator();
        if (applicability instanceof SourceSpecificOptionApplicability)
        {
          isApplicable = ((SourceSpecificOptionApplicability) applicability).isApplicableTo(sourceFileName);
        }
        if (isApplicable)
        {
          try
          {
            // Only boolean, enumerated and string-list options contribute flags. Other value types
            // are ignored.
            switch (opt.getBasicValueType())
            {
            case IOption.BOOLEAN:
              flagList.add(opt.getCommand());
              break;
            case IOption.ENUMERATED:
              flagList.add(opt.getEnumCommand(opt.getStringValue()));
              break;

            case IOption.STRING_LIST:
              for (String line : opt.getStringListValue())
              {
                /*
                 * GCC has this weird option that takes a list containing [<LANGUAGES>]<FLAGS> that it applies only
                 * to the language specified. We need to support that here and we need to support the case
                 * that the user managed to introduce a space between <LANGUAGES> and <FLAGS> despite that the 
                 * option is "LIST_STRING" type.
                 */
                List<String> fileExtensionSpecificFlagList = new LinkedList<String>();
                StringBuilder fileExtensionSpecificFlags_sb = null;
                for (String flag : ToolArgumentParser.preParseLine(line, true))
                {
                  // A "[" token starts a bracketed entry, and the entry is closed by a token
                  // ending in "]". For example, tokens "[c,cpp:", "-O2", "-g]", "-Wall" give the
                  // entry "c,cpp: -O2 -g" and the generic flag "-Wall". An entry that is never
                  // closed is not added.
                  if (flag.startsWith("[") && fileExtensionSpecificFlags_sb == null)
                  {
                    fileExtensionSpecificFlags_sb = new StringBuilder(flag.substring(1)); /* start gathering this entry */
                  }
                  else if (flag.endsWith("]") && fileExtensionSpecificFlags_sb != null)
                  {
                    fileExtensionSpecificFlags_sb.append(' ' + flag.substring(0, flag.length() - 1));
                    fileExtensionSpecificFlagList.add(fileExtensionSpecificFlags_sb.toString());
                    fileExtensionSpecificFlags_sb = null; /* finish gathering this entry */
                  }
                  else if (fileExtensionSpecificFlags_sb != null)
                  {
                    fileExtensionSpecificFlags_sb.append(' ' + flag);
                  }
                  else
                  {
                    flagList.add(flag); /* append generic flags */
                  }
                }

                /*
                 * Now append the file extension specific entries. If we do this in the loop above 
                 * the generic options might be separated in pieces by any unrelated file extension
                 * specific options.  Simply append them at the end.
                 */
                for (String fileExtensionSpecificFlags : fileExtensionSpecificFlagList)
                {
                  // Splitting with limit 2 keeps any further ':' inside the flags. An entry
                  // without ':' yields one element and is ignored.
                  String[] pair = fileExtensionSpecificFlags.split(":", 2);

                  // If a pair was assembled correctly
                  if (pair.length == 2)
                  {
                    // Extract extension and suffix
                    String fileExtensions = pair[0].trim();
                    String fileFlags = pair[1].trim();

                    // Extensions are a comma separated list, possibly with whitespaces - split again
                    for (String ext : fileExtensions.split(","))
                    {
                      // Continuing the example, "main.cpp" ends with ".cpp", so "-O2 -g" is added
                      // as a single element. The break adds it at most once even if several
                      // extensions match.
                      if (sourceFileName.endsWith("." + ext.trim()))
                      {
                        flagList.add(fileFlags);
                        break; // This file was already covered, break loop
                      }
                    }
                  }
                }
              }
              break;

            default:
              break;
            }
          }
          catch (BuildException bx)
          {
            ProjectCorePlugin.log(bx);
          }
        }
      }
    }

    return flagList;
  }


  protected static void flags_prependCmdFile(List<String> flagList, ITool tool,
      boolean ignoreSystemSpecificSettings)
  {
    if (ignoreSystemSpecificSettings) return;

    final IOption cmdFileOption = ProjectCoreUtils.getCmdFileOption(tool);

    // Not every tool has this option.
    if (cmdFileOption == null) return;

    List<String> value = (List<String>) cmdFileOption.getValue();
    value = CTIProjectCoreUtils.expandMacros(value, cmdFileOption, tool);

    // The command files are placed at the very beginning of the flags.
    StringBuilder sb = new StringBuilder();
    for (String cmdFile : value)
    {
      // All command files are joined into one element with a trailing space. Two files give
      // "<command><quoted first> <command><quoted second> " as a single flag.
      sb.append(cmdFileOption.getCommand() + CTIProjectCoreUtils.quote(cmdFile) + " ");
    }
    // If the option has no values, nothing is inserted.
    if (sb.length() != 0)
    {
      flagList.add(0, sb.toString());
    }
  }


  protected static void flags_appendIncludePaths(List<String> flagList, ITool tool,
      boolean ignoreSystemSpecificSettings)
  {
    if (ignoreSystemSpecificSettings) return;

    IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);

    /*
     * When the SysConfig tool writes its output to the automatic output directory, add that
     * directory to the include paths.
     */
    ITool sysConfigTool = CTIProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
    if (sysConfigTool != null && DirectoryOptionApplicabilityCalculator.inAutomaticMode(sysConfigTool))
    {
      IOption optOutputDir = CTIProjectCoreUtils.getOptionByTag(sysConfigTool, "OUTPUT_DIR__AUTOMATIC");
      String value = (String) optOutputDir.getValue();
      value = CTIProjectCoreUtils.expandMacros(value, optOutputDir, sysConfigTool);
      IPath pathValue = Path.fromOSString(value);
      // A relative SysConfig output directory is resolved against the configuration's build
      // directory.
      if (!pathValue.isAbsolute())
      {
        pathValue = CTIProjectCoreUtils.getBuildDirectory(configuration).append(pathValue);
      }

      IOption optIncludePath = ProjectCoreUtils.getIncludePathOption(tool);
      if (optIncludePath != null)
      {
        flagList.add(optIncludePath.getCommand() + CTIProjectCoreUtils.quote(pathValue.toString()));
      }
    }
  }


  protected static void flags_appendObjDirectory(List<String> flagList, ITool tool, IFile inputFile, IPath inputFileLocation,
      boolean isInputFileGenerated, boolean ignoreSystemSpecificSettings)
  {
    if (ignoreSystemSpecificSettings) return;

    // We have nothing to do when we're in a strict manual mode. The user can specify
    // the object output directory entirely using the manual mode
    if (DirectoryOptionApplicabilityCalculator.inManualStrictMode(tool)) return;

    final IOption objDirectoryOption = ProjectCoreUtils.getObjDirectoryOption(tool);
    if (objDirectoryOption == null) return;

    // We will base our result path on whatever is specified. In the manual mode the entered
    // value is used as a prefix for the relative path derived from the project structure.
    IPath objDirectoryPath = Path.EMPTY;

    if (DirectoryOptionApplicabilityCalculator.inManualMode(tool))
    {
      objDirectoryPath = Path.fromOSString(CTIProjectCoreUtils.unquote((String) objDirectoryOption.getValue()));
    }

    IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
    IProject project = configuration.getOwner().getProject();

    // The relative path can only be preserved when there is an input file
    boolean preserveRelativePath = inputFile != null;

    if (preserveRelativePath && ProjectCoreUtils.isInProgramCompilationMode(tool))
    {
      // In program compilation mode, all files not exempt from that mode
      // are compiled to the same path.
      if (!ProjectCoreUtils.isFileExemptFromProgramCompilationMode(inputFile, configuration))
      {
        // In program compilation mode, objects of non-exempt files go to the base directory
        // without the source's subdirectory.
        preserveRelativePath = false;
      }
    }

    // inputFileLocation is read whenever the input file is generated, so callers passing
    // isInputFileGenerated true must supply a location.
    if (preserveRelativePath && isInputFileGenerated && inputFileLocation.isAbsolute()
        && !project.getLocation().isPrefixOf(inputFileLocation))
    {
      // If the location of a source file points to something other than in the project, we do not have
      // enough information to properly reproduce the path. So bail.
      preserveRelativePath = false;
    }

    if (preserveRelativePath)
    {
      // For example, "src/gen/a.c" gives "src/gen". A linked file located inside the project uses
      // its real location instead of its link path.
      IPath relativePath = inputFile.getProjectRelativePath().removeLastSegments(1);
      if (inputFile.isLinked() && project.getLocation().isPrefixOf(inputFileLocation))
      {
        relativePath = inputFileLocation.makeRelativeTo(project.getLocation()).removeLastSegments(1);
      }
      // For generated files strip a leading configuration name segment from the object directory.
      if (!relativePath.isEmpty() && isInputFileGenerated
          && relativePath.segment(0).equals(configuration.getName()))
      {
        relativePath = relativePath.removeFirstSegments(1);
      }
      objDirectoryPath = objDirectoryPath.append(relativePath);
    }

    // If the object directory path ends up being empty, we have nothing to say.
    if (objDirectoryPath.isEmpty()) return;

    String quotedObjDirOption = objDirectoryOption.getCommand()
        + CTIProjectCoreUtils.quote(objDirectoryPath.toString());

    flagList.add(quotedObjDirOption);
  }
}
