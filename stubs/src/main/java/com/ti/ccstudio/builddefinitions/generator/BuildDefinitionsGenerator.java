/* Stand-in for the platform's build definitions generator (not available here): only the nested types this plug-in uses. */
package com.ti.ccstudio.builddefinitions.generator;

import java.util.Locale;

/**
 * Generator of tool build definitions. Holds the descriptor of ISA families the definitions are
 * generated for, and the metadata that describes build objects (options and enumerated option
 * values) of the generated definitions.
 */
public final class BuildDefinitionsGenerator {
	private BuildDefinitionsGenerator() {
	}

	/** Identifies the ISA family that tool definitions are generated for. */
	public static class ISAFamilyDescriptor {
		public final String id;
		public final String name;
		public final String buildToolFamilyName;

		public ISAFamilyDescriptor(String id, String name, String buildToolFamilyName) {
			this.id = id;
			this.name = name;
			this.buildToolFamilyName = buildToolFamilyName;
		}

		@Override
		public String toString() {
			return id;
		}
	}

	/** Why and how strongly a build object is deprecated. */
	public abstract static class ADeprecationDetails {
		/** How strongly the use of a deprecated build object is diagnosed. */
		public enum Severity {
			INFO, WARNING, ERROR;

			/** @return the constant named like the text (ignoring case), or <code>null</code>. */
			public static Severity fromString(String s) {
				if (s == null) {
					return null;
				}
				try {
					return valueOf(s.trim().toUpperCase(Locale.ENGLISH));
				} catch (IllegalArgumentException x) {
					return null;
				}
			}
		}

		public final Severity severity;
		/** Diagnostic text; empty (never <code>null</code>) when none was given. */
		public final String diagnostic;

		protected ADeprecationDetails(Severity severity, String diagnostic) {
			this.severity = severity;
			this.diagnostic = (diagnostic != null) ? diagnostic : ""; //$NON-NLS-1$
		}
	}

	/** Deprecation of an option. */
	public static class OptionDeprecationDetails extends ADeprecationDetails {
		public OptionDeprecationDetails(Severity severity, String diagnostic) {
			super(severity, diagnostic);
		}
	}

	/** Deprecation of an enumerated option value, with the option text that replaces it. */
	public static class ValueDeprecationDetails extends ADeprecationDetails {
		/** Option text the deprecated value maps to, or <code>null</code>. */
		public final String mapsTo;
		/** Whether the deprecated value is still shown. */
		public final boolean isVisible;

		public ValueDeprecationDetails(Severity severity, String diagnostic, String mapsTo, boolean isVisible) {
			super(severity, diagnostic);
			this.mapsTo = mapsTo;
			this.isVisible = isVisible;
		}
	}

	/** Metadata about one build object, keyed by its ID. */
	public abstract static class ABuildObjectMetadata {
		public final String id;

		protected ABuildObjectMetadata(String id) {
			this.id = id;
		}

		/** @return the deprecation details, or <code>null</code> if the build object is not deprecated. */
		public abstract ADeprecationDetails getDeprecationDetails();
	}

	/** Metadata about an option. */
	public static class OptionMetadata extends ABuildObjectMetadata {
		/** Option text that replaces the (deprecated) option, or <code>null</code>. */
		public final String chain;
		/** Whether the option is hidden. */
		public final boolean hide;
		public final OptionDeprecationDetails deprecate;

		public OptionMetadata(String id, String chain, Boolean hide, OptionDeprecationDetails deprecate) {
			super(id);
			this.chain = chain;
			this.hide = Boolean.TRUE.equals(hide);
			this.deprecate = deprecate;
		}

		@Override
		public OptionDeprecationDetails getDeprecationDetails() {
			return deprecate;
		}
	}

	/** Metadata about an enumerated option value. */
	public static class EnumeratedOptionValueMetadata extends ABuildObjectMetadata {
		public final ValueDeprecationDetails deprecate;

		public EnumeratedOptionValueMetadata(String id, ValueDeprecationDetails deprecate) {
			super(id);
			this.deprecate = deprecate;
		}

		@Override
		public ValueDeprecationDetails getDeprecationDetails() {
			return deprecate;
		}
	}
}
