/* Stand-in for the maker's platform IServiceCallback2 (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.services;

import com.ti.common.project.core.products.ProductReference;

/**
 * A callback that also collects the required products found missing, instead of failing on the first.
 */
public interface IServiceCallback2 extends IServiceCallback {

	void addMissingRequiredProduct(ProductReference product);

	boolean hasMissingRequiredProducts();
}
