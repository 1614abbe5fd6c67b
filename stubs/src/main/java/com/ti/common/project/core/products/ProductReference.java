/* Stand-in for the maker's platform ProductReference (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.products;

import com.ti.common.project.core.Version;

import java.text.MessageFormat;
import java.util.Objects;

/**
 * A reference from a project (or product) to a product type at a version. The reference resolves to
 * the installed product of that exact version if there is one, else to the highest preferred version.
 */
public class ProductReference {

	public final String typeId;
	public final Version version;

	public ProductReference(String typeId, Version version) {
		this.typeId = typeId;
		this.version = version;
	}

	public ProductReference(IProduct product) {
		this(product.getType().getId(), product.getVersion());
	}

	/** @return the registered product type, or <code>null</code> if none has this id */
	public IProductType getType() {
		return ProductDiscoveryManager.INSTANCE.getProductType(typeId);
	}

	/** @return the type's display name if the type is known, else its id */
	public String getProductTypeDisplayName() {
		IProductType type = getType();
		return type != null && type.getName() != null ? type.getName() : typeId;
	}

	/** @return the product this reference resolves to, or <code>null</code> if none of its type is available */
	public IProduct getProduct() {
		IProductType type = getType();
		if (type == null)
			return null;
		IProduct product = version != null ? ProductDiscoveryManager.INSTANCE.getProduct(type, version) : null;
		if (product == null)
			product = ProductDiscoveryManager.INSTANCE.getHighestVersionedPreferredProduct(type);
		return product;
	}

	/** @return a message if the reference cannot be resolved at all, else <code>null</code> */
	public String getError() {
		if (getProduct() == null)
			return MessageFormat.format("Product {0} v{1} is not available.", getProductTypeDisplayName(), version); //$NON-NLS-1$
		return null;
	}

	/** @return a message if the reference resolves to a version other than the one referenced, else <code>null</code> */
	public String getWarning() {
		IProduct product = getProduct();
		if (product != null && version != null && !version.equals(product.getVersion()))
			return MessageFormat.format("Product {0} v{1} is not available; v{2} is used instead.", //$NON-NLS-1$
				getProductTypeDisplayName(), version, product.getVersion());
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProductReference && Objects.equals(typeId, ((ProductReference) o).typeId)
			&& Objects.equals(version, ((ProductReference) o).version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(typeId, version);
	}

	@Override
	public String toString() {
		return typeId + ':' + version;
	}
}
