/* Stand-in for the maker's platform ProductDescriptor (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.products.reader;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * What a product manifest says about a product. Discovery participants may adjust it before the
 * product is registered.
 */
public class ProductDescriptor {

	/** How the product is packaged. */
	public enum Style {
		OTHER
	}

	/** Whether the product can be used as found. */
	public enum Status {
		READY
	}

	public String id;
	public String name;
	public Version version;
	public IPath location;
	public Style style;
	public Status status;

	public final Set<String> legacyIds = new LinkedHashSet<String>();
	public final Set<String> deprecatedRootMacroNames = new LinkedHashSet<String>();
	public final Set<ProductReference> dependencies = new LinkedHashSet<ProductReference>();
	public final Map<String, IPath> exportLocations = new LinkedHashMap<String, IPath>();
	public final Map<String, IPath> deprecatedExportLocations = new LinkedHashMap<String, IPath>();
	public final Set<IPath> toolLocations = new LinkedHashSet<IPath>();
	public IPath sysConfigManifest;

	private String rootMacroName;

	public ProductDescriptor(String id, String name, Version version, IPath location, Style style, Status status) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.location = location;
		this.style = style;
		this.status = status;
	}

	/** @return the root macro name set, or one derived from the id ("my.sdk" gives "MY_SDK_INSTALL_DIR") */
	public String getRootMacroName() {
		if (rootMacroName != null)
			return rootMacroName;
		return id.replaceAll("[^A-Za-z0-9]", "_").toUpperCase(java.util.Locale.ENGLISH) + "_INSTALL_DIR"; //$NON-NLS-1$
	}

	public void setRootMacroName(String rootMacroName) {
		this.rootMacroName = rootMacroName;
	}
}
