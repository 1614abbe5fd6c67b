/* Stand-in for the maker's platform ProductManifestReader (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.products.reader;

import com.ti.common.core.XTIPath;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.IProjectCoreDelegateFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Reads product manifests from product folders. Reader delegates (contributed through the delegate
 * factories) are asked first; the built-in manifest is a "product.properties" file in the folder
 * with the keys id, name, version and (optionally) rootMacroName.
 */
public class ProductManifestReader {

	public static final ProductManifestReader INSTANCE = new ProductManifestReader();

	/** Name of the built-in manifest file. */
	public static final String MANIFEST_FILE_NAME = "product.properties"; //$NON-NLS-1$

	/** Reads manifests of product kinds the built-in reader does not know. */
	public interface IDelegate {
		/** @return the manifest of the product in the folder, or <code>null</code> if it is not such a product */
		ProductManifest getManifest(File dir);

		/** Recognizes nothing; subclasses override what they recognize. */
		class Impl implements IDelegate {
			@Override
			public ProductManifest getManifest(File dir) {
				return null;
			}
		}
	}

	/** The result of reading a manifest. */
	public static class ProductManifest {
		public final ProductDescriptor product;

		public ProductManifest(ProductDescriptor product) {
			this.product = product;
		}
	}

	protected ProductManifestReader() {
	}

	/** @return the delegates from the delegate factories; empty outside a running platform */
	protected List<IDelegate> getDelegates() {
		List<IDelegate> result = new ArrayList<IDelegate>();
		CommonProjectCorePlugin plugin = CommonProjectCorePlugin.getDefault();
		if (plugin != null) {
			for (IProjectCoreDelegateFactory factory : plugin.getDelegateFactories()) {
				IDelegate delegate = factory.getProductManifestReaderDelegate();
				if (delegate != null && !result.contains(delegate))
					result.add(delegate);
			}
		}
		return result;
	}

	/** @return the manifest of the product in the folder, or <code>null</code> if the folder holds no product */
	public ProductManifest getManifest(File dir) {
		if (dir == null || !dir.isDirectory())
			return null;
		for (IDelegate delegate : getDelegates()) {
			ProductManifest manifest = delegate.getManifest(dir);
			if (manifest != null)
				return manifest;
		}
		File file = new File(dir, MANIFEST_FILE_NAME);
		if (!file.isFile())
			return null;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException x) {
			return null;
		}
		String id = p.getProperty("id"); //$NON-NLS-1$
		Version version = Version.parse(p.getProperty("version")); //$NON-NLS-1$
		if (id == null || version == null)
			return null;
		ProductDescriptor descriptor = new ProductDescriptor(id, p.getProperty("name", id), version, //$NON-NLS-1$
			XTIPath.fromOSString(dir.getAbsolutePath()), ProductDescriptor.Style.OTHER, ProductDescriptor.Status.READY);
		if (p.getProperty("rootMacroName") != null) //$NON-NLS-1$
			descriptor.setRootMacroName(p.getProperty("rootMacroName")); //$NON-NLS-1$
		return new ProductManifest(descriptor);
	}

	/** @return <code>true</code> if the folder holds a product described by a manifest */
	public boolean isDeclaredProduct(File dir) {
		return getManifest(dir) != null;
	}

	/** @return <code>true</code> if the file is a product archive waiting to be installed (.zip, .tar.gz, .tgz) */
	public boolean isInstallableProduct(File file) {
		if (file == null || !file.isFile())
			return false;
		String name = file.getName().toLowerCase(Locale.ENGLISH);
		return name.endsWith(".zip") || name.endsWith(".tar.gz") || name.endsWith(".tgz"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
