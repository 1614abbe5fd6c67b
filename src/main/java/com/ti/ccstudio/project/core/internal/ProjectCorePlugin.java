package com.ti.ccstudio.project.core.internal;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ABuildObjectMetadata;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ADeprecationDetails.Severity;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.EnumeratedOptionValueMetadata;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.OptionDeprecationDetails;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.OptionMetadata;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ValueDeprecationDetails;
import com.ti.ccstudio.buildmodel.ACodegenToolFactory;
import com.ti.ccstudio.core.BaseCCSPlugin;
import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.project.core.internal.temp.XCdtVariableManager;
import com.ti.ccstudio.project.core.internal.temp.XFileSystemResourceManager;
import com.ti.ccstudio.project.core.services.IServicesUIDelegate;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator for the project core plug-in.
 */
public class ProjectCorePlugin extends BaseCCSPlugin {
	/**
	 * Also used as the prefix of the metadata extension point ID and of every tracing option key
	 * in ProjectCoreTracing.
	 */
	public static final String PLUGIN_ID = "com.ti.ccstudio.project.core"; //$NON-NLS-1$

	/** Defines the toolOptionMetadataIndex extension point ID */
	public static final String EXTP__TOOL_OPTION_METADATA_INDEX = PLUGIN_ID + ".toolOptionMetadataIndex"; //$NON-NLS-1$
	
	/** Defines the singleton plugin instance */
	private static ProjectCorePlugin plugin;
	
	/**
	 * Created on first use from the projectUIBridge extension point, and only while the workbench
	 * runs.
	 */
	private IProjectUIBridge projectUIBridge;
	
	private IServicesUIDelegate servicesUIDelegate;
	
	/** Maps supported tool chains to the ACodegenToolFactory implementation that knows how to handle them */
	private Map<ToolChain, ACodegenToolFactory> codegenToolFactories;
	
	/** Maps a number of build objects found in tool XML files to help describe them (e.g. filter out) */
	private Map<String, ABuildObjectMetadata> toolOptionMetadataIndex;
	
	/**
	 * Null before singletonInit and after singletonDispose, so the static createStatus and log
	 * helpers only work while the plug-in is active.
	 */
	public static ProjectCorePlugin getDefault() {
		return plugin;
	}
	
	@Override
	protected void singletonInit() {
		plugin = this;
	}

	@Override
	protected void singletonDispose() {
		plugin = null;
	}
	
	@Override
	protected void doStart(BundleContext context) throws Exception {
		XFileSystemResourceManager.initialize();
		XCdtVariableManager.initialize();
	}

	@Override
	protected void doStop(BundleContext context) throws Exception {
		// Clean up the device model loader singleton instance
		DeviceModelLoader.INSTANCE.cancelInitialization();
	}
	
	/**
	 * Returns the customization delegate for this plug-in that lives in the PlatformUI plugin.
	 */
	public synchronized IProjectUIBridge getProjectUIBridge() {
		// Checked on every call, so a bridge cached earlier is not handed out when the workbench
		// is not running.
		if (!PlatformUI.isWorkbenchRunning()) {
			//
			// We are not running in the context of the Eclipse workbench
			//
			return null;
		} else if (projectUIBridge == null) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extp = registry.getExtensionPoint("com.ti.ccstudio.project.core.projectUIBridge"); //$NON-NLS-1$
			for (IExtension ext : extp.getExtensions()) {
				for (IConfigurationElement ceImpl : ext.getConfigurationElements()) {
					try {
						// The first contribution that instantiates wins and the rest are ignored.
						// A failure is logged and the next one is tried. If none succeeds the
						// field stays null and the lookup is repeated on the next call.
						projectUIBridge = (IProjectUIBridge) ceImpl.createExecutableExtension("class"); //$NON-NLS-1$
						return projectUIBridge;
					}
					catch (CoreException cx) {
						log(cx);
					}
				}
			}
		}
		return projectUIBridge;
	}
	
	/**
	 * Returns the customization delegate for this plug-in that lives in the PlatformUI plugin.
	 */
	public synchronized IServicesUIDelegate getServicesUIDelegate() {
		if (!PlatformUI.isWorkbenchRunning()) {
			//
			// We are not running in the context of the Eclipse workbench
			//
			return null;
		} else if (servicesUIDelegate == null) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extp = registry.getExtensionPoint("com.ti.ccstudio.project.core.servicesUIDelegate"); //$NON-NLS-1$
			for (IExtension ext : extp.getExtensions()) {
				for (IConfigurationElement eDelegate : ext.getConfigurationElements()) {
					try {
						// Same rule as the project UI bridge: the first delegate that instantiates
						// is cached, and failures are logged and skipped.
						servicesUIDelegate = (IServicesUIDelegate) eDelegate.createExecutableExtension("class"); //$NON-NLS-1$
						return servicesUIDelegate;
					}
					catch (CoreException cx) {
						log(cx);
					}
				}
			}
		}
		return servicesUIDelegate;
	}
	
	/**
	 * Returns the tool factory for the specified tool chain.
	 * 
	 * @param toolChain
	 * @return tool factory for the specified tool chain or <code>null</code> if the tool chain is
	 *         not recognized or supported.
	 */
	public synchronized ACodegenToolFactory getCodegenToolFactory(ToolChain toolChain) {
		// Built only once. A contribution that fails here is logged and never retried, so its tool
		// chain keeps returning null. Synchronization keeps callers from seeing the map while it
		// is half filled.
		if (codegenToolFactories == null) {
			//
			// Initialize the codegen tool factory map for the first time
			//
			codegenToolFactories = new HashMap<ToolChain, ACodegenToolFactory>();
			
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extp = registry.getExtensionPoint("com.ti.ccstudio.project.core.codegenToolFactories"); //$NON-NLS-1$
			
			for (IExtension ext : extp.getExtensions()) {
				for (IConfigurationElement eFactory : ext.getConfigurationElements()) {
					try {
						ToolChain tc = ToolChain.fromString(eFactory.getAttribute("toolChain")); //$NON-NLS-1$
						ACodegenToolFactory factory = (ACodegenToolFactory) eFactory.createExecutableExtension("class"); //$NON-NLS-1$
						// A later contribution for the same tool chain replaces the earlier one,
						// so which factory wins depends on registry order.
						codegenToolFactories.put(tc, factory);
					}
					catch (CoreException cx) {
						log(cx);
					}
				}
			}
		}
		
		return codegenToolFactories.get(toolChain);
	}
	
	/**
	 * Returns the metadata from our index that relates to a specific option in a tool's options
	 * XML file.
	 * 
	 * @param option
	 * @return metadata about the specified option or <code>null</code> if no such metadata exists
	 */
	public OptionMetadata getOptionMetadata(IOption option) {
		// The root super class ID is used so that every option derived from a common base shares
		// one index entry. The cast requires that entry to be an OptionMetadata.
		return (OptionMetadata) getBuildObjectMetadata(CTIProjectCoreUtils.getRootSuperClass(option).getId());
	}
	
	/**
	 * Returns the metadata from our index that relates to a specific enumerated option value (by
	 * value vs. ID) in a tool's options XML file.
	 * 
	 * @param option
	 * @param value
	 * @return metadata about the specified enumerated option value or <code>null</code> if no such
	 *         such metadata exists
	 */
	public EnumeratedOptionValueMetadata getEnumeratedOptionValueMetadata(IOption option,
			String value) {
		// Try it based on the assumption value is the user-friendly ID
		ABuildObjectMetadata metadata = getBuildObjectMetadata(value);
		// This first lookup ignores the option, so a value string that equals any enumerated value
		// ID in the index matches here.
		if (metadata instanceof EnumeratedOptionValueMetadata) {
			return (EnumeratedOptionValueMetadata) metadata;
		}
		
		// No luck, be stubborn and try the assumption value is the internal ID
		try {
			// Maps the displayed value to its internal ID. A BuildException, a missing entry or a
			// non-enumerated entry all yield null.
			metadata = getBuildObjectMetadata(option.getEnumeratedId(value));
			if (!(metadata instanceof EnumeratedOptionValueMetadata)) {
				return null;
			}
			return (EnumeratedOptionValueMetadata) metadata;
		}
		catch (BuildException x) {
			return null;
		}
	}
	
	/**
	 * Returns the metadata from our index that relates to the specified tool option
	 * 
	 * @param buildObjectId
	 */
	private synchronized ABuildObjectMetadata getBuildObjectMetadata(String buildObjectId) {
		// Holds the same lock as the loader, so the index is never read while it is half filled.
		// The synchronized loader checks again before building it.
		if (toolOptionMetadataIndex == null) {
			loadToolOptionMetadataMap();
		}
		return toolOptionMetadataIndex.get(buildObjectId);
	}
	
	/**
	 * Loads metadata about build objects in tool option XML files. It will add to any pre-existing
	 * build object metadata information.
	 */
	private synchronized void loadToolOptionMetadataMap() {
		// It's possible that another thread came in and set up the metadata map
		if (toolOptionMetadataIndex != null) {
			return;
		}
		
		// Set the field so that we have an index (even if it's empty) to work with
		// in the rest of this API
		toolOptionMetadataIndex = new LinkedHashMap<String, ABuildObjectMetadata>();
		
		// The field is already non-null here. Without that, the per-extension overload below would
		// call back into this method and recurse without end.
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint ep = registry
				.getExtensionPoint(ProjectCorePlugin.EXTP__TOOL_OPTION_METADATA_INDEX);
		for (IExtension ext : ep.getExtensions()) {
			loadToolOptionMetadataMap(ext);
		}
	}

	/**
	 * Loads metadata about build objects in tool option XML files. It will add to any pre-existing
	 * build object metadata information.
	 * 
	 * @param ext
	 *            extension to the tool option metadata index
	 */
	public void loadToolOptionMetadataMap(IExtension ext) {
		// When called from outside before the index exists, the whole registry is loaded first. If
		// ext is registered, it is then processed twice, and the second pass replaces entries with
		// the same IDs.
		if (toolOptionMetadataIndex == null) {
			loadToolOptionMetadataMap();
		}
		
		for (IConfigurationElement buildObjectElement : ext.getConfigurationElements()) {
			String buildObjectId = buildObjectElement.getAttribute("id"); //$NON-NLS-1$
			// Elements that are neither option nor enumeratedOptionValue leave this null and are
			// skipped.
			ABuildObjectMetadata metadata = null;
			
			if ("option".equals(buildObjectElement.getName())) { //$NON-NLS-1$
				// This <option> element might have a "chain" attribute. If it does, then it won't
				// be null and should be used as a filter against project tool chains
				String chain = buildObjectElement.getAttribute("chain"); //$NON-NLS-1$
				
				// This <option> element might have a "hide" attribute. If it does, then it won't
				// be null and it will be either "true" or "false". We should hide the option in the
				// UI if it exists and if it is "true".
				Boolean hide = Boolean.valueOf(buildObjectElement.getAttribute("hide")); //$NON-NLS-1$
				
				OptionDeprecationDetails deprecate = null;
				// Only the last deprecate child is kept, because each pass overwrites the previous
				// details.
				for (IConfigurationElement deprecateElement : buildObjectElement.getChildren("deprecate")) { //$NON-NLS-1$
					Severity severity = Severity.fromString(deprecateElement.getAttribute("severity"));      //$NON-NLS-1$
					String diagnostic = deprecateElement.getAttribute("diagnostic"); //$NON-NLS-1$
					deprecate = new OptionDeprecationDetails(severity, diagnostic);
				}
				
				// hide is false when the attribute is missing or is anything other than "true" in
				// any letter case. chain stays null when absent.
				metadata = new OptionMetadata(buildObjectId, chain, hide, deprecate);
			} else if ("enumeratedOptionValue".equals(buildObjectElement.getName())) { //$NON-NLS-1$
				ValueDeprecationDetails deprecate = null;
				for (IConfigurationElement deprecateElement : buildObjectElement.getChildren("deprecate")) { //$NON-NLS-1$
					Severity severity = Severity.fromString(deprecateElement.getAttribute("severity")); //$NON-NLS-1$
					String diagnostic = deprecateElement.getAttribute("diagnostic"); //$NON-NLS-1$
					String mapsTo = deprecateElement.getAttribute("mapsTo"); //$NON-NLS-1$
					// A missing isVisible attribute parses as false.
					boolean isVisible = Boolean.parseBoolean(deprecateElement.getAttribute("isVisible")); //$NON-NLS-1$
					deprecate = new ValueDeprecationDetails(severity, diagnostic, mapsTo, isVisible);
				}
				
				metadata = new EnumeratedOptionValueMetadata(buildObjectId, deprecate);
			}
			
			if (metadata != null) {
				//
				// NOTE: If we run across the same build object ID more than once (which would
				// indicate multiple contributors to the build object metadata), the last
				// definition we see is kept, since the Map replaces the earlier entry.
				//
				toolOptionMetadataIndex.put(buildObjectId, metadata);
			}
		}
	}
	
	/**
	 * Create a status object for this plug-in.
	 * <p>
	 * This is a convenience method, so that clients can create exceptions with less code.
	 * </p>
	 * 
	 * @param severity
	 *            Severity of the status.
	 * @param code
	 *            Plug-in specific status code.
	 * @param msg
	 *            Text describing the condition.
	 * @param exception
	 *            An exception to be included in the status or <code>null</code> if none.
	 * @return A status object for this plug-in.
	 */
	public static IStatus createStatus(int severity, int code, String msg, Throwable exception) {
		// Fails with a NullPointerException when called while no plug-in instance is registered.
		// The log helpers below share this precondition.
		return getDefault().doCreateStatus(severity, code, msg, exception);
	}
	
	/**
	 * Write the specified status to the plug-in's log.
	 * 
	 * @param status
	 *            Status to be logged.
	 */
	public static void log(IStatus status) {
		getDefault().doLog(status);
	}
	
	/**
	 * Write a status indicating the specified exception is an aberrant condition.
	 * <p>
	 * This is a convenience method, so that clients can log exceptions with less code.
	 * </p>
	 * 
	 * @param exception
	 *            The exception to be logged.
	 */
	public static void log(Throwable exception) {
		getDefault().doLog(exception);
	}
	
	/**
	 * @see #log(Throwable)
	 */
	public static void log(String message, Throwable exception) {
		getDefault().doLog(message, exception);
	}
}
