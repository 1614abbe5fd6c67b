/*
 * Builds SysConfig tool command lines by rewriting the flag array before the base generator
 * assembles the line. The input script file and its location are kept in instance fields. The
 * overridden generateCommandLineInfo takes them from the shared CCSMakefileGenerator.state, and
 * the extra overload takes them as arguments; both set them before delegating to the base class.
 * processFlags reads those fields, so it always sees the file from the most recent
 * generateCommandLineInfo call. It first inserts the input script flag, collaborating scripts from
 * other configurations and their context flags, then replaces any compiler flag with one derived
 * from the toolchain.
 */
package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.internal.products.SysConfigProduct;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class SysConfigCommandLineGenerator extends ACommandLineGenerator {

    public SysConfigCommandLineGenerator() {
        super();
    }

    /**
     * Placeholder in option command templates: it is replaced by a quoted value to build a flag,
     * or by the empty string to get the prefix used to recognise existing flags.
     */
    private static final String TOK__VALUE = "${value}"; //$NON-NLS-1$

    /**
     * Per-call state written by generateCommandLineInfo and read by processFlags; a null value in
     * either field makes script insertion a no-op.
     */
    private IFile inputFile;
    private IPath inputFileLocation;

    //--
    // Overrides
    //--

    @Override
    public IManagedCommandLineInfo generateCommandLineInfo(ITool      tool,
                                                           String     commandName,
                                                           String[]   flags,
                                                           String     outputFlag,
                                                           String     outputPrefix,
                                                           String     outputName,
                                                           String[]   inputResources,
                                                           String     commandLinePattern) {
        // Cleared first so that, with no makefile state, a file from an earlier call is not
        // reused.
        inputFile = null;
        inputFileLocation = null;
        if(CCSMakefileGenerator.state != null) {
            // The cast assumes the makefile generator's current resource is a file.
            inputFile = (IFile)CCSMakefileGenerator.state.getCurrentResource();
            inputFileLocation = CCSMakefileGenerator.state.getCurrentResourceLocation();
        }
        return super.generateCommandLineInfo(tool,
                                             commandName,
                                             flags,
                                             outputFlag,
                                             outputPrefix,
                                             outputName,
                                             inputResources,
                                             commandLinePattern);
    }

    /**
     * Generates the command line for an explicitly given input file, without relying on the makefile generator state.
     */
    public final IManagedCommandLineInfo generateCommandLineInfo(ITool      tool,
                                                                 String     commandName,
                                                                 String[]   flags,
                                                                 String     outputFlag,
                                                                 String     outputPrefix,
                                                                 String     outputName,
                                                                 String[]   inputResources,
                                                                 String     commandLinePattern,
                                                                 IFile      inputFile,
                                                                 IPath      inputFileLocation,
                                                                 boolean    isInputFileGenerated) {
        this.inputFile = inputFile;
        this.inputFileLocation = inputFileLocation;
        return super.generateCommandLineInfo(tool,
                                             commandName,
                                             flags,
                                             outputFlag,
                                             outputPrefix,
                                             outputName,
                                             inputResources,
                                             commandLinePattern);
    }

    @Override
    protected String[] processFlags(String[] flags, String[] inputResources, ITool tool) {
        // Copied into a LinkedList because the list returned by Arrays.asList is fixed-size, and
        // the helpers insert and remove entries.
        List<String> flagList = new LinkedList<String>(Arrays.asList(flags));

        // Scripts are inserted before the compiler flag is handled, so the compiler flag always
        // ends up last.
        flags_insertInputScripts(inputFile, inputFileLocation, flagList, tool);
        flags_insertCompiler(flagList, tool);

        return flagList.toArray(new String[flagList.size()]);
    }

    //--
    // Helpers
    //--

    /** Inserts the input script and any collaborating scripts into the flags. */
    private static void flags_insertInputScripts(IFile inputScriptFile, IPath inputScriptFileLocation, List<String> flagList, ITool tool) {
        // Without a file and a location there is nothing to insert, and the flags pass through
        // unchanged.
        if(inputScriptFile == null || inputScriptFileLocation == null) {
            return;
        }
        IOption inputScriptOption = CTIProjectCoreUtils.getOptionByTag(tool, "INPUT_SCRIPT"); //$NON-NLS-1$
        if(inputScriptOption == null) {
            return;
        }

        IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
        SysConfigProduct sysConfigProduct = SysConfigProduct.getProduct(configuration);
        if(sysConfigProduct == null) {
            return;
        }
        else if(sysConfigProduct.getVersion().isOlderThan(Version.parse("1.8.0"))) {
            flagList.add(CTIProjectCoreUtils.quote(inputScriptFileLocation.toString()));
            return;
        }


        IOption optProducts = CTIProjectCoreUtils.getOptionByTag(tool, "PRODUCTS"); //$NON-NLS-1$
        IOption optBoard = CTIProjectCoreUtils.getOptionByTag(tool, "BOARD"); //$NON-NLS-1$
        IOption optDevice = CTIProjectCoreUtils.getOptionByTag(tool, "DEVICE"); //$NON-NLS-1$
        IOption optPackage = CTIProjectCoreUtils.getOptionByTag(tool, "PACKAGE"); //$NON-NLS-1$
        IOption optPart = CTIProjectCoreUtils.getOptionByTag(tool, "PART"); //$NON-NLS-1$

        // Skips the leading run of flags that match the PRODUCTS, BOARD, DEVICE, PACKAGE or PART
        // commands. If the first two flags match and the third does not, insertionIndex stops at
        // 2. If every flag matches, it equals the list size and the script is appended. Options
        // the tool does not define are null and never match.
        int insertionIndex = 0;
        for(insertionIndex = 0; insertionIndex < flagList.size(); insertionIndex++) {
            String nextFlag = flagList.get(insertionIndex).trim();
            if(isFlagInstanceOfOption(nextFlag, optProducts) ||
               isFlagInstanceOfOption(nextFlag, optBoard) ||
               isFlagInstanceOfOption(nextFlag, optDevice) ||
               isFlagInstanceOfOption(nextFlag, optPackage) ||
               isFlagInstanceOfOption(nextFlag, optPart)) {
                continue;
            }
            break;
        }

        // add the input script
        flagList.add(insertionIndex, 
                     inputScriptOption.getCommand().replace(TOK__VALUE, 
                                                            CTIProjectCoreUtils.quote(
                                                                inputScriptFileLocation.toString())));

        // add the collaborating scripts of other configurations
        IOption collaboratingScriptsOption = CTIProjectCoreUtils.getOptionByTag(tool, "COLLABORATING_SCRIPTS"); //$NON-NLS-1$
        if(collaboratingScriptsOption == null) {
            return;
        }
        // Maps each configuration to the SysConfig scripts that collaborate with the input script.
        // The input file itself may appear among them, which is why it is skipped below.
        Map<IConfiguration, Set<IFile>> allCollaboratingScripts = 
            ProjectCoreUtils.findAllCollaboratingSysConfigScripts(inputScriptFile);

        for(Map.Entry<IConfiguration, Set<IFile>> e : allCollaboratingScripts.entrySet()) {
            IConfiguration collaboratingConfiguration = e.getKey();
            // A configuration whose toolchain has no SysConfig tool contributes nothing.
            ITool collaboratingTool = CTIProjectCoreUtils.getSysConfigTool(collaboratingConfiguration.getToolChain());
            if(collaboratingTool == null) {
                // ignore the one with no tool
                continue;
            }
            for(IFile collaboratingScriptFile : e.getValue()) {
                if(collaboratingScriptFile.equals(inputScriptFile)) {
                    // ignore the self
                    continue;
                }
                ITool scriptTool = collaboratingTool;
                // If the script has file-level tool settings, the file-scope tool derived from the
                // configuration's SysConfig tool is used instead. Its CONTEXT value is then read
                // from the per-file settings.
                IResourceInfo   resourceInfo = collaboratingConfiguration.getResourceInfo(collaboratingScriptFile.getProjectRelativePath(), false);
                if(resourceInfo instanceof IFileInfo) {
                    IFileInfo fileInfo = (IFileInfo)resourceInfo;
                    for(ITool fileScopeTool : fileInfo.getTools()) {
                        ITool fileScopeToolSuperClass = fileScopeTool.getSuperClass();
                        if(fileScopeToolSuperClass == collaboratingTool) {
                            scriptTool = fileScopeTool;
                            break;
                        }
                    }
                }

                // add 'collaborating' script
                flagList.add(insertionIndex++, 
                             inputScriptOption.getCommand().replace(TOK__VALUE,
                                                                    CTIProjectCoreUtils.quote(
                                                                        collaboratingScriptFile.getLocation().toString())));

                // add its context
                IOption contextOption = CTIProjectCoreUtils.getOptionByTag(scriptTool, "CONTEXT"); //$NON-NLS-1$
                if(contextOption != null) {
                    String context = (String)contextOption.getValue();
                    // An empty or null context adds no flag, leaving only the script path.
                    if(context != null && !(context.isEmpty())) {
                        flagList.add(insertionIndex++, 
                             contextOption.getCommand().replace(TOK__VALUE,
                                                                CTIProjectCoreUtils.quote(context)));
                    }
                }
            }
        }
    }

    private static void flags_insertCompiler(List<String> flagList, ITool tool) {
        // A tool without a COMPILER option keeps its flags unchanged.
        IOption compilerOption = CTIProjectCoreUtils.getOptionByTag(tool, "COMPILER"); //$NON-NLS-1$
        if(compilerOption == null) {
            return;
        }

        IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(tool);
        ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(configuration);
        // translate toolchain to compiler opt indicator
        String value = null;
        // Maps the configuration's toolchain to the compiler name passed to SysConfig. Other
        // toolchains leave value null and the flags unchanged.
        switch(toolChain) {
            case TI      : value = "ccs"; break; //$NON-NLS-1$
            case TICLANG : value = "ticlang"; break; //$NON-NLS-1$
            case GNU     : value = "gcc"; break; //$NON-NLS-1$
            default      : break;
        }
        if(value == null) {
            return;
        }

        // add the compiler option
        for(Iterator<String> i = flagList.iterator(); i.hasNext(); ) {
            String nextFlag = i.next();
            if(isFlagInstanceOfOption(nextFlag, compilerOption)) {
                // remove the existing option
                i.remove();
            }
        }
        flagList.add(compilerOption.getCommand().replace(TOK__VALUE, value));
    }

    private static boolean isFlagInstanceOfOption(String flag, IOption option) {
        if(option == null) {
            return false;
        }
        // Matches by prefix: the command template with the placeholder removed is compared with
        // the start of the flag. A template such as "--opt ${value}" therefore matches any flag
        // starting with "--opt ", whatever its value.
        return flag.startsWith(option.getCommand().replace(TOK__VALUE, ""));
    }
 }
