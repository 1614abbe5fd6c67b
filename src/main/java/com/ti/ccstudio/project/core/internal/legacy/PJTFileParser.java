package com.ti.ccstudio.project.core.internal.legacy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reader of legacy ".pjt" project files.
 * <p>
 * A project file is INI-like: a header comment naming the file format and its version, then
 * <code>[sections]</code> of <code>key=value</code> lines. The <code>[Project Settings]</code>
 * section holds the project directory, type, CPU family, tools and configurations; the
 * <code>[Source Files]</code> section lists the sources; sections named
 * <code>["Tool" Settings: "Config"]</code> hold the options of a tool in one configuration.
 * Keys may repeat within a section, so each section keeps all its entries in file order.
 */
public class PJTFileParser
{
	/** File extension of legacy project files. */
	public static final String FILE_EXTENSION = "pjt"; //$NON-NLS-1$

	/** Section holding the general project settings. */
	public static final String SECTION__PROJECT_SETTINGS = "Project Settings"; //$NON-NLS-1$

	/** Section listing the source files. */
	public static final String SECTION__SOURCE_FILES = "Source Files"; //$NON-NLS-1$

	/** Section listing the projects this project depends on. */
	public static final String SECTION__PROJECT_DEPENDENCIES = "Project Dependencies"; //$NON-NLS-1$

	/** Text that the header line of a legacy project file contains. */
	private static final String HEADER = "Project File"; //$NON-NLS-1$

	/** Header version, e.g. "Version 2.0". */
	private static final Pattern PATTERN__VERSION = Pattern.compile("Version\\s+([0-9.]+)"); //$NON-NLS-1$

	/** Tool settings section name, e.g. "Compiler" Settings: "Debug". */
	private static final Pattern PATTERN__TOOL_SECTION =
		Pattern.compile("\"(.+?)\"\\s+Settings:\\s+\"(.+?)\""); //$NON-NLS-1$

	/** The parsed file. */
	private final File file;

	/** Version named by the header, or null. */
	private String version;

	/** Section name to its entries, in file order. */
	private final Map<String, List<Map.Entry<String, String>>> sections =
		new LinkedHashMap<String, List<Map.Entry<String, String>>>();

	/**
	 * @param file The ".pjt" file to read; call {@link #parse()} before querying.
	 */
	public PJTFileParser(File file)
	{
		this.file = file;
	}

	/**
	 * Checks whether the given file is a readable legacy project file: it must carry the ".pjt"
	 * extension and contain a <code>[Project Settings]</code> section.
	 */
	public static boolean isPJTFile(File file)
	{
		if (file == null || !file.isFile()
			|| !file.getName().toLowerCase().endsWith("." + FILE_EXTENSION)) //$NON-NLS-1$
		{
			return false;
		}

		try (BufferedReader reader = openReader(file))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.trim().equalsIgnoreCase("[" + SECTION__PROJECT_SETTINGS + "]")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					return true;
				}
			}
		}
		catch (IOException x)
		{
			// unreadable files are not project files
		}
		return false;
	}

	/**
	 * Reads the file. Comment lines start with ';' or '#'; a comment on the first lines that names
	 * the project file format gives the version.
	 */
	public void parse() throws IOException
	{
		sections.clear();
		version = null;

		try (BufferedReader reader = openReader(file))
		{
			List<Map.Entry<String, String>> current = null;
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty())
				{
					continue;
				}
				if (line.startsWith(";") || line.startsWith("#")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					if (version == null && line.contains(HEADER))
					{
						Matcher m = PATTERN__VERSION.matcher(line);
						if (m.find())
						{
							version = m.group(1);
						}
					}
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					String name = line.substring(1, line.length() - 1).trim();
					current = sections.get(name);
					if (current == null)
					{
						sections.put(name, current = new ArrayList<Map.Entry<String, String>>());
					}
					continue;
				}
				int eq = line.indexOf('=');
				if (current != null && eq > 0)
				{
					current.add(Map.entry(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
				}
			}
		}
	}

	private static BufferedReader openReader(File file) throws IOException
	{
		return new BufferedReader(new InputStreamReader(new FileInputStream(file),
			StandardCharsets.ISO_8859_1));
	}

	/** Format version named by the file header (e.g. "2.0"), or null when the header has none. */
	public String getVersion()
	{
		return version;
	}

	/** All values of <code>key</code> in <code>section</code>, unquoted, in file order. */
	public List<String> getAll(String section, String key)
	{
		List<Map.Entry<String, String>> entries = sections.get(section);
		if (entries == null)
		{
			return Collections.emptyList();
		}
		List<String> values = new ArrayList<String>();
		for (Map.Entry<String, String> e : entries)
		{
			if (e.getKey().equalsIgnoreCase(key))
			{
				values.add(unquote(e.getValue()));
			}
		}
		return values;
	}

	/** The first value of <code>key</code> in <code>section</code>, unquoted, or null. */
	public String get(String section, String key)
	{
		List<String> values = getAll(section, key);
		return values.isEmpty() ? null : values.get(0);
	}

	/** The directory the project's relative paths start from. */
	public File getProjectDirectory()
	{
		// The recorded directory is where the project was saved; relative paths follow the file
		// itself, which may have been moved since.
		return file.getAbsoluteFile().getParentFile();
	}

	/** "Executable" or "Library", or null. */
	public String getProjectType()
	{
		return get(SECTION__PROJECT_SETTINGS, "ProjectType"); //$NON-NLS-1$
	}

	/** CPU family, e.g. "TMS320C28XX", or null. */
	public String getCPUFamily()
	{
		return get(SECTION__PROJECT_SETTINGS, "CPUFamily"); //$NON-NLS-1$
	}

	/** Build configuration names in file order. */
	public List<String> getConfigurations()
	{
		return getAll(SECTION__PROJECT_SETTINGS, "Config"); //$NON-NLS-1$
	}

	/** Build tool names in file order. */
	public List<String> getTools()
	{
		return getAll(SECTION__PROJECT_SETTINGS, "Tool"); //$NON-NLS-1$
	}

	/** Source file paths as written in the file (relative to the project directory or absolute). */
	public List<String> getSourceFiles()
	{
		return getAll(SECTION__SOURCE_FILES, "Source"); //$NON-NLS-1$
	}

	/** Paths of the project files of the projects this project depends on. */
	public List<String> getProjectDependencies()
	{
		return getAll(SECTION__PROJECT_DEPENDENCIES, "Source"); //$NON-NLS-1$
	}

	/**
	 * The options of <code>tool</code> in configuration <code>config</code>: all "Options" lines of
	 * its settings section joined by blanks, or null when there is no such section.
	 */
	public String getToolOptions(String tool, String config)
	{
		for (String name : sections.keySet())
		{
			Matcher m = PATTERN__TOOL_SECTION.matcher(name);
			if (m.matches() && m.group(1).equals(tool) && m.group(2).equals(config))
			{
				List<Map.Entry<String, String>> entries = sections.get(name);
				StringBuilder options = new StringBuilder();
				for (Map.Entry<String, String> e : entries)
				{
					if (e.getKey().equalsIgnoreCase("Options")) //$NON-NLS-1$
					{
						if (options.length() > 0)
						{
							options.append(' ');
						}
						options.append(e.getValue());
					}
				}
				return options.toString();
			}
		}
		return null;
	}

	/** Strips one pair of surrounding double quotes. */
	private static String unquote(String value)
	{
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return value.substring(1, value.length() - 1);
		}
		return value;
	}
}
