/* Stand-in for the maker's platform AToolDefinition (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.tools;

import com.ti.common.project.core.Version;

import java.util.Objects;

/**
 * A specific version of a {@link AToolType tool type}. Definitions are equal when type and version are.
 */
public abstract class AToolDefinition {

	private final Version version;
	private final AToolType type;

	protected AToolDefinition(Version version, AToolType type) {
		this.version = version;
		this.type = type;
	}

	public Version getVersion() {
		return version;
	}

	public AToolType getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof AToolDefinition))
			return false;
		AToolDefinition other = (AToolDefinition) o;
		return Objects.equals(type, other.type) && Objects.equals(version, other.version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, version);
	}

	@Override
	public String toString() {
		return type + " " + version; //$NON-NLS-1$
	}
}
