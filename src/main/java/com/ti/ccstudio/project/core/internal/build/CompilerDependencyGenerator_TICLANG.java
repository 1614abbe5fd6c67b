package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.makegen.gnu.GnuMakefileGenerator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Dependency generator for the TI Clang compiler.
 *
 */
@SuppressWarnings("restriction")
public class CompilerDependencyGenerator_TICLANG extends ADependencyGenerator
{
    /**
     * Constructor.
     */
    public CompilerDependencyGenerator_TICLANG()
    {
    }

    /**
     * Returns the options that make the TI Clang compiler write a dependency file while compiling,
     * or null when the source needs none.
     */
    @Override
    protected String[] doGetDependencyCommandOptions(IPath dependencyFilePath, IPath sourceFilePath, IBuildObject buildContext,
            ITool tool, IConfiguration configuration, boolean needExplicitRuleForFile)
    {
        // Assembly sources get no options, so no dependency file is produced for them.
        if (CommonCorePlugin.isFileOfContentType(sourceFilePath.lastSegment(), "org.eclipse.cdt.core.asmSource"))
        {
            return null;
        }
        if (!needExplicitRuleForFile)
        {
            // A shared pattern rule needs the name as a make expression. For "src/foo.c",
            // $(basename $(<F)) gives "foo.d_raw" in the requested directory.
            dependencyFilePath = dependencyFilePath.removeLastSegments(1).append("$(basename $(<F))")
                    .addFileExtension("d_raw");
        }
        // The quotes keep a path with spaces as one shell argument.
        String mf = MessageFormat.format("-MF\"{0}\"", dependencyFilePath);
        String mt = "-MT\"$(@)\"";
        // With an explicit rule or a per-file configuration, the target is written out rather than
        // taken from $(@). It is the dependency path with the tool's output extension and with
        // spaces escaped. For example, "obj/a b.d" becomes "obj/a\ b.obj" when that extension is
        // "obj".
        if (needExplicitRuleForFile || buildContext instanceof IResourceConfiguration)
        {
            IPath outputFilePath = dependencyFilePath.removeFileExtension().addFileExtension(
                    CompilerOutputNameProvider.getOutputExtension(tool, CTIProjectCoreUtils.getToolChain(configuration)));
            mt = MessageFormat.format("-MT\"{0}\"", GnuMakefileGenerator.escapeWhitespaces(outputFilePath.toString()));
        }
        // -MMD omits system headers. -MP adds an empty rule per header so make survives a deleted
        // header.
        return new String[] { "-MMD", "-MP", mf, mt };
    }

    /**
     * Rewrites a raw dependency file for make. Returns null if it is already marked or processing
     * fails. Otherwise returns the text headed by "# FIXED" and an empty line. An empty input
     * gives an empty string without the marker.
     */
    @Override
    protected String doPostProcessDependencyFile(BufferedReader in, IPath buildDirectory)
    {
        PrintWriter out = null;
        try
        {
            // Create output file
            StringWriter stringOut = new StringWriter();
            out = new PrintWriter(new BufferedWriter(stringOut));

            String lineIn, lineOut = null;
            // Only the first line is checked for the marker, since lineOut is null only before it.
            while ((lineIn = in.readLine()) != null)
            {
                // append mark to output file
                if (lineOut == null)
                {
                    // Read mark from the dependency file to avoid handling d-files twice in parallel build scenario.
                    if (lineIn.contains("# FIXED"))
                    {
                        return null;
                    }

                    // Write mark to the dependency file. This mark is written always to avoid that
                    // multiple threads process the same d-file.
                    out.println("# FIXED");
                    out.println();
                }

                // For each line from the d-file with non-empty content apply modifications and
                // copy result into the output file.
                lineOut = lineIn;
                // Blank and whitespace-only lines pass through untouched.
                if (!lineOut.trim().isEmpty())
                {
                    // Trim leading whitespace (also keeping track of it)
                    boolean beginsWithSpace = false;
                    // Leading whitespace of any length, tabs included, comes back as one space.
                    Matcher m = Pattern.compile("\\s+(\\S.*)").matcher(lineOut);
                    if ((beginsWithSpace = m.matches()))
                    {
                        lineOut = m.group(1);
                    }
                    // Trim whitespace from both ends
                    lineOut = lineOut.trim();

                    // Trim trailing backslash (also keeping track of it)
                    boolean endsWithBackslash = false;
                    // A backslash marks a continuation only when whitespace precedes it.
                    m = Pattern.compile("(.*\\S)\\s+\\\\").matcher(lineOut);
                    if ((endsWithBackslash = m.matches()))
                    {
                        lineOut = m.group(1);
                    }

                    // Trim trailing colon (also keeping track of it)
                    boolean endsWithColon = false;
                    // A trailing colon is removed so it cannot end up inside a path.
                    m = Pattern.compile("(.*\\S)\\s*:").matcher(lineOut);
                    if ((endsWithColon = m.matches()))
                    {
                        lineOut = m.group(1);
                    }

                    // Replace single '\' by '/' (but not if followed by a space)
                    lineOut = lineOut.replaceAll("\\\\(?! )", "/");

                    // Split on ':'. It is necessary to iterate over the result later on in order
                    // to preserve possible ':' in paths (e.g. C:\bla.o)
                    String[] tokens = lineOut.split("\\s*:\\s+", 2);
                    List<String> paths = new LinkedList<String>();
                    List<String> paths_fixed = new LinkedList<String>();

                    // Split each part by whitespace not preceded by '\'. Again, this is to
                    // preserve possible spaces in path names.
                    if (tokens.length > 0)
                    {
                        paths.addAll(Arrays.asList(tokens[0].split("(?<!\\\\)\\s+")));
                    }
                    if (tokens.length == 2)
                    {
                        // Paths after the ':' terminal -> add ':' to the path list as terminal.
                        paths.add(":");
                        // ':' separates target and prerequisites. It is kept as its own entry and
                        // joined without a leading space.
                        paths.addAll(Arrays.asList(tokens[1].split("(?<!\\\\)\\s+")));
                    }

                    // For each entry in the list d_raw file that starts with '/' but it is part of the given build directory
                    // relative file path
                    // can be renamed without build location. For example, a value like "/test/samp.c" will be renamed to
                    // "test/samp.c"
                    for (String pathString : paths)
                    {
                        // Check for separating or terminating character.
                        if (pathString.equals(":"))
                        {
                            paths_fixed.add(pathString);
                            continue;
                        }

                        // remove -> - absolute path is appended by build location
                        // remove -> - after the space character (space is part of the file name)
                        IPath path = Path.fromOSString(pathString.trim().replaceAll("\\\\ ", " "));
                        // Only absolute paths under the build directory become relative. With
                        // build directory "/ws/p/Debug", "/ws/p/Debug/src/a.h" becomes "src/a.h".
                        if (path.isAbsolute() && buildDirectory.isPrefixOf(path))
                        {
                            path = path.makeRelativeTo(buildDirectory);
                        }
                        // escape the space character
                        paths_fixed.add(path.toString().replaceAll(" ", "\\\\ "));
                    }

                    if (!paths_fixed.isEmpty())
                    {
                        lineOut = "";
                        for (String pathString : paths_fixed)
                        {
                            // Entries are joined by single spaces except ':', so "a.o : b.h"
                            // becomes "a.o: b.h".
                            if (!lineOut.isEmpty() && !pathString.equals(":"))
                            {
                                lineOut += ' ' + pathString;
                            }
                            else
                            {
                                lineOut += pathString;
                            }
                        }
                    }

                    // Add them ':' again if the original line was terminated with a ':'
                    if (endsWithColon)
                    {
                        // Restored in reverse order of removal: colon, continuation, then leading
                        // space.
                        lineOut += ":";
                    }
                    // Add back the single '\' if present in the original
                    if (endsWithBackslash)
                    {
                        lineOut += " \\";
                    }
                    // Add back the leading whitespace if present in the original
                    if (beginsWithSpace)
                    {
                        lineOut = " " + lineOut;
                    }
                }
                // Write line out
                out.println(lineOut);
            }

            // Return output file content
            out.flush();
            return stringOut.getBuffer().toString();
        }
        catch (Exception x)
        {
            // log the problem and return no content
            ProjectCorePlugin.log(x);
            // A failure also returns null, the same result as an already marked file.
            return null;
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }
}
