/* Stand-in for the platform plug-in's ResourceExplorerBreadcrumbFileReader (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.resexplorer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Reads the breadcrumb file the resource explorer leaves behind: a properties file mapping path variable
 * names to the locations of downloaded content. The file is given by the system property
 * {@link #PROP__FILE}, by default <code>~/.ti/resourceExplorer.breadcrumb</code>. It is read again whenever
 * it changed.
 */
public class ResourceExplorerBreadcrumbFileReader {

	public static final String PROP__FILE = "com.ti.common.project.core.resourceExplorerBreadcrumbFile"; //$NON-NLS-1$

	public static final ResourceExplorerBreadcrumbFileReader INSTANCE = new ResourceExplorerBreadcrumbFileReader();

	private Map<String, IPath> variables = new LinkedHashMap<String, IPath>();
	private long lastModified = -1;

	private ResourceExplorerBreadcrumbFileReader() {
	}

	public File getFile() {
		String name = System.getProperty(PROP__FILE);
		if (name == null) {
			return new File(new File(System.getProperty("user.home"), ".ti"), "resourceExplorer.breadcrumb"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return new File(name);
	}

	/** @return a copy of the path variables of the breadcrumb file, empty when there is none */
	public synchronized Map<String, IPath> getPathVariablesToLocations() {
		File file = getFile();
		if (!file.isFile()) {
			variables = new LinkedHashMap<String, IPath>();
			lastModified = -1;
		} else if (file.lastModified() != lastModified) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
				Map<String, IPath> read = new LinkedHashMap<String, IPath>();
				for (String name : properties.stringPropertyNames()) {
					read.put(name, new Path(properties.getProperty(name).trim()));
				}
				variables = read;
				lastModified = file.lastModified();
			} catch (IOException x) {
				variables = new LinkedHashMap<String, IPath>();
			}
		}
		return new LinkedHashMap<String, IPath>(variables);
	}
}
