/* Stand-in for the maker's platform IProductType (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.products;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A type of product (e.g. an SDK family), independent of the installed versions.
 */
public interface IProductType {

	String getId();

	String getName();

	/** @return the build/path variable naming the root of a product of this type */
	String getRootMacroName();

	/** @return ids this type was known by earlier */
	Set<String> getLegacyIds();

	/** @return root macro names this type used earlier */
	Set<String> getDeprecatedRootMacroNames();

	/** A product type built from the first descriptor seen with its id. */
	class Impl implements IProductType {
		private final String id;
		private final String name;
		private final String rootMacroName;
		private final Set<String> legacyIds;
		private final Set<String> deprecatedRootMacroNames;

		public Impl(String id, String name, String rootMacroName, Set<String> legacyIds,
				Set<String> deprecatedRootMacroNames) {
			this.id = id;
			this.name = name;
			this.rootMacroName = rootMacroName;
			this.legacyIds = Collections.unmodifiableSet(new LinkedHashSet<String>(legacyIds));
			this.deprecatedRootMacroNames =
				Collections.unmodifiableSet(new LinkedHashSet<String>(deprecatedRootMacroNames));
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getRootMacroName() {
			return rootMacroName;
		}

		@Override
		public Set<String> getLegacyIds() {
			return legacyIds;
		}

		@Override
		public Set<String> getDeprecatedRootMacroNames() {
			return deprecatedRootMacroNames;
		}

		@Override
		public String toString() {
			return id;
		}
	}
}
