package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCoreMessages;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.IProjectCoreDelegateFactory;
import com.ti.common.project.core.internal.build.BuildVerbosityPolicy;
import com.ti.common.project.core.internal.build.ICommandLineGenerationParticipant;
import com.ti.common.project.core.internal.build.temp.ManagedCommandLineGenerator;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.makegen.gnu.GnuMakefileGenerator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Abstract Command Line Generator, basis for writing alternate command line generators.
 */
public abstract class ACommandLineGenerator extends ManagedCommandLineGenerator {

    // === fields ===

    // constants
    /** New line. */
    protected static final String STR_NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$

    /** Empty string. */
    protected static final String STR_EMPTY = ""; //$NON-NLS-1$

    /** Space. Makes code more readable when a Space is needed as an argument. */
    protected static final String STR_SPACE = " "; //$NON-NLS-1$

    /** Underscore. */
    protected static final String STR_UNDERSCORE = "_"; //$NON-NLS-1$

    /** Tab. Makes code more readable when a Tab is needed as an argument. */
    protected static final String STR_TAB = "\t"; //$NON-NLS-1$

    /** Echo suppression make variable. */
    protected static final String STR_AT = "@"; //$NON-NLS-1$

    /** any string. for REGEX. */
    protected static final String RGX__ANY = ".*"; //$NON-NLS-1$

    /** String used to delineate make variable. for REGEX. */
    protected static final String RGX__MAKE_VAR = "\\$\\(.*\\)"; //$NON-NLS-1$

    /** Format for shell wrapper. */
    private static final String FMT__SHELL = "$(shell {0} {1})"; //$NON-NLS-1$

    /** Format for if wrapper. */
    private static final String FMT__IF = "$(if $(strip {0}), {1})"; //$NON-NLS-1$

    /** Writes to a file for output echo. */
    private static final String PIPE_CLEAR = " > "; //$NON-NLS-1$

    private static final String PIPE_APPEND = " >> "; //$NON-NLS-1$

    private static final String CMD_ECHO = "echo"; //$NON-NLS-1$

    private static final String CMD_TYPE = "type"; //$NON-NLS-1$

    private static final String CMD_CAT = "cat"; //$NON-NLS-1$

    /** Project session property. Maximum command length seen for the project. */
    private static final QualifiedName PROP__MAX_COMMAND_LENGTH = new QualifiedName(CCSMakefileGenerator.class.getName(), "MAX_COMMAND_LENGTH"); //$NON-NLS-1$

    /** Length to limit command flag arguments to, to avoid windoze limits. */
    private static Integer commandLengthLimit = null;

    /**
     * Implementation specific.
     * @param toolChain ToolChain configuration data.
     * @return Make variable to suppress command echoing.
     * Normal is '@'. TI is '-@'
     */
    protected static final String OPT_AT(ICommonTypes.ToolChain toolChain) {
        // GNU make's "-" prefix makes make ignore a failing command, and "@" stops make echoing
        // it. TI toolchains get both; all others get only the echo suppression.
        return (toolChain == ICommonTypes.ToolChain.TI) ? "-@" : "@"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Indicates that, if set, the base class may return null for settings that would normally put properties into
     * toolchain-specific system variables (e.g. MSPEnv, TIEnv).
     */
    public boolean ignoreSystemSpecificSettings = false;

    /**
     * CDT entry point override for a customized Command Line Generator. Inserts the invocation of participants into
     * the default processes that may cause the command line to be changed.
     */
    @Override
    public IManagedCommandLineInfo generateCommandLineInfo(ITool command, String commandName, String[] flags, String outputFlag, String outputPrefix,
            String outputName, String[] inputResources, String commandLinePattern) {

        // When this is set, participants are skipped for both flags and input resources. The
        // default processFlags and processInputResources still run.
        boolean isCanonicalizeCommandCall = false;

        // if --canonicalize_options is in list of flags then skip participant processing
        if (flags != null) {
            for (String flag : flags) {
                // Only a flag exactly equal to "--canonicalize_options" counts. A form with an
                // attached value does not.
                if ("--canonicalize_options".equals(flag)) { //$NON-NLS-1$
                    isCanonicalizeCommandCall = true;
                    break;
                }
            }
        }

        // A null flags array skips all flag processing and reaches the base generator as null.
        if (flags != null) {
            // apply default processing
            flags = this.processFlags(flags, inputResources, command);

            if (!isCanonicalizeCommandCall) {
                // apply processing by all participants
                for (IProjectCoreDelegateFactory delegate : CommonProjectCorePlugin.getDefault().getDelegateFactories()) {
                    // Participants run in the order the delegate factories are returned. Each one
                    // receives the flags produced by the previous one, so reordering factories can
                    // change the final command.
                    ICommandLineGenerationParticipant participant = null;

                    if ((participant = delegate.getCommandLineGenerationParticipant()) == null) {
                        // skip delegate with no participant
                        continue;
                    }

                    // participant invocation
                    String[] editedFlags = participant.processFlags(flags, command);

                    // A null result leaves the previous flags in place rather than dropping them.
                    if (editedFlags == null) {
                        // skip invalid edit
                        continue;
                    }

                    // apply changes
                    flags = editedFlags;
                }
            }
        }

        // Flags are processed first, so processInputResources receives the already-edited flags.
        if (inputResources != null) {
            // apply default processing
            inputResources = this.processInputResources(flags, inputResources, command);

            if (!isCanonicalizeCommandCall) {
                // apply processing by all participants
                for (IProjectCoreDelegateFactory delegate : CommonProjectCorePlugin.getDefault().getDelegateFactories()) {
                    ICommandLineGenerationParticipant participant = null;

                    if ((participant = delegate.getCommandLineGenerationParticipant()) == null) {
                        continue;
                    }

                    String[] editedInputResources = participant.processInputResources(inputResources, command);

                    if (editedInputResources == null) {
                        // skip invalid edit
                        continue;
                    }

                    // apply changes
                    inputResources = editedInputResources;
                }
            }
        }

        // continue with normal CDT processing
        return doGenerateCommandLineInfo(command, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, commandLinePattern);
    }

    /**
     * Default processing of the flags, before the participants are applied.
     * @param flags Flags of the command.
     * @param inputResources Input resources of the command.
     * @param command Tool the command belongs to.
     * @return Processed flags.
     */
    protected String[] processFlags(String[] flags, String[] inputResources, ITool command) {
        // default implementation does nothing
        return flags;
    }

    /**
     * Default processing of the input resources, before the participants are applied.
     * @param flags Flags of the command.
     * @param inputResources Input resources of the command.
     * @param command Tool the command belongs to.
     * @return Processed input resources.
     */
    protected String[] processInputResources(String[] flags, String[] inputResources, ITool command) {
        // default implementation does nothing
        return inputResources;
    }

    /**
     * Override this normally or get some default processing in the generation. <br>
     * calls to <code>super()</code> here will include default processing for the buildfile generation.
     * @return {@link IManagedCommandLineInfo}
     */
    protected IManagedCommandLineInfo doGenerateCommandLineInfo(ITool command, String commandName, String[] flags, String outputFlag, String outputPrefix,
            String outputName, String[] inputResources, String commandLinePattern) {
        // Overrides that skip calling this lose the base class command line construction.
        return super.generateCommandLineInfo(command, commandName, flags, outputFlag, outputPrefix, outputName, inputResources, commandLinePattern);
    }

    // Compile a string into a makefile with the actual flags expanded
    /**
     * Constructs a command and appends it to the command string builder, enclosed in an output echo shell command.
     * @param flags Array of Flag strings to write out to the makefile.
     * @param destFile Qualified filename for the targetfile to where the flags will be written when the makefile
     * invokes the command.
     * @param sbCmd String Builder. Collects command sequence for processing.
     */
    protected static void genFlagsToFile(String[] flags, IPath destFile, StringBuilder sbCmd) {
        // echo all flags to arg_file
        genFlagsToFile(flags, null, 0, null, destFile, sbCmd);
    }

    /**
     * Constructs a command and appends it to the command string builder, enclosed in an output echo shell command.
     * @param flags Array of Flag strings to write out to the makefile.
     * @param filter Regular REGEX expression enclosing a filter expression on each flag. The value set in the output
     * command is the value of the 'group' selection in the filter expression.
     * @param matchGroup Number of the group in the REGEX expression that the output command flag will be taken from.
     * @param overflow - list of strings that didn't match the filter
     * @param destFile Qualified filename for the targetfile to where the flags will be written when the makefile
     * invokes the command.
     * @param sbCmd String Builder. Collects command sequence for processing.
     */
    protected static void genFlagsToFile(String[] flags, String filter, int matchGroup, List<String> overflow, IPath destFile, StringBuilder sbCmd) {
        // build the strings
        List<StringBuilder> flagListChunks = new LinkedList<StringBuilder>();
        // Two chunk lists are built side by side. The unfiltered chunks feed the echo lines shown
        // in the build output, and the filtered chunks are written to the destination file. Each
        // list starts with one empty builder, so neither list is ever empty.
        StringBuilder sb = new StringBuilder();
        flagListChunks.add(sb);

        List<StringBuilder> flagListChunks_filtered = new LinkedList<StringBuilder>();
        StringBuilder sb_filtered = new StringBuilder();
        flagListChunks_filtered.add(sb_filtered);

        // With a null filter every flag passes unchanged and overflow is never touched, so it may
        // be null. With a filter, overflow must be non-null.
        Pattern pattern = (filter != null) ? Pattern.compile(filter) : null;

        for (String flagGroup : flags) {
            // tokenize the flag groups
            for (String flag : ToolArgumentParser.preParseLine(flagGroup)) {
                // for echo to file process
                sb.append(new StringBuilder(STR_SPACE).append(flag).toString());
                // The check runs after appending, so a chunk is closed only once it exceeds the
                // limit, and it keeps the flag that pushed it over. With a limit of 8000, a chunk
                // at 7995 that gets " --abc=12345" (12 chars) reaches 8007, and a new chunk
                // starts. The trailing chunk may therefore stay empty.
                if (sb.length() > getCommandLengthLimit()) {
                    flagListChunks.add(sb = new StringBuilder());
                }

                // if there's a filter ...
                String flag_filtered = null;

                if (pattern != null) {
                    Matcher m = pattern.matcher(flag);

                    // matches() needs the whole flag to match, not a substring. matchGroup must
                    // exist in the pattern. If that group took no part in the match, group()
                    // returns null, and the flag lands in neither the file nor overflow.
                    if (m.matches()) {
                        flag_filtered = m.group(matchGroup);
                    } else {
                        overflow.add(flag);
                    }
                } else {
                    flag_filtered = flag;
                }

                // for get args form file process
                if (flag_filtered != null) {
                    sb_filtered.append(new StringBuilder(STR_SPACE).append(flag_filtered).toString());
                    if (sb_filtered.length() > getCommandLengthLimit()) {
                        flagListChunks_filtered.add(sb_filtered = new StringBuilder());
                    }
                }
            }
        }

        // insert the echo-to-file segments
        for (StringBuilder sbFlagChunk : flagListChunks_filtered) {
            // Empty chunks are skipped inside genEchoToFile. Whether the first chunk truncates or
            // appends depends on sbCmd being empty on entry.
            genEchoToFile(sbFlagChunk.toString(), destFile, sbCmd);
        }

        // build and insert @echo segments
        if (BuildVerbosityPolicy.INSTANCE.echoToolCommand()) {
            // The echo lines are inserted at the front only after the file commands were appended.
            // Inserting them earlier would make sbCmd non-empty and turn the first ">" into ">>",
            // so flags from a previous run would remain in the file.
            sb = new StringBuilder();

            // reusing flags title for now to keep file compact, but could be a different message.
            String label = CommonProjectCoreMessages.commandLineGenerator_flags;

            for (StringBuilder sbFlagChunk : flagListChunks) {
                if (sbFlagChunk.length() == 0) {
                    continue;
                }
                // Each non-empty chunk becomes one echo prefixed with "@", so make does not print
                // the echo command itself. Only the first chunk carries the flags label; the rest
                // carry the continued label.
                sb.append(new StringBuilder(STR_AT).append(GnuMakefileGenerator.escapedEcho(new StringBuilder(label).append(sbFlagChunk.toString()).toString()))
                        .append(STR_TAB).toString());
                label = CommonProjectCoreMessages.commandLineGenerator_flagsContinued;
            }
            sbCmd.insert(0, sb);
        }
    }

    /***
     * Appends an echo shell command to the command string builder.
     * @param string String to enclose in an echo shell command.
     * @param destFile Qualified filename for the output file where the echo output will be stored.
     * @param sb String Builder accumulating the list of shell commands to be added to the makefile.
     */
    protected static void genEchoToFile(String string, IPath destFile, StringBuilder sb) {

        // Null or blank input emits nothing; otherwise the trimmed text is used.
        if (string == null || (string = string.trim()).length() == 0) {
            return;
        }
        // The first command written into an empty builder truncates the destination file, and
        // every later one appends to it.
        String pipeOp = (sb.length() == 0) ? PIPE_CLEAR : PIPE_APPEND;

        // For example, text "-O2 -g" yields "$(shell echo -O2 -g > F)", where F is the quoted
        // destination path.
        String cmd = fShell(CMD_ECHO, new StringBuilder(string).append(pipeOp).append(CTIProjectCoreUtils.quote(destFile.toString())).toString());

        // wrap make var's in an 'if(strip) to eliminate empty strings.
        if (string.matches(RGX__MAKE_VAR)) {
            // The whole trimmed text must start with "$(" and end with ")". Since ".*" is greedy,
            // "$(A) -x $(B)" also qualifies. The wrapper writes nothing when the expansion is
            // empty or only whitespace.
            cmd = fIf(string, cmd);
        }
        sb.append(new StringBuilder(cmd).append(STR_NEWLINE).append(STR_TAB).toString());
    }

    /***
     * Appends an concatenate shell command to the command string builder.
     * @param sourceFile Qualified filename for the input file to the concatenate command.
     * @param destFile - qualified filename of the destination file where the contents of the sourceFile will be
     * appended.
     * @param sb String Builder accumulating the list of shell commands to be added to the makefile.
     */
    protected static void genCatToFile(IPath sourceFile, IPath destFile, StringBuilder sb) {

        String pipeOp = (sb.length() == 0) ? PIPE_CLEAR : PIPE_APPEND;
        // "type" prints a file in the Windows shell and "cat" does so elsewhere; either way the
        // output is redirected into destFile.
        String cmd = Platform.OS_WIN32.equals(Platform.getOS()) ? CMD_TYPE : CMD_CAT;
        cmd = fShell(cmd, new StringBuilder(CTIProjectCoreUtils.quote(sourceFile.toString())).append(pipeOp).append(CTIProjectCoreUtils.quote(destFile.toString()))
                .toString());
        sb.append(new StringBuilder(cmd).append(STR_NEWLINE).append(STR_TAB).toString());
    }

    /**
     * Create a 'shell' value substitution, using the supplied command as a shell command.
     * @param cmd shell command.
     * @param arg command arguments.
     * @return Formatted shell string.
     */
    protected static String fShell(String cmd, String arg) {
        // fShell("cat", "a > b") gives "$(shell cat a > b)". Arguments are substituted as values,
        // so quotes or braces inside them are not interpreted by MessageFormat.
        return MessageFormat.format(FMT__SHELL, new Object[] { cmd, arg });
    }

    /**
     * Create a 'if' value substitution, using the supplied condition as the conditional.
     * @param condition conditional text.
     * @param cmd command executed if the condition is not empty.
     * @return Formatted if string.
     */
    protected static String fIf(String condition, String cmd) {
        // fIf("$(X)", "cmd") gives "$(if $(strip $(X)), cmd)". Make runs cmd only when $(X)
        // expands to something other than whitespace.
        return MessageFormat.format(FMT__IF, new Object[] { condition, cmd });
    }

    /**
     * @return Length to limit command flag arguments to, to avoid windoze limits.
     */
    protected static int getCommandLengthLimit() {

        // The limit is computed on first use and then cached for the life of the class. Later
        // changes to the OS properties are not seen.
        if (commandLengthLimit == null) {
            if (Platform.OS_WIN32.equals(Platform.getOS())) {

                // Windows stinks.
                Version osVersion = Version.parse(System.getProperty("os.version")); //$NON-NLS-1$
                // If Version.parse returns null, the lower 1800 limit is used.
                if (osVersion != null && !osVersion.isOlderThan(Version.parse("5.1"))) {
                    commandLengthLimit = 8000;
                } else {
                    commandLengthLimit = 1800;
                }
            } else {
                // arbitrary limit. If text is larger; then a file will be referenced.
                commandLengthLimit = 100000;
            }
        }
        // The limit is compared against chunk lengths that include the leading space of each flag.
        return commandLengthLimit.intValue();
    }

    /**
     * Sets the max command length property of a project to 0.
     * @param project Project to set the property on.
     */
    public static void resetMaxCommandLengthProperty(IProject project) {
        try {
            // This stores 0 rather than removing the property; getMaxCommandLengthProperty reports
            // 0 in both cases.
            project.setSessionProperty(PROP__MAX_COMMAND_LENGTH, Integer.valueOf(0));
        } catch (CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
    }

    /**
     * Sets the project session max command length property to a new value, <b><i>IF</i></b> the new value is greater
     * than the old value.
     * @param project Project to set the property on.
     * @param commandLength New value for the property.
     */
    public static void updateMaxCommandLengthProperty(IProject project, int commandLength) {
        // The stored value only grows until it is reset. Because a missing property reads as 0,
        // zero or negative lengths are never stored. A CoreException is logged, not rethrown.
        try {
            // only want to update if we have a new max value;
            if (commandLength > getMaxCommandLengthProperty(project)) {
                project.setSessionProperty(PROP__MAX_COMMAND_LENGTH, Integer.valueOf(commandLength));
            }

        } catch (CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
    }

    /**
     * Fetches the Max Command Length project session property, and returns its value.
     * @param project Project to fetch the property from.
     * @return Property integer value.
     */
    public static int getMaxCommandLengthProperty(IProject project) {
        try {
            // A null or inaccessible project, a missing property and a CoreException all yield 0.
            // The cast requires that only Integer values are stored under this key.
            if ((project != null) && project.isAccessible()) {
                Integer prop_maxCommandLength = (Integer) project.getSessionProperty(PROP__MAX_COMMAND_LENGTH);

                if (prop_maxCommandLength == null) {
                    return 0;
                } else {
                    return prop_maxCommandLength.intValue();
                }
            }
        } catch (CoreException cx) {
            ProjectCorePlugin.log(cx);
        }
        return 0;
    }
}
