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
 * Dependency generator for the GNU compiler.
 *
 */
@SuppressWarnings("deprecation")
public class CompilerDependencyGenerator_GNU extends ADependencyGenerator
{
    /**
     * Constructor.
     */
    public CompilerDependencyGenerator_GNU()
    {
    }

    /**
     * Returns the options that make the GNU compiler write a dependency file while compiling, or
     * null when the source needs none.
     */
    @Override
    protected String[] doGetDependencyCommandOptions(IPath dependencyFilePath, IPath sourceFilePath, IBuildObject buildContext,
            ITool tool, IConfiguration configuration, boolean needExplicitRuleForFile)
    {
        // Assembly sources get no dependency options, so no dependency file is produced for them.
        if (CommonCorePlugin.isFileOfContentType(sourceFilePath.lastSegment(), "org.eclipse.cdt.core.asmSource"))
        {
            return null;
        }
        if (!needExplicitRuleForFile)
        {
            // Without an explicit rule these options sit in a shared pattern rule, so the file
            // name must be a make expression. For source "src/foo.c", $(basename $(<F)) expands to
            // "foo", giving "foo.d_raw" in the requested directory.
            dependencyFilePath = dependencyFilePath.removeLastSegments(1).append("$(basename $(<F))")
                    .addFileExtension("d_raw");
        }
        // The quotes keep a path containing spaces as one shell argument.
        String mf = MessageFormat.format("-MF\"{0}\"", dependencyFilePath);
        String mt = "-MT\"$(@)\"";
        // An explicit rule or a per-file configuration names the target literally instead of using
        // $(@). The target is the dependency path with its extension swapped for the tool's output
        // extension and spaces escaped for make. For example, "obj/a b.d" becomes "obj/a\ b.obj"
        // when that extension is "obj".
        if (needExplicitRuleForFile || buildContext instanceof IResourceConfiguration)
        {
            IPath outputFilePath = dependencyFilePath.removeFileExtension().addFileExtension(
                    CompilerOutputNameProvider.getOutputExtension(tool, CTIProjectCoreUtils.getToolChain(configuration)));
            mt = MessageFormat.format("-MT\"{0}\"", GnuMakefileGenerator.escapeWhitespaces(outputFilePath.toString()));
        }
        // -MMD leaves system headers out. -MP adds an empty rule per header so make does not stop
        // once a header is deleted.
        return new String[] { "-MMD", "-MP", mf, mt };
    }

    /**
     * Rewrites a raw dependency file for make. Returns null if the file is already marked or
     * processing fails. Otherwise returns the text, starting with the "# FIXED" marker and an
     * empty line. An empty input yields an empty string with no marker.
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
            // lineOut is null only before the first line, so only the first line is checked for
            // the marker and the marker is written once.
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
                // Blank and whitespace-only lines are copied unchanged.
                if (!lineOut.trim().isEmpty())
                {
                    // Trim leading whitespace (also keeping track of it)
                    boolean beginsWithSpace = false;
                    // Any amount of leading whitespace, tabs included, is restored later as a
                    // single space.
                    Matcher m = Pattern.compile("\\s+(\\S.*)").matcher(lineOut);
                    if ((beginsWithSpace = m.matches()))
                    {
                        lineOut = m.group(1);
                    }
                    // Trim whitespace from both ends
                    lineOut = lineOut.trim();

                    // Trim trailing backslash (also keeping track of it)
                    boolean endsWithBackslash = false;
                    // A backslash counts as a continuation only when whitespace precedes it. It is
                    // put back as " \".
                    m = Pattern.compile("(.*\\S)\\s+\\\\").matcher(lineOut);
                    if ((endsWithBackslash = m.matches()))
                    {
                        lineOut = m.group(1);
                    }

                    // Trim trailing colon (also keeping track of it)
                    boolean endsWithColon = false;
                    // A target with nothing after its colon loses the colon here, so it never ends
                    // up inside a path.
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
                        // The ':' entry marks where prerequisites begin. It passes through
                        // unchanged and is joined without a leading space.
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
                        // Other paths keep their form.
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
                            // Entries are joined by single spaces, but ':' attaches to the entry
                            // before it, so "a.o : b.h" comes out as "a.o: b.h".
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
                        // Restored in reverse order of removal: colon, then continuation, then
                        // leading space.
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
            // A failure also returns null, so the caller sees the same result as for an already
            // marked file.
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
