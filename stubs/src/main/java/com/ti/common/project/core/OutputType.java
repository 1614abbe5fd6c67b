/* Stand-in for the maker's platform OutputType (not available here): only the members this plug-in calls. */
package com.ti.common.project.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A kind of build output, identified by a string id. Instances are unique per id, so they may be
 * compared with <code>==</code>. Ids not predefined here are registered on first use.
 */
public final class OutputType {

	private static final Map<String, OutputType> instances = new LinkedHashMap<String, OutputType>();

	public static final OutputType DEFAULT = fromString("default");
	public static final OutputType EXECUTABLE = fromString("executable");
	public static final OutputType STATIC_LIBRARY = fromString("staticLibrary");
	public static final OutputType SYSTEM = fromString("system");

	private final String id;

	private OutputType(String id) {
		this.id = id;
	}

	/** @return the unique instance with the given id (created if new), or <code>null</code> for a null/empty id */
	public static synchronized OutputType fromString(String id) {
		if (id == null || id.trim().isEmpty())
			return null;
		return instances.computeIfAbsent(id.trim(), OutputType::new);
	}

	public String getId() {
		return id;
	}

	/** @return a reference to this type without a parent */
	public OutputTypeReference createReference() {
		return new OutputTypeReference(this, null);
	}

	/** @return a reference to this type that derives from the given parent reference */
	public OutputTypeReference createReference(OutputTypeReference parent) {
		return new OutputTypeReference(this, parent);
	}

	@Override
	public String toString() {
		return id;
	}
}
