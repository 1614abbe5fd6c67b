/* Stand-in for Eclipse CDT's ErrorParserManager (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/** Hands problems that error parsers find to a marker generator, on behalf of a project. */
public class ErrorParserManager {
	/** Builder argument holding the ';'-separated ids of the error parsers to use. */
	public static final String PREF_ERROR_PARSER = CCorePlugin.PLUGIN_ID + ".errorOutputParser"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_ERROR_PARSER = CCorePlugin.PLUGIN_ID + ".ErrorParser"; //$NON-NLS-1$

	private final IProject fProject;
	private final IMarkerGenerator fMarkerGenerator;

	public ErrorParserManager(IProject project, IMarkerGenerator markerGenerator) {
		fProject = project;
		fMarkerGenerator = markerGenerator;
	}

	public IProject getProject() {
		return fProject;
	}

	public void generateMarker(IResource file, int lineNumber, String desc, int severity, String varName) {
		addProblemMarker(new ProblemMarkerInfo(file, lineNumber, desc, severity, varName, null));
	}

	public void addProblemMarker(ProblemMarkerInfo problemMarkerInfo) {
		fMarkerGenerator.addMarker(problemMarkerInfo);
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
