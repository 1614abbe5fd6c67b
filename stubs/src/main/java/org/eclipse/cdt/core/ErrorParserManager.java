/* Stand-in for Eclipse CDT's ErrorParserManager (not available here): the members this plug-in and the builder stand-in call. */
package org.eclipse.cdt.core;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Hands problems that error parsers find to a marker generator, on behalf of a project. As an output stream it
 * takes a build's output and gives each line to its error parsers (the first one that takes the line ends it).
 */
public class ErrorParserManager extends OutputStream {
	/** Builder argument holding the ';'-separated ids of the error parsers to use. */
	public static final String PREF_ERROR_PARSER = CCorePlugin.PLUGIN_ID + ".errorOutputParser"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_ERROR_PARSER = CCorePlugin.PLUGIN_ID + ".ErrorParser"; //$NON-NLS-1$

	private final IProject fProject;
	private final IMarkerGenerator fMarkerGenerator;

	private final URI fWorkingDirectory;
	private final List<IErrorParser> fErrorParsers = new ArrayList<>();
	private final ByteArrayOutputStream fLine = new ByteArrayOutputStream();
	private int fErrorCount;
	private int fWarningCount;

	public ErrorParserManager(IProject project, IMarkerGenerator markerGenerator) {
		this(project, null, markerGenerator, new String[0]);
	}

	/**
	 * @param workingDirectory where the build runs; relative file names in the output are resolved from it
	 * @param parsersIDs the error parsers to use; null for all contributed ones
	 */
	public ErrorParserManager(IProject project, URI workingDirectory, IMarkerGenerator markerGenerator,
			String[] parsersIDs) {
		fProject = project;
		fMarkerGenerator = markerGenerator;
		fWorkingDirectory = workingDirectory != null ? workingDirectory
				: project != null && project.getLocationURI() != null ? project.getLocationURI() : null;
		for (String id : parsersIDs != null ? parsersIDs : getErrorParserAvailableIds()) {
			IErrorParser parser = getErrorParserExtensionCopy(id);
			if (parser != null)
				fErrorParsers.add(parser);
		}
	}

	/** Gives the line to the error parsers; true when one of them took it. */
	public boolean processLine(String line) {
		for (IErrorParser parser : fErrorParsers) {
			if (parser.processLine(line, this))
				return true;
		}
		return false;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			String line = fLine.toString(Charset.defaultCharset());
			fLine.reset();
			processLine(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line); //$NON-NLS-1$
		} else {
			fLine.write(b);
		}
	}

	@Override
	public synchronized void close() {
		if (fLine.size() > 0)
			write('\n');
	}

	/**
	 * The workspace file a name in the output stands for: an absolute location, or a name relative to the working
	 * directory or to the project; null when there is none.
	 */
	public IFile findFileName(String fileName) {
		IPath path = new Path(fileName);
		IPath location = path.isAbsolute() ? path
				: fWorkingDirectory != null ? new Path(new java.io.File(fWorkingDirectory).getPath()).append(path) : null;
		if (location != null) {
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
			if (file != null)
				return file;
		}
		if (!path.isAbsolute() && fProject != null) {
			IResource member = fProject.findMember(path);
			if (member instanceof IFile)
				return (IFile) member;
		}
		return null;
	}

	/** Whether an error was reported. */
	public boolean hasErrors() {
		return fErrorCount > 0;
	}

	public int getErrorCount() {
		return fErrorCount;
	}

	public int getWarningCount() {
		return fWarningCount;
	}

	public void generateMarker(IResource file, int lineNumber, String desc, int severity, String varName) {
		addProblemMarker(new ProblemMarkerInfo(file, lineNumber, desc, severity, varName, null));
	}

	public void addProblemMarker(ProblemMarkerInfo problemMarkerInfo) {
		if (problemMarkerInfo.severity >= IMarkerGenerator.SEVERITY_ERROR_RESOURCE)
			fErrorCount++;
		else if (problemMarkerInfo.severity == IMarkerGenerator.SEVERITY_WARNING)
			fWarningCount++;
		fMarkerGenerator.addMarker(problemMarkerInfo);
	}

	/** The ids of the contributed error parsers, in the order of the registry. */
	public static String[] getErrorParserAvailableIds() {
		List<String> ids = new ArrayList<>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry == null ? null : registry.getExtensionPoint(EXTENSION_POINT_ERROR_PARSER);
		if (point != null) {
			for (IExtension extension : point.getExtensions()) {
				for (IConfigurationElement element : extension.getConfigurationElements()) {
					String elementId = element.getAttribute("id"); //$NON-NLS-1$
					if (elementId == null)
						elementId = extension.getUniqueIdentifier();
					if ("errorparser".equals(element.getName()) && elementId != null && !ids.contains(elementId)) //$NON-NLS-1$
						ids.add(elementId);
				}
			}
		}
		return ids.toArray(new String[0]);
	}

	/**
	 * A new instance of the error parser contributed under {@code id} to the ErrorParser
	 * extension point, or null when there is none (or no extension registry).
	 */
	public static IErrorParser getErrorParserExtensionCopy(String id) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry == null ? null : registry.getExtensionPoint(EXTENSION_POINT_ERROR_PARSER);
		if (point == null)
			return null;
		for (IExtension extension : point.getExtensions()) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				String elementId = element.getAttribute("id"); //$NON-NLS-1$
				if (elementId == null)
					elementId = extension.getUniqueIdentifier();
				if ("errorparser".equals(element.getName()) && id.equals(elementId)) { //$NON-NLS-1$
					try {
						return (IErrorParser) element.createExecutableExtension("class"); //$NON-NLS-1$
					} catch (CoreException | ClassCastException e) {
						return null;
					}
				}
			}
		}
		return null;
	}
}
