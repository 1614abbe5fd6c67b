package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Dependency generator for the TI compiler.
 *
 */
@SuppressWarnings("deprecation")
public class CompilerDependencyGenerator_TI extends ADependencyGenerator
{
    /**
     * Constructor.
     */
    public CompilerDependencyGenerator_TI()
    {
    }

    /**
     * Returns the TI compiler options that write a dependency file during compilation. Unlike the
     * GNU generator, assembly sources are not excluded.
     */
    @Override
    protected String[] doGetDependencyCommandOptions(IPath dependencyFilePath, IPath sourceFilePath, IBuildObject buildContext,
            ITool tool, IConfiguration configuration, boolean needExplicitRuleForFile)
    {
        if (!needExplicitRuleForFile)
        {
            // Without an explicit rule the name is a make expression. For "src/foo.c", $(basename
            // $(<F)) gives "foo.d_raw" in the requested directory.
            dependencyFilePath = dependencyFilePath.removeLastSegments(1).append("$(basename $(<F))")
                    .addFileExtension("d_raw");
        }
        // The quotes keep a dependency path with spaces as one argument.
        return new String[] { "--preproc_with_compile",
                MessageFormat.format("--preproc_dependency=\"{0}\"", dependencyFilePath.toString()) };
    }

    /**
     * Rewrites the raw file like the GNU generator and then appends an empty rule for every
     * prerequisite found. Returns null if the file is already marked or processing fails. An empty
     * input yields a single empty line with no marker.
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

            // Rewritten prerequisites are collected in input order for the rules written after all
            // lines. Duplicates are kept.
            List<String> prerequisites = new LinkedList<String>();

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
                // Blank and whitespace-only lines are copied unchanged.
                if (!lineOut.trim().isEmpty())
                {
                    // Trim leading whitespace (also keeping track of it)
                    boolean beginsWithSpace = false;
                    // Leading whitespace of any length comes back as a single space.
                    Matcher m = Pattern.compile("\\s+(\\S.*)").matcher(lineOut);
                    if ((beginsWithSpace = m.matches()))
                    {
                        lineOut = m.group(1);
                    }
                    // Trim whitespace from both ends
                    lineOut = lineOut.trim();

                    // Trim trailing backslash (also keeping track of it)
                    boolean endsWithBackslash = false;
                    // A backslash is a continuation only when whitespace precedes it.
                    m = Pattern.compile("(.*\\S)\\s+\\\\").matcher(lineOut);
                    if ((endsWithBackslash = m.matches()))
                    {
                        lineOut = m.group(1);
                    }

                    // Trim trailing colon (also keeping track of it)
                    boolean endsWithColon = false;
                    // A trailing colon is removed so it cannot become part of a path.
                    m = Pattern.compile("(.*\\S)\\s*:").matcher(lineOut);
                    if ((endsWithColon = m.matches()))
                    {
                        lineOut = m.group(1);
                    }

                    // Replace double '\\' by single '\'
                    lineOut = lineOut.replaceAll("\\\\\\\\", "\\\\");
                    // Replace single '\' by '/' (but not if followed by a space)
                    lineOut = lineOut.replaceAll("\\\\(?! )", "/");

                    // Split on ':'. It is necessary to iterate over the result later on in order
                    // to preserve possible ':' in paths (e.g. C:\bla.o)
                    String[] tokens = lineOut.split("\\s*:\\s+", 2);

                    // Make absolute paths inside the build directory relative to it
                    for (int i = 0; i < tokens.length; i++)
                    {
                        // remove -> - absolute path is appended by build location
                        // remove -> - after the space character (space is part of the file name)
                        IPath path = Path.fromOSString(tokens[i].trim().replaceAll("\\\\ ", " "));
                        // Each side of the colon is taken as one whole path and is not split on
                        // whitespace. With build directory "/ws/p/Debug", "/ws/p/Debug/src/a.h"
                        // becomes "src/a.h".
                        if (path.isAbsolute() && buildDirectory.isPrefixOf(path))
                        {
                            path = path.makeRelativeTo(buildDirectory);
                        }
                        // escape the space character
                        tokens[i] = path.toString().replaceAll(" ", "\\\\ ");
                    }

                    // Rejoining normalises the separator to ": " whatever spacing the input had.
                    if (tokens.length > 0)
                    {
                        // Build resulting line from still existing tokens
                        lineOut = tokens[0];
                        if (tokens.length == 2)
                        {
                            lineOut += ": " + tokens[1];
                        }
                    }

                    // Fix for no rule prerequisite to the existing file case. This avoids situation after source file removal.
                    // If the line is split at a colon (dep list rule line) the second part is a prerequisite which needs
                    // to be copied into the prerequisite list for later use.
                    if (tokens.length == 2)
                    {
                        // The stored prerequisite is already relative and space-escaped, matching
                        // the rule line.
                        prerequisites.add(tokens[1]);
                    }

                    // Add them ':' again if the original line was terminated with a ':'
                    if (endsWithColon)
                    {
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

            // Fix for no rule prerequisite to the existing file case. This avoids situation after source file removal
            // (empty line has been added before).
            out.println();
            // Each prerequisite becomes an empty rule such as "src/a.h:" followed by a blank line,
            // so make does not stop after that file is removed.
            for (String prerequisite : prerequisites)
            {
                out.println(prerequisite + ":\n");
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
