/* Stand-in for the maker's platform AToolType (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.tools;

import com.ti.common.project.core.Version;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A type of tools without regard for versions. Types are ordered by id; types of the same id (those of one ISA
 * family for different tool chains) by the order of their creation, so that each is a type of its own.
 */
public abstract class AToolType implements Comparable<AToolType> {

	private final String id;
	private final String name;
	private final String rootMacroName;
	private final long creation = created.getAndIncrement();

	private static final AtomicLong created = new AtomicLong();

	protected AToolType(String id, String name, String rootMacroName) {
		this.id = id;
		this.name = name;
		this.rootMacroName = rootMacroName;
	}

	/** @return what the tool in the folder tells of itself, or <code>null</code> if no tool of this type is there */
	public abstract ToolProperties readToolProperties(File toolDirectory);

	/** @return the version of the tool described by the properties if this type recognises it, else <code>null</code> */
	public abstract Version testForRecognizedToolVersion(ToolProperties properties);

	@Override
	public int compareTo(AToolType other) {
		int c = id.compareTo(other.id);
		return c != 0 ? c : Long.compare(creation, other.creation);
	}

	@Override
	public String toString() {
		return id;
	}

	/**
	 * What a tool type read from an installed tool: its version and named values, tagged with the tool type
	 * class that created them, so that they can be kept and recognised again later.
	 */
	public static class ToolProperties implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Properties of a folder that holds no recognisable tool. */
		public static final ToolProperties INVALID = new ToolProperties(null, AToolType.class);

		public final String version;
		private final String creator;
		private final Map<String, String> values = new HashMap<String, String>();

		public ToolProperties(String version, Class<? extends AToolType> creator) {
			this.version = version;
			this.creator = creator.getName();
		}

		public boolean wasCreatedBy(Class<? extends AToolType> type) {
			return creator.equals(type.getName());
		}

		public String get(String key) {
			return values.get(key);
		}

		public void set(String key, String value) {
			values.put(key, value);
		}
	}
}
