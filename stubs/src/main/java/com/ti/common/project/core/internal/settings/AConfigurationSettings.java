/* Stand-in for the platform plug-in's AConfigurationSettings (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.settings;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Settings of one build configuration. Values are stored as "KEY=VALUE" entries of the string-list
 * option returned by {@link #getSettingsOption()}; project dependencies are the configuration's CDT
 * reference info.
 */
public abstract class AConfigurationSettings {

	public static final String STG__OUTPUT_TYPE = "OUTPUT_TYPE"; //$NON-NLS-1$
	public static final String STG__ENDIANNESS = "ENDIANNESS"; //$NON-NLS-1$
	public static final String STG__OUTPUT_FORMAT = "OUTPUT_FORMAT"; //$NON-NLS-1$
	public static final String STG__LINKER_COMMAND_FILE = "LINKER_COMMAND_FILE"; //$NON-NLS-1$
	public static final String STG__RUNTIME_SUPPORT_LIBRARY = "RUNTIME_SUPPORT_LIBRARY"; //$NON-NLS-1$
	public static final String STG__PRODUCTS = "PRODUCTS"; //$NON-NLS-1$
	public static final String STG__LINK_ORDER = "LINK_ORDER"; //$NON-NLS-1$

	/** A referenced configuration of another project: a given one, or whichever is active. */
	public static class ConfigurationReference {

		/** Reference to the active configuration of the referenced project. */
		public static final ConfigurationReference ACTIVE = new ConfigurationReference((IConfiguration) null);

		/** The referenced configuration, null for {@link #ACTIVE} or when unresolved. */
		public final IConfiguration reference;

		/** Id of a referenced configuration that could not be found, or null. */
		public final String unresolvedReference;

		public ConfigurationReference(IConfiguration reference) {
			this.reference = reference;
			this.unresolvedReference = null;
		}

		public ConfigurationReference(String unresolvedReference) {
			this.reference = null;
			this.unresolvedReference = unresolvedReference;
		}

		/** @return the referenced configuration of the project, or null when it cannot be found */
		public IConfiguration resolve(IProject project) {
			if (this == ACTIVE) {
				return CTIProjectCoreUtils.getActiveBuildConfiguration(project);
			}
			if (reference != null) {
				return reference;
			}
			IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
			return (mProject == null || unresolvedReference == null) ? null : mProject.getConfiguration(unresolvedReference);
		}

		@Override
		public String toString() {
			return (this == ACTIVE) ? "" : (reference != null ? reference.getId() : unresolvedReference); //$NON-NLS-1$
		}
	}

	protected final IConfiguration configuration;

	protected AConfigurationSettings(IConfiguration configuration) {
		this.configuration = configuration;
	}

	/** @return the string-list option of the tool chain holding the settings, or null */
	public abstract IOption getSettingsOption();

	private Map<String, String> read() {
		Map<String, String> values = new LinkedHashMap<String, String>();
		IOption option = getSettingsOption();
		if (option == null) {
			return values;
		}
		try {
			String[] entries = option.getStringListValue();
			if (entries != null) {
				for (String entry : entries) {
					int i = entry.indexOf('=');
					if (i > 0) {
						values.put(entry.substring(0, i), entry.substring(i + 1));
					}
				}
			}
		} catch (BuildException x) {
			// unreadable settings count as empty
		}
		return values;
	}

	/** @return the stored value, or null */
	public String get(String key) {
		return read().get(key);
	}

	/** Stores the value; a null value removes the key. */
	public void set(String key, String value) {
		IOption option = getSettingsOption();
		if (option == null) {
			return;
		}
		Map<String, String> values = read();
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		List<String> entries = new ArrayList<String>();
		for (Map.Entry<String, String> e : values.entrySet()) {
			entries.add(e.getKey() + '=' + e.getValue());
		}
		ManagedBuildManager.setOption(configuration, configuration.getToolChain(), option,
				entries.toArray(new String[entries.size()]));
	}

	public OutputTypeReference getOutputType() {
		String s = get(STG__OUTPUT_TYPE);
		return (s == null) ? null : OutputTypeReference.fromString(s);
	}

	public void setOutputType(OutputTypeReference outputType) {
		set(STG__OUTPUT_TYPE, outputType == null ? null : outputType.toString());
	}

	public ICommonTypes.Endianness getEndianness() {
		String s = get(STG__ENDIANNESS);
		return (s == null) ? null : ICommonTypes.Endianness.fromString(s);
	}

	public void setEndianness(ICommonTypes.Endianness endianness) {
		set(STG__ENDIANNESS, endianness == null ? null : endianness.name());
	}

	public ICommonTypes.OutputFormat getOutputFormat() {
		String s = get(STG__OUTPUT_FORMAT);
		return (s == null) ? null : ICommonTypes.OutputFormat.fromString(s);
	}

	public void setOutputFormat(ICommonTypes.OutputFormat outputFormat) {
		set(STG__OUTPUT_FORMAT, outputFormat == null ? null : outputFormat.name());
	}

	public IPath getLinkerCommandFile() {
		String s = get(STG__LINKER_COMMAND_FILE);
		return (s == null) ? null : new Path(s);
	}

	public void setLinkerCommandFile(IPath path) {
		set(STG__LINKER_COMMAND_FILE, path == null ? null : path.toString());
	}

	public IPath getRuntimeSupportLibrary() {
		String s = get(STG__RUNTIME_SUPPORT_LIBRARY);
		return (s == null) ? null : new Path(s);
	}

	public void setRuntimeSupportLibrary(IPath path) {
		set(STG__RUNTIME_SUPPORT_LIBRARY, path == null ? null : path.toString());
	}

	/** @return the configuration's own products and those of the configurations it depends on */
	public Set<ProductReference> getProducts() {
		Set<ProductReference> products = getOwnProducts();
		for (Map.Entry<IProject, ConfigurationReference> e : getDependencies().entrySet()) {
			IConfiguration referenced = e.getKey().isAccessible() ? e.getValue().resolve(e.getKey()) : null;
			AConfigurationSettings settings = (referenced == null) ? null
					: CTIProjectCoreUtils.getConfigurationSettings(referenced);
			if (settings != null) {
				products.addAll(settings.getOwnProducts());
			}
		}
		return products;
	}

	/** @return the products set on this configuration, stored as "typeId:version" separated by ';' */
	public Set<ProductReference> getOwnProducts() {
		Set<ProductReference> products = new LinkedHashSet<ProductReference>();
		String s = get(STG__PRODUCTS);
		if (s != null) {
			for (String entry : s.split(";")) { //$NON-NLS-1$
				int i = entry.indexOf(':');
				if (i > 0) {
					products.add(new ProductReference(entry.substring(0, i), Version.parse(entry.substring(i + 1))));
				} else if (!entry.isEmpty()) {
					products.add(new ProductReference(entry, null));
				}
			}
		}
		return products;
	}

	public void setProducts(Set<ProductReference> products) {
		if (products == null) {
			set(STG__PRODUCTS, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (ProductReference p : products) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(p.typeId);
			if (p.version != null) {
				sb.append(':').append(p.version);
			}
		}
		set(STG__PRODUCTS, sb.toString());
	}

	/** @return the install locations of the configuration's products that are installed */
	public Set<IPath> getProductSourceLookupPath() {
		Set<IPath> path = new LinkedHashSet<IPath>();
		for (ProductReference reference : getProducts()) {
			IProduct product = reference.getProduct();
			if (product != null && product.getLocation() != null) {
				path.add(product.getLocation());
			}
		}
		return path;
	}

	/** @return the link order (';' separated), or null when none is stored */
	public List<String> getLinkOrder() {
		String s = get(STG__LINK_ORDER);
		return (s == null) ? null : new ArrayList<String>(Arrays.asList(s.split(";"))); //$NON-NLS-1$
	}

	public void setLinkOrder(List<String> linkOrder) {
		set(STG__LINK_ORDER, linkOrder == null ? null : String.join(";", linkOrder)); //$NON-NLS-1$
	}

	private ICConfigurationDescription getDescription(ICProjectDescription projectDescription) {
		return (projectDescription == null) ? null : projectDescription.getConfigurationById(configuration.getId());
	}

	/** @return a new, modifiable map of the referenced projects, in reference order */
	public Map<IProject, ConfigurationReference> getDependencies() {
		Map<IProject, ConfigurationReference> dependencies = new LinkedHashMap<IProject, ConfigurationReference>();
		IProject project = configuration.getOwner().getProject();
		ICConfigurationDescription cd = getDescription(CoreModel.getDefault().getProjectDescription(project, false));
		if (cd == null) {
			return dependencies;
		}
		for (Map.Entry<String, String> e : cd.getReferenceInfo().entrySet()) {
			IProject referenced = ResourcesPlugin.getWorkspace().getRoot().getProject(e.getKey());
			String configurationId = e.getValue();
			if (configurationId == null || configurationId.isEmpty()) {
				dependencies.put(referenced, ConfigurationReference.ACTIVE);
				continue;
			}
			IManagedProject mReferenced = referenced.isAccessible() ? CTIProjectCoreUtils.getManagedProject(referenced) : null;
			IConfiguration rc = (mReferenced == null) ? null : mReferenced.getConfiguration(configurationId);
			dependencies.put(referenced,
					rc != null ? new ConfigurationReference(rc) : new ConfigurationReference(configurationId));
		}
		return dependencies;
	}

	/** Replaces the referenced projects and saves the project description. */
	public void setDependencies(Map<IProject, ConfigurationReference> dependencies) throws CoreException {
		IProject project = configuration.getOwner().getProject();
		ICProjectDescription pd = CoreModel.getDefault().getProjectDescription(project, true);
		ICConfigurationDescription cd = getDescription(pd);
		if (cd == null) {
			return;
		}
		Map<String, String> info = new LinkedHashMap<String, String>();
		for (Map.Entry<IProject, ConfigurationReference> e : dependencies.entrySet()) {
			info.put(e.getKey().getName(), e.getValue().toString());
		}
		cd.setReferenceInfo(info);
		CoreModel.getDefault().setProjectDescription(project, pd);
	}
}
