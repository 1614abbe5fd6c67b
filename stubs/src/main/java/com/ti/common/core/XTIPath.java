/* Stand-in for the platform's cross-platform path type (not available here): only the members this plug-in uses. */
package com.ti.common.core;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * An {@link IPath} that accepts both '/' and '\' as separators in OS strings, so that paths written
 * on one host OS read correctly on another. All operations delegate to a plain {@link Path}; the
 * derived paths returned are plain paths.
 */
public final class XTIPath implements IPath {
	private final IPath path;

	private XTIPath(IPath path) {
		this.path = path;
	}

	/** Parses the OS string, treating '\' as a separator on every host OS. */
	public static XTIPath fromOSString(String pathString) {
		return new XTIPath(Path.fromOSString(pathString.replace('\\', '/')));
	}

	@Override public IPath addFileExtension(String extension) { return path.addFileExtension(extension); }
	@Override public IPath addTrailingSeparator() { return path.addTrailingSeparator(); }
	@Override public IPath append(String pathString) { return path.append(pathString.replace('\\', '/')); }
	@Override public IPath append(IPath other) { return path.append(other); }
	@Override public Object clone() { return new XTIPath(path); }
	@Override public String getDevice() { return path.getDevice(); }
	@Override public String getFileExtension() { return path.getFileExtension(); }
	@Override public boolean hasTrailingSeparator() { return path.hasTrailingSeparator(); }
	@Override public boolean isAbsolute() { return path.isAbsolute(); }
	@Override public boolean isEmpty() { return path.isEmpty(); }
	@Override public boolean isPrefixOf(IPath anotherPath) { return path.isPrefixOf(anotherPath); }
	@Override public boolean isRoot() { return path.isRoot(); }
	@Override public boolean isUNC() { return path.isUNC(); }
	@Override public boolean isValidPath(String pathString) { return path.isValidPath(pathString); }
	@Override public boolean isValidSegment(String segment) { return path.isValidSegment(segment); }
	@Override public String lastSegment() { return path.lastSegment(); }
	@Override public IPath makeAbsolute() { return path.makeAbsolute(); }
	@Override public IPath makeRelative() { return path.makeRelative(); }
	@Override public IPath makeRelativeTo(IPath base) { return path.makeRelativeTo(base); }
	@Override public IPath makeUNC(boolean toUNC) { return path.makeUNC(toUNC); }
	@Override public int matchingFirstSegments(IPath anotherPath) { return path.matchingFirstSegments(anotherPath); }
	@Override public IPath removeFileExtension() { return path.removeFileExtension(); }
	@Override public IPath removeFirstSegments(int count) { return path.removeFirstSegments(count); }
	@Override public IPath removeLastSegments(int count) { return path.removeLastSegments(count); }
	@Override public IPath removeTrailingSeparator() { return path.removeTrailingSeparator(); }
	@Override public String segment(int index) { return path.segment(index); }
	@Override public int segmentCount() { return path.segmentCount(); }
	@Override public String[] segments() { return path.segments(); }
	@Override public IPath setDevice(String device) { return path.setDevice(device); }
	@Override public File toFile() { return path.toFile(); }
	@Override public String toOSString() { return path.toOSString(); }
	@Override public String toPortableString() { return path.toPortableString(); }
	@Override public IPath uptoSegment(int count) { return path.uptoSegment(count); }

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof XTIPath) {
			return path.equals(((XTIPath) obj).path);
		}
		return path.equals(obj);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
