/* Stand-in for Eclipse CDT's CCorePlugin (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.internal.core.BuildConsole;
import org.eclipse.cdt.internal.core.CDescriptorManager;
import org.eclipse.cdt.internal.core.cdtvariables.UserVarSupplier;
import org.eclipse.cdt.internal.core.language.settings.providers.LanguageSettingsExtensionManager;
import org.eclipse.cdt.internal.core.pdom.PDOMManager;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class CCorePlugin extends Plugin {
	public static final String PLUGIN_ID = "org.eclipse.cdt.core"; //$NON-NLS-1$
	public static final String BINARY_PARSER_SIMPLE_ID = "BinaryParser"; //$NON-NLS-1$
	public static final String BINARY_PARSER_UNIQ_ID = PLUGIN_ID + "." + BINARY_PARSER_SIMPLE_ID; //$NON-NLS-1$

	private static CCorePlugin fgCPlugin;
	private static final PDOMManager fIndexManager = new PDOMManager();

	private final CDescriptorManager fDescriptorManager = new CDescriptorManager();

	public CCorePlugin() {
		fgCPlugin = this;
	}

	/** The plug-in instance; created on first use when no framework has created it. */
	public static synchronized CCorePlugin getDefault() {
		if (fgCPlugin == null)
			new CCorePlugin();
		return fgCPlugin;
	}

	/**
	 * Started as the activator of the stand-ins' bundle: as CDT's core does at its start (its project description
	 * manager's start-up), creates the language settings providers contributed at its extension point.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		fgCPlugin = this;
		LanguageSettingsExtensionManager.loadProviderExtensions();
	}

	public static IIndexManager getIndexManager() {
		return fIndexManager;
	}

	public static IUserVarSupplier getUserVarSupplier() {
		return UserVarSupplier.getInstance();
	}

	/** A build console; {@link IConsole#start(IProject)} ties it to a project. */
	public IConsole getBuildConsole() {
		return new BuildConsole();
	}

	public ICDescriptorManager getCDescriptorManager() {
		return fDescriptorManager;
	}

	/** The descriptor (extension references and project storage) of a project. */
	public ICDescriptor getCProjectDescription(IProject project) throws CoreException {
		return fDescriptorManager.getDescriptor(project);
	}

	/**
	 * Creates (if needed) and opens the project, then gives it the C nature.
	 * {@code projectID} names the owner of the project and is not kept here.
	 */
	public IProject createCProject(IProjectDescription description, IProject projectHandle,
			IProgressMonitor monitor, String projectID) throws CoreException {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		if (!projectHandle.exists())
			projectHandle.create(description, monitor);
		if (!projectHandle.isOpen())
			projectHandle.open(monitor);
		CProjectNature.addCNature(projectHandle, monitor);
		return projectHandle;
	}

	/** Adds the C++ nature to a C project. */
	public void convertProjectFromCtoCC(IProject projectHandle, IProgressMonitor monitor) throws CoreException {
		if (projectHandle != null && projectHandle.hasNature(CProjectNature.C_NATURE_ID))
			CCProjectNature.addCCNature(projectHandle, monitor);
	}

	/**
	 * Adds the C and C++ natures to an existing project; one of the make owner ({@link MakeCorePlugin#MAKE_PROJECT_ID})
	 * gets, as in CDT, the one configuration that the managed build answers for.
	 */
	public void convertProjectToCC(IProject projectHandle, IProgressMonitor monitor, String projectID)
			throws CoreException {
		CProjectNature.addCNature(projectHandle, monitor);
		CCProjectNature.addCCNature(projectHandle, monitor);
		if (MakeCorePlugin.MAKE_PROJECT_ID.equals(projectID))
			ManagedBuildManager.createMakeProjectBuildInfo(projectHandle);
	}
}
