/* Stand-in for the maker's platform Version type (not available here): a comparable dotted version with an
 * optional tool-chain prefix ("GNU_4.9.3"), built only from the members this plug-in calls. */
package com.ti.common.project.core;

import com.ti.common.core.ICommonTypes.ToolChain;

import java.util.Arrays;

/**
 * A dotted version "major.minor.micro[.qualifier]" optionally prefixed by a tool chain name and an
 * underscore. Without a prefix the tool chain is {@link ToolChain#TI}, which is also never printed.
 * A version may carry an upper bound up to which it also supports newer versions.
 */
public final class Version implements Comparable<Version> {

	/** The zero version; {@link #parse(String)} returns this very instance for an all-zero version. */
	public static final Version ZERO = new Version(ToolChain.TI, new int[] { 0, 0, 0 }, null, null);

	public final ToolChain toolChain;
	public final int major;
	public final int minor;
	public final int micro;
	public final String qualifier;
	/** The text the version was parsed from, without a tool chain prefix. */
	public final String rawVersionString;

	private final int[] segments;
	private final Version supportsNewerVersionsUpto;

	private Version(ToolChain toolChain, int[] segments, String qualifier, Version supportsNewerVersionsUpto) {
		this(toolChain, segments, qualifier, supportsNewerVersionsUpto, null);
	}

	private Version(ToolChain toolChain, int[] segments, String qualifier, Version supportsNewerVersionsUpto,
			String rawVersionString) {
		this.toolChain = toolChain;
		this.segments = segments;
		this.major = segment(segments, 0);
		this.minor = segment(segments, 1);
		this.micro = segment(segments, 2);
		this.qualifier = qualifier;
		this.supportsNewerVersionsUpto = supportsNewerVersionsUpto;
		this.rawVersionString = rawVersionString != null ? rawVersionString : numbers();
	}

	private static int segment(int[] segments, int i) {
		return i < segments.length ? segments[i] : 0;
	}

	/**
	 * Parses "[TOOLCHAIN_]n[.n[.n]][.qualifier]".
	 *
	 * @return the version, or <code>null</code> if the text is null, empty or does not start with a number
	 */
	public static Version parse(String text) {
		if (text == null)
			return null;
		String s = text.trim();
		ToolChain toolChain = ToolChain.TI;
		int underscore = s.indexOf('_');
		if (underscore > 0) {
			String prefix = s.substring(0, underscore);
			for (ToolChain tc : ToolChain.values()) {
				if (tc.name().equalsIgnoreCase(prefix) || tc.toString().equalsIgnoreCase(prefix)) {
					toolChain = tc;
					s = s.substring(underscore + 1);
					break;
				}
			}
		}
		if (s.isEmpty())
			return null;
		String[] parts = s.split("\\.", -1);
		int[] numbers = new int[Math.min(parts.length, 3)];
		int count = 0;
		while (count < numbers.length && !parts[count].isEmpty() && parts[count].chars().allMatch(Character::isDigit)) {
			try {
				numbers[count] = Integer.parseInt(parts[count]);
			} catch (NumberFormatException x) {
				return null;
			}
			count++;
		}
		if (count == 0)
			return null;
		String qualifier = null;
		if (count < parts.length)
			qualifier = String.join(".", Arrays.copyOfRange(parts, count, parts.length));
		Version v = new Version(toolChain, Arrays.copyOf(numbers, count), qualifier, null, s);
		return v.equals(ZERO) ? ZERO : v;
	}

	public boolean isOlderThan(Version other) {
		return compareTo(other) < 0;
	}

	public boolean isNewerThan(Version other) {
		return compareTo(other) > 0;
	}

	/**
	 * @return <code>true</code> if the versions are equal, or if the other version lies between this
	 *         version and the bound set by {@link #setSupportsNewerVersionsUpto(Version)} (exclusive)
	 */
	public boolean isEquivalentTo(Version other) {
		if (other == null)
			return false;
		if (equals(other))
			return true;
		return supportsNewerVersionsUpto != null && toolChain == other.toolChain && !other.isOlderThan(this)
			&& other.isOlderThan(supportsNewerVersionsUpto);
	}

	/** @return a copy of this version that also supports newer versions up to (excluding) the given one */
	public Version setSupportsNewerVersionsUpto(Version upto) {
		return new Version(toolChain, segments, qualifier, upto, rawVersionString);
	}

	/** @return the lowest version of this version's major line: "major.0.0" with the same tool chain */
	public Version getBasicCompatible() {
		return new Version(toolChain, new int[] { major, 0, 0 }, null, null);
	}

	/**
	 * @param amount added to the segment
	 * @param segmentIndex 0 for major, 1 for minor, 2 for micro; lower segments are reset to zero
	 */
	public Version increment(int amount, int segmentIndex) {
		int[] n = { major, minor, micro };
		n[segmentIndex] += amount;
		for (int i = segmentIndex + 1; i < n.length; i++)
			n[i] = 0;
		return new Version(toolChain, n, null, null);
	}

	@Override
	public int compareTo(Version other) {
		for (int i = 0; i < 3; i++) {
			int c = Integer.compare(segment(segments, i), segment(other.segments, i));
			if (c != 0)
				return c;
		}
		if (qualifier == null || other.qualifier == null) {
			if (qualifier != other.qualifier)
				return qualifier == null ? -1 : 1;
		} else {
			int c = qualifier.compareTo(other.qualifier);
			if (c != 0)
				return c;
		}
		return Integer.compare(toolChain == null ? -1 : toolChain.ordinal(),
			other.toolChain == null ? -1 : other.toolChain.ordinal());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		int h = ((major * 31 + minor) * 31 + micro) * 31 + (qualifier == null ? 0 : qualifier.hashCode());
		return h * 31 + (toolChain == null ? 0 : toolChain.ordinal());
	}

	/** @return the dotted numbers and qualifier, without the tool chain prefix */
	private String numbers() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < segments.length; i++)
			b.append(i == 0 ? "" : ".").append(segments[i]);
		if (qualifier != null)
			b.append('.').append(qualifier);
		return b.toString();
	}

	/**
	 * @param includeToolChain whether the tool chain name is shown too
	 * @return e.g. "5.2.1" or "GNU v4.9.3"
	 */
	public String toDisplayString(boolean includeToolChain) {
		return includeToolChain && toolChain != null ? toolChain + " v" + numbers() : numbers();
	}

	/** @return the parseable form; tool chains other than TI are prefixed, e.g. "GNU_4.9.3" */
	@Override
	public String toString() {
		return toolChain == null || toolChain == ToolChain.TI ? numbers() : toolChain.name() + '_' + numbers();
	}
}
