/* Stand-in for the maker's platform ProductDiscoveryManager (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.products;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.DiscoveryPathPreferences;
import com.ti.common.project.core.internal.IProjectCoreDelegateFactory;
import com.ti.common.project.core.products.reader.ProductDescriptor;
import com.ti.common.project.core.products.reader.ProductManifestReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Discovers products in the folders of a discovery path: a folder is either a product itself (it has
 * a manifest) or a container whose direct sub-folders are searched for products. Discovery runs on
 * {@link #initialize()} and again whenever the path changes after that. The added and inactive entries are kept in
 * the platform plug-in's instance preferences (the workspace), read when the manager is made and written when they
 * change.
 */
public class ProductDiscoveryManager {

	public static final ProductDiscoveryManager INSTANCE = new ProductDiscoveryManager();

	private static final String PREF__ADDED_DISCOVERY_PATH = "productDiscoveryPath.added"; //$NON-NLS-1$
	private static final String PREF__INACTIVE_DISCOVERY_PATH = "productDiscoveryPath.inactive"; //$NON-NLS-1$

	/** Takes part in product discovery; contributed through the delegate factories. */
	public interface IParticipant {
		/** Adjusts the descriptor read from a manifest before its product is registered. */
		void postProcessDeclaredProductDescriptor(ProductDescriptor descriptor);

		/** Completes a just-registered product, e.g. by attaching an adapter. */
		void initializeDeclaredProduct(IProduct.Impl product, ProductDescriptor descriptor);

		/** Does nothing; subclasses override what they need. */
		class Impl implements IParticipant {
			@Override
			public void postProcessDeclaredProductDescriptor(ProductDescriptor descriptor) {
			}

			@Override
			public void initializeDeclaredProduct(IProduct.Impl product, ProductDescriptor descriptor) {
			}
		}
	}

	private final Set<IPath> discoveryPath = new LinkedHashSet<IPath>();
	private final Set<IPath> inactiveEntries = new LinkedHashSet<IPath>();
	private final Map<String, IProductType> productTypes = new LinkedHashMap<String, IProductType>();
	/** Per type id, the products ordered by version. */
	private final Map<String, TreeMap<Version, IProduct>> products = new LinkedHashMap<String, TreeMap<Version, IProduct>>();
	private boolean initialized;

	protected ProductDiscoveryManager() {
		discoveryPath.addAll(getProductInstallLocations());
		discoveryPath.addAll(DiscoveryPathPreferences.read(PREF__ADDED_DISCOVERY_PATH));
		inactiveEntries.addAll(DiscoveryPathPreferences.read(PREF__INACTIVE_DISCOVERY_PATH));
	}

	/** Writes the entries beyond the default path and the inactive entries to the preferences. */
	private void writeDiscoveryPathPreferences() {
		Set<IPath> added = new LinkedHashSet<IPath>(discoveryPath);
		added.removeAll(super_getDefaultDiscoveryPath());
		DiscoveryPathPreferences.write(PREF__ADDED_DISCOVERY_PATH, added);
		DiscoveryPathPreferences.write(PREF__INACTIVE_DISCOVERY_PATH, inactiveEntries);
	}

	/** @return the default product install locations: the folder holding the platform installation, if known */
	public static Set<IPath> getProductInstallLocations() {
		Set<IPath> locations = new LinkedHashSet<IPath>();
		try {
			if (Platform.getInstallLocation() != null) {
				File install = new File(Platform.getInstallLocation().getURL().getPath());
				if (install.getParentFile() != null)
					locations.add(Path.fromOSString(install.getParentFile().getAbsolutePath()));
			}
		} catch (RuntimeException | LinkageError x) {
			// not running inside a platform: no default locations
		}
		return locations;
	}

	/** @return the default discovery path of this manager (without any additions) */
	public Set<IPath> super_getDefaultDiscoveryPath() {
		return getProductInstallLocations();
	}

	/** @return all discovery path entries, active and inactive */
	public synchronized Set<IPath> getDiscoveryPath() {
		return new LinkedHashSet<IPath>(discoveryPath);
	}

	/** Marks the given entries inactive (not searched); <code>null</code> reactivates all entries. */
	public synchronized void setInactiveDiscoveryPathEntries(Set<IPath> entries) {
		inactiveEntries.clear();
		if (entries != null)
			inactiveEntries.addAll(entries);
		writeDiscoveryPathPreferences();
		rediscover();
	}

	/** Restores the default discovery path with all entries active. */
	public synchronized void resetDiscoveryPath(IProgressMonitor monitor) {
		discoveryPath.clear();
		discoveryPath.addAll(super_getDefaultDiscoveryPath());
		inactiveEntries.clear();
		writeDiscoveryPathPreferences();
		rediscover();
	}

	/** Adds the entries to the discovery path, active; rediscovers when they change it. */
	public synchronized void addToDiscoveryPath(Set<IPath> entries, IProgressMonitor monitor) {
		if (discoveryPath.addAll(entries) | inactiveEntries.removeAll(entries)) {
			writeDiscoveryPathPreferences();
			rediscover();
		}
	}

	/** Discovers the products on the active discovery path. */
	public synchronized void initialize() {
		initialized = true;
		rediscover();
	}

	private void rediscover() {
		if (!initialized)
			return;
		products.clear();
		productTypes.clear();
		for (IPath entry : discoveryPath) {
			if (inactiveEntries.contains(entry))
				continue;
			File dir = entry.toFile();
			if (registerProduct(dir) != null)
				continue;
			File[] subDirs = dir.listFiles(File::isDirectory);
			if (subDirs != null) {
				for (File subDir : subDirs)
					registerProduct(subDir);
			}
		}
	}

	/** @return the delegate factories' participants; empty outside a running platform */
	private List<IParticipant> getParticipants() {
		List<IParticipant> participants = new ArrayList<IParticipant>();
		CommonProjectCorePlugin plugin = CommonProjectCorePlugin.getDefault();
		if (plugin != null) {
			for (IProjectCoreDelegateFactory factory : plugin.getDelegateFactories()) {
				IParticipant participant = factory.getProductDiscoveryParticipant();
				if (participant != null)
					participants.add(participant);
			}
		}
		return participants;
	}

	/** Reads the manifest in the folder and registers its product; @return the product or <code>null</code> */
	private IProduct registerProduct(File dir) {
		ProductManifestReader.ProductManifest manifest = ProductManifestReader.INSTANCE.getManifest(dir);
		if (manifest == null)
			return null;
		ProductDescriptor descriptor = manifest.product;
		List<IParticipant> participants = getParticipants();
		for (IParticipant participant : participants)
			participant.postProcessDeclaredProductDescriptor(descriptor);

		IProductType type = productTypes.get(descriptor.id);
		if (type == null) {
			type = new IProductType.Impl(descriptor.id, descriptor.name, descriptor.getRootMacroName(),
				descriptor.legacyIds, descriptor.deprecatedRootMacroNames);
			productTypes.put(descriptor.id, type);
		}
		TreeMap<Version, IProduct> versions = products.computeIfAbsent(descriptor.id, k -> new TreeMap<Version, IProduct>());
		IProduct existing = versions.get(descriptor.version);
		if (existing != null)
			return existing;
		IProduct.Impl product = new IProduct.Impl(type, descriptor);
		versions.put(descriptor.version, product);
		for (IParticipant participant : participants)
			participant.initializeDeclaredProduct(product, descriptor);
		return product;
	}

	/** Registers the product installed at the location (discovering the product path first if needed). */
	public synchronized IProduct install(IPath location, IProgressMonitor monitor) {
		if (!initialized)
			initialize();
		return registerProduct(location.toFile());
	}

	/**
	 * Registers the product that owns the given file or folder: the nearest enclosing folder holding a
	 * product manifest. @return that product, or <code>null</code> if there is none
	 */
	public synchronized IProduct registerOwnerProduct(IPath location) {
		IProduct owner = findOwnerProduct(location);
		if (owner != null)
			return owner;
		for (IPath p = location; p.segmentCount() > 0; p = p.removeLastSegments(1)) {
			IProduct product = registerProduct(p.toFile());
			if (product != null)
				return product;
		}
		return null;
	}

	/** @return the registered product with the deepest location enclosing the given path, or <code>null</code> */
	public synchronized IProduct findOwnerProduct(IPath location) {
		IProduct owner = null;
		if (location == null)
			return null;
		for (TreeMap<Version, IProduct> versions : products.values()) {
			for (IProduct product : versions.values()) {
				if (product.getLocation().isPrefixOf(location)
						&& (owner == null || owner.getLocation().segmentCount() < product.getLocation().segmentCount()))
					owner = product;
			}
		}
		return owner;
	}

	public synchronized Set<IProductType> getProductTypes() {
		return Collections.unmodifiableSet(new LinkedHashSet<IProductType>(productTypes.values()));
	}

	/** @return the type with the given id or legacy id, or <code>null</code> */
	public synchronized IProductType getProductType(String id) {
		IProductType type = productTypes.get(id);
		if (type == null) {
			for (IProductType t : productTypes.values()) {
				if (t.getLegacyIds().contains(id))
					return t;
			}
		}
		return type;
	}

	/** @return the products of the type, lowest version first */
	public synchronized Set<IProduct> getProducts(IProductType type) {
		TreeMap<Version, IProduct> versions = type == null ? null : products.get(type.getId());
		return versions == null ? Collections.<IProduct> emptySet()
			: Collections.unmodifiableSet(new LinkedHashSet<IProduct>(versions.values()));
	}

	/** @return the product of the type with exactly the given version, or <code>null</code> */
	public synchronized IProduct getProduct(IProductType type, Version version) {
		TreeMap<Version, IProduct> versions = type == null ? null : products.get(type.getId());
		return versions == null || version == null ? null : versions.get(version);
	}

	/** @return the highest-versioned product of the type that is ready for use, or <code>null</code> */
	public synchronized IProduct getHighestVersionedPreferredProduct(IProductType type) {
		TreeMap<Version, IProduct> versions = type == null ? null : products.get(type.getId());
		if (versions == null)
			return null;
		for (IProduct product : versions.descendingMap().values()) {
			if (!(product instanceof IProduct.Impl)
					|| ((IProduct.Impl) product).getDescriptor().status == ProductDescriptor.Status.READY)
				return product;
		}
		return null;
	}

	/** @return the version of {@link #getHighestVersionedPreferredProduct(IProductType)}, or <code>null</code> */
	public Version getHighestPreferredVersion(IProductType type) {
		IProduct product = getHighestVersionedPreferredProduct(type);
		return product == null ? null : product.getVersion();
	}
}
