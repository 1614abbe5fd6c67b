/* Stand-in for the platform's install-location manager (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Knows where the parts of the installed product are. The locations come from Java system
 * properties, read on every call:
 * <ul>
 * <li>{@code ccs.installRoot}: product install root ({@link #getProductDir()}); empty path if unset</li>
 * <li>{@code ccs.baseRoot}: base directory ({@link #getCCSBaseDir()}); defaults to the install root</li>
 * <li>{@code ccs.utilsDir}: utilities directory ({@link #getUtilsDir()}); defaults to
 * {@code <baseRoot>/utils}</li>
 * <li>{@code ccs.codegenDir}: directory of the code generation tools shipped with the product
 * ({@link #getCodegenDir()}); defaults to {@code <installRoot>/tools/compiler}</li>
 * <li>{@code ccs.nodeToolPath}: the node executable ({@link #getNodeToolPath()}); defaults to
 * {@code <utilsDir>/node/node} ({@code node.exe} on Windows)</li>
 * <li>{@code ccs.legacyInstallDir}: install directory of a legacy (3.x) product
 * ({@link #findCCStudio3InstallDir()}); {@link Path#EMPTY} if unset</li>
 * </ul>
 */
public final class PathManager {
	public static final PathManager INSTANCE = new PathManager();

	private PathManager() {
	}

	private static IPath property(String name) {
		String value = System.getProperty(name);
		return (value == null || value.trim().isEmpty()) ? null : Path.fromOSString(value.trim());
	}

	/** @return the product install root, or {@link Path#EMPTY} if not configured. */
	public IPath getProductDir() {
		IPath dir = property("ccs.installRoot"); //$NON-NLS-1$
		return dir != null ? dir : Path.EMPTY;
	}

	/** @return the base directory. */
	public IPath getCCSBaseDir() {
		IPath dir = property("ccs.baseRoot"); //$NON-NLS-1$
		return dir != null ? dir : getProductDir();
	}

	/** @return the utilities directory. */
	public IPath getUtilsDir() {
		IPath dir = property("ccs.utilsDir"); //$NON-NLS-1$
		return dir != null ? dir : getCCSBaseDir().append("utils"); //$NON-NLS-1$
	}

	/** @return the directory of the code generation tools shipped with the product. */
	public IPath getCodegenDir() {
		IPath dir = property("ccs.codegenDir"); //$NON-NLS-1$
		return dir != null ? dir : getProductDir().append("tools").append("compiler"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return the node executable. */
	public IPath getNodeToolPath() {
		IPath path = property("ccs.nodeToolPath"); //$NON-NLS-1$
		if (path != null) {
			return path;
		}
		boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return getUtilsDir().append("node").append(windows ? "node.exe" : "node"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** @return the install directory of a legacy product, or {@link Path#EMPTY} if there is none. */
	public IPath findCCStudio3InstallDir() {
		IPath dir = property("ccs.legacyInstallDir"); //$NON-NLS-1$
		return (dir != null && dir.toFile().isDirectory()) ? dir : Path.EMPTY;
	}

	/**
	 * @return the path resolved against the base directory if it is relative; <code>null</code>
	 *         for <code>null</code> or empty input.
	 */
	public static String toAbsolute(String path, IPath baseDir) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		IPath p = Path.fromOSString(path);
		return (p.isAbsolute() || baseDir == null) ? p.toString() : baseDir.append(p).toString();
	}

	/**
	 * @return the path relative to the base directory if it lies under it, else the path itself;
	 *         <code>null</code> for <code>null</code> input.
	 */
	public static String toRelative(String path, IPath baseDir) {
		if (path == null) {
			return null;
		}
		IPath p = Path.fromOSString(path);
		if (baseDir != null && !baseDir.isEmpty() && baseDir.isPrefixOf(p)) {
			return p.makeRelativeTo(baseDir).toString();
		}
		return p.toString();
	}
}
