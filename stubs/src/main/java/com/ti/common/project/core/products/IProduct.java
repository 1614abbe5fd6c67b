/* Stand-in for the maker's platform IProduct (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.products;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.reader.ProductDescriptor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * A discovered or declared product: one installed version of a {@link IProductType}.
 */
public interface IProduct {

	IProductType getType();

	Version getVersion();

	/** @return the installation root */
	IPath getLocation();

	/** @return the products this product requires */
	Set<ProductReference> getDependencies();

	/** @return named locations inside the product offered to projects */
	Map<String, IPath> getExportLocations();

	/** @return export locations under names no longer in use */
	Map<String, IPath> getDeprecatedExportLocations();

	/**
	 * @param buildVariables <code>true</code> for build variables, <code>false</code> for path variables
	 *            (both use the same names here)
	 * @return deprecated variable names mapped to their replacement, or to <code>null</code> if there is none
	 */
	Map<String, String> getDeprecatedVariableMapping(boolean buildVariables);

	/** @return folders inside the product where code generation tools are searched */
	Set<IPath> getToolLocations();

	/** @return the product's SysConfig manifest, or <code>null</code> if it has none */
	IPath getSysConfigManifest();

	Adapter getAdapter();

	void setAdapter(Adapter adapter);

	/** The product registration object, backed by the descriptor it was discovered with. */
	class Impl implements IProduct {
		private final IProductType type;
		private final ProductDescriptor descriptor;
		private Adapter adapter;

		public Impl(IProductType type, ProductDescriptor descriptor) {
			this.type = type;
			this.descriptor = descriptor;
		}

		public ProductDescriptor getDescriptor() {
			return descriptor;
		}

		@Override
		public IProductType getType() {
			return type;
		}

		@Override
		public Version getVersion() {
			return descriptor.version;
		}

		@Override
		public IPath getLocation() {
			return descriptor.location;
		}

		@Override
		public Set<ProductReference> getDependencies() {
			return Collections.unmodifiableSet(descriptor.dependencies);
		}

		@Override
		public Map<String, IPath> getExportLocations() {
			return Collections.unmodifiableMap(descriptor.exportLocations);
		}

		@Override
		public Map<String, IPath> getDeprecatedExportLocations() {
			return Collections.unmodifiableMap(descriptor.deprecatedExportLocations);
		}

		@Override
		public Map<String, String> getDeprecatedVariableMapping(boolean buildVariables) {
			Map<String, String> mapping = new LinkedHashMap<String, String>();
			for (String name : type.getDeprecatedRootMacroNames()) {
				mapping.put(name, type.getRootMacroName());
			}
			for (Map.Entry<String, IPath> e : descriptor.deprecatedExportLocations.entrySet()) {
				String replacement = null;
				for (Map.Entry<String, IPath> current : descriptor.exportLocations.entrySet()) {
					if (current.getValue().equals(e.getValue())) {
						replacement = current.getKey();
						break;
					}
				}
				mapping.put(e.getKey(), replacement);
			}
			return mapping;
		}

		@Override
		public Set<IPath> getToolLocations() {
			return Collections.unmodifiableSet(descriptor.toolLocations);
		}

		@Override
		public IPath getSysConfigManifest() {
			return descriptor.sysConfigManifest;
		}

		@Override
		public Adapter getAdapter() {
			return adapter;
		}

		@Override
		public void setAdapter(Adapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public String toString() {
			return type.getId() + ' ' + getVersion() + " @ " + getLocation();
		}
	}

	/** Base for product-specific runtime functionality; forwards all product queries to the product. */
	class Adapter implements IProduct {
		private final IProduct delegate;

		protected Adapter(IProduct delegate) {
			this.delegate = delegate;
		}

		@Override
		public IProductType getType() {
			return delegate.getType();
		}

		@Override
		public Version getVersion() {
			return delegate.getVersion();
		}

		@Override
		public IPath getLocation() {
			return delegate.getLocation();
		}

		@Override
		public Set<ProductReference> getDependencies() {
			return delegate.getDependencies();
		}

		@Override
		public Map<String, IPath> getExportLocations() {
			return delegate.getExportLocations();
		}

		@Override
		public Map<String, IPath> getDeprecatedExportLocations() {
			return delegate.getDeprecatedExportLocations();
		}

		@Override
		public Map<String, String> getDeprecatedVariableMapping(boolean buildVariables) {
			return delegate.getDeprecatedVariableMapping(buildVariables);
		}

		@Override
		public Set<IPath> getToolLocations() {
			return delegate.getToolLocations();
		}

		@Override
		public IPath getSysConfigManifest() {
			return delegate.getSysConfigManifest();
		}

		@Override
		public Adapter getAdapter() {
			return delegate.getAdapter();
		}

		@Override
		public void setAdapter(Adapter adapter) {
			delegate.setAdapter(adapter);
		}
	}
}
