/* Stand-in for the maker's platform OutputTypeReference (not available here): only the members this plug-in calls. */
package com.ti.common.project.core;

/**
 * A reference to an {@link OutputType} together with the reference it derives from, e.g.
 * "rtscApplication" deriving from "executable". The string form lists the chain separated by ':'.
 */
public final class OutputTypeReference {

	private final OutputType reference;
	private final OutputTypeReference parent;

	OutputTypeReference(OutputType reference, OutputTypeReference parent) {
		this.reference = reference;
		this.parent = parent;
	}

	/** @return the reference parsed from "type[:parentType...]", or <code>null</code> for a null/empty string */
	public static OutputTypeReference fromString(String s) {
		if (s == null || s.trim().isEmpty())
			return null;
		String[] ids = s.trim().split(":");
		OutputTypeReference ref = null;
		for (int i = ids.length - 1; i >= 0; i--) {
			OutputType type = OutputType.fromString(ids[i]);
			if (type != null)
				ref = type.createReference(ref);
		}
		return ref;
	}

	public OutputType getReference() {
		return reference;
	}

	/** @return <code>true</code> if this reference or one it derives from refers to the given type */
	public boolean isSubTypeOf(OutputType type) {
		for (OutputTypeReference r = this; r != null; r = r.parent) {
			if (r.reference == type)
				return true;
		}
		return false;
	}

	/** @return <code>true</code> if projects of this output type compile sources (executables and libraries) */
	public boolean supportsCompileCapability() {
		return isSubTypeOf(OutputType.EXECUTABLE) || isSubTypeOf(OutputType.STATIC_LIBRARY);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OutputTypeReference && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return parent == null ? reference.getId() : reference.getId() + ':' + parent;
	}
}
