/*
 * Writes the CDT build variables visible in one scope to a text file; the scope is a
 * configuration, a project's active configuration or the workspace. A caller builds a
 * MacroExporter with a target file and a Scope, then calls run, which picks the variable source
 * and hands the array to writeMacros. Each variable is written, sorted by name, as [type] NAME =
 * value. VariableType turns CDT's integer value type into the bracketed name, and fromString reads
 * such a name back.
 */
package com.ti.ccstudio.project.core.internal.variables;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class MacroExporter
{
	
	public enum VariableType
	{
		STRING		("string",		1),
		STRING_LIST ("stringList",	2),
		PATH		("path",		7),
		PATH_LIST	("pathList",	8),
		FILE		("file",		3),
		FILE_LIST	("fileList",	4),
		DIR			("dir",			5),
		DIR_LIST	("dirList",		6),
		UNKNOWN;
		
		/**
		 * Enum constructors may not touch the enum's own static fields, so the lookup maps live in
		 * this holder class, which is initialized on first use from inside the constructors.
		 */
		private static final class Static
		{
			private static final Map<String, VariableType> STRING_TYPE_INDEX = new HashMap<String, VariableType>();
			private static final Map<Integer, VariableType> INTEGER_TYPE_INDEX = new HashMap<Integer, VariableType>();
		}
		
		private final String type;
		
		private final int typeInt;
		
		VariableType()
		{
			this(null, 0);
		}

		VariableType(String type, int intValue)
		{
			this.type = type;
			this.typeInt = intValue;
			
			// UNKNOWN registers under 0, so fromInt(0) and any unlisted code both return UNKNOWN.
			Static.INTEGER_TYPE_INDEX.put(intValue, this);
			
			if (type != null)
				Static.STRING_TYPE_INDEX.put(type, this);
		}
		
		public static VariableType fromString(String s)
		{
			if (s == null || (s = s.trim()).length() == 0)
				return null;
			
			// Brackets are stripped so the written form parses back: [pathList] gives PATH_LIST,
			// unmatched text gives UNKNOWN, and blank or null input gives null.
			s = s.replaceAll("[\\[\\]]", "");
			VariableType v = Static.STRING_TYPE_INDEX.get(s);	
			
			if (v != null)
				return v;
			else
				return UNKNOWN;
		}
		
		public static VariableType fromInt(int i)
		{
			VariableType v = Static.INTEGER_TYPE_INDEX.get(i);	
			
			if (v != null)
				return v;
			else
				return UNKNOWN;
		}

		public String toString()
		{
			// UNKNOWN has no type string, so it prints its constant name.
			if (this.type != null)
				return this.type;
			else
				return super.toString();
		}
		
		public int toInt()
		{
			return this.typeInt;
		}
	}
	
	/**
	 * Fetched once when the class loads and shared by every exporter.
	 */
	private static IUserVarSupplier buildVarSupplier = CCorePlugin.getUserVarSupplier();
	
	private final File macroFile;
	private final Scope scope;
	
	public static class Scope
	{
		public final IProject project;
		public final ICConfigurationDescription configuration;
		
		public Scope()
		{
			this(null, null);
		}
		
		public Scope(IProject project)
		{
			this(project, null);
		}
		
		/**
		 * The project is taken from the configuration's project description; configuration is
		 * non-null only through this constructor.
		 */
		public Scope(ICConfigurationDescription configuration)
		{
			this(configuration.getProjectDescription().getProject(), configuration);
		}
		
		private Scope(IProject project, ICConfigurationDescription configuration)
		{
			this.project = project;
			this.configuration = configuration;
		}
		
		public String getLabel() 
		{
			if (this.configuration != null)
				return NLS.bind(ProjectCoreMessages.macroExporter_scope_configuration, this.configuration.getName(), this.project.getName());
			
			else if (this.project != null)
				return NLS.bind(ProjectCoreMessages.macroExporter_scope_project, this.project.getName());
			
			else
				return ProjectCoreMessages.macroExporter_scope_workspace;
		}
	}
	
	public MacroExporter(File macroFile, Scope scope)
	{
		this.macroFile = macroFile;
		this.scope = scope;
	}
	
	public void run(IProgressMonitor monitor) throws CoreException
	{
		if (monitor == null)
			monitor = new NullProgressMonitor();
		
		ICConfigurationDescription configuration = this.scope.configuration;
		
		// A project scope without a C project description keeps configuration null and so falls
		// back to workspace variables.
		if (configuration == null && this.scope.project != null)
		{
			ICProjectDescription project = CoreModel.getDefault().getProjectDescription(this.scope.project, false);
			
			if (project != null)
				configuration = project.getActiveConfiguration();
		}
		
		ICdtVariable[] macros = null;
		if (configuration != null)
			macros = buildVarSupplier.getMacros(configuration);
		else
			macros = buildVarSupplier.getWorkspaceVariablesCopy().getMacros();
		
		writeMacros(macros, this.macroFile);
	}
	
	private void writeMacros(ICdtVariable[] macros, File macroFile)
	{
		if (macros == null)
			macros = new ICdtVariable[0];
		
		List<ICdtVariable> macros_sorted = new LinkedList<ICdtVariable>(Arrays.asList(macros));
		
		// Sorted with String.compareTo on names, so the order is case-sensitive: B comes before a.
		Collections.sort(macros_sorted, new Comparator<ICdtVariable>() {
												public int compare(ICdtVariable o1, ICdtVariable o2) {
													return o1.getName().compareTo(o2.getName());
												}});
		
		macros = macros_sorted.toArray(new ICdtVariable[macros_sorted.size()]);
		
		PrintWriter w = null;
			
		// A relative target is resolved against the project's location.
		if (!macroFile.isAbsolute())
		{
			String relativePath = this.scope.project.getLocation().toOSString() + File.separator + macroFile.getPath();
			macroFile = new File(relativePath);
		}
		
		try	{
			w = new PrintWriter(new BufferedWriter(new FileWriter(macroFile)));
			
			// The two embedded newlines plus println's own line end leave blank lines after the
			// header.
			w.println("# Generated for variable scope: " + this.scope.getLabel() + "\n\n");
			
			for (ICdtVariable macro : macros)
			{
				
				VariableType type = VariableType.fromInt(macro.getValueType());
				// List values are joined with ||, so [a, b] becomes a||b, and an empty list leaves
				// the value blank.
				if (type == VariableType.STRING_LIST || type == VariableType.PATH_LIST || type == VariableType.FILE_LIST || type == VariableType.DIR_LIST)
				{
					StringBuilder sb = new StringBuilder();
					String separator = "";
					for (String s : macro.getStringListValue())
					{
						sb.append(separator);
						separator = "||";
						sb.append(s);
					}
					w.println(MessageFormat.format("[{0}] {1} = {2}", type, macro.getName(), sb.toString()));
				}
				else
				{
					w.println(MessageFormat.format("[{0}] {1} = {2}", type, macro.getName(), macro.getStringValue()));
				}
			}
		}
	 	catch (Exception x)	{
	 		  // Write failures are logged rather than thrown, so run returns normally and the
	 		  // finally block still closes the writer.
	 		  ProjectCorePlugin.log(x);	
		}
		finally	{
			if (w != null)
				w.close();
		}
	}
}
