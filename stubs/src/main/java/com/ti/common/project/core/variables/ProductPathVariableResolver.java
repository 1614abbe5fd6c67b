/* Stand-in for the maker's platform ProductPathVariableResolver (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.variables;

import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;

/**
 * Resolves the root macro names of the discovered product types (current and deprecated ones) to the
 * location of the highest preferred product of the type.
 */
public class ProductPathVariableResolver extends APathVariableResolver {

	/**
	 * @return the variable names that do not follow the current naming (deprecated root macro names of
	 *         the product types) mapped to the canonical name that replaces them
	 */
	public static Map<String, String> getNonConformingToCanonicalizedVariableNames() {
		Map<String, String> names = new LinkedHashMap<String, String>();
		for (IProductType type : ProductDiscoveryManager.INSTANCE.getProductTypes()) {
			for (String deprecated : type.getDeprecatedRootMacroNames()) {
				names.put(deprecated, type.getRootMacroName());
			}
		}
		return names;
	}

	@Override
	protected boolean requiresAccessToProjectModel() {
		return false;
	}

	@Override
	protected String[] doGetVariableNames(String name, IResource resourceInContext) {
		Set<String> names = new LinkedHashSet<String>();
		for (IProductType type : ProductDiscoveryManager.INSTANCE.getProductTypes()) {
			names.add(type.getRootMacroName());
			names.addAll(type.getDeprecatedRootMacroNames());
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	protected String doGetValue(String name, IResource resourceInContext) {
		for (IProductType type : ProductDiscoveryManager.INSTANCE.getProductTypes()) {
			if (type.getRootMacroName().equals(name) || type.getDeprecatedRootMacroNames().contains(name)) {
				IProduct product = ProductDiscoveryManager.INSTANCE.getHighestVersionedPreferredProduct(type);
				return product == null ? null : product.getLocation().toFile().toURI().toString();
			}
		}
		return null;
	}
}
