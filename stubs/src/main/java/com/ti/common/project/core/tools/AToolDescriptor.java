/* Stand-in for the maker's platform AToolDescriptor (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.tools;

import com.ti.common.project.core.Version;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * A tool installed at a location, described by the {@link AToolDefinition definition} it matches.
 */
public abstract class AToolDescriptor {

	private final Version version;
	private final IPath location;
	private final AToolDefinition definition;

	protected AToolDescriptor(Version version, IPath location, AToolDefinition definition) {
		this.version = version;
		this.location = location;
		this.definition = definition;
	}

	/** @return the version of the installed tool (may differ from the definition's version) */
	public Version getVersion() {
		return version;
	}

	/** @return the root folder of the installed tool */
	public IPath getLocation() {
		return location;
	}

	public AToolDefinition getDefinition() {
		return definition;
	}

	/** @return the descriptors ordered by version, newest first, then by location */
	public static <T extends AToolDescriptor> Set<T> sort(Set<T> descriptors) {
		List<T> sorted = new ArrayList<T>(descriptors);
		sorted.sort(Comparator.comparing((T d) -> d.getVersion(), Comparator.nullsLast(Comparator.reverseOrder()))
				.thenComparing(d -> String.valueOf(d.getLocation())));
		return new LinkedHashSet<T>(sorted);
	}

	@Override
	public String toString() {
		return definition + " @ " + location; //$NON-NLS-1$
	}
}
