/* Stand-in for the platform's system setup model (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.system.setup;

import com.ti.ccstudio.core.PathManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * The known setup items (connections, boards and devices), read from the XML description files
 * under the setup directory. The directory is the one given to {@link #setSetupDirectory(File)},
 * else the system property {@code ccs.systemSetupDir}, else {@code <base root>/targetdb} (see
 * {@link PathManager}). It is scanned recursively, in name order, for {@code *.xml} files whose
 * root element is {@code connection}, {@code board} or {@code device}; the file format is
 * described in {@link SystemSetupReader}.
 */
public class SystemSetupWriter {

	/** Kinds of setup items; the root element name of a description file. */
	public enum Type {
		CONNECTION, BOARD, DEVICE
	}

	/** One description file of the setup. */
	public static class SetupItem {
		public final Type type;
		/** Display name: the root element's {@code name} attribute, else its {@code id}, else the file's base name. */
		public final String name;
		/** Absolute path of the description file, or <code>null</code> if the item has no file. */
		public final String fileName;

		public SetupItem(Type type, String name, String fileName) {
			this.type = type;
			this.name = name;
			this.fileName = fileName;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SetupItem)) {
				return false;
			}
			SetupItem other = (SetupItem) obj;
			return type == other.type && (fileName != null ? fileName.equals(other.fileName)
					: other.fileName == null && String.valueOf(name).equals(String.valueOf(other.name)));
		}

		@Override
		public int hashCode() {
			return (fileName != null ? fileName : String.valueOf(name)).hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static final SystemSetupWriter INSTANCE = new SystemSetupWriter();

	private File setupDirectory;
	private List<SetupItem> items;

	public static SystemSetupWriter getInstance() {
		return INSTANCE;
	}

	private synchronized List<SetupItem> getItems() {
		if (items == null) {
			List<SetupItem> list = new ArrayList<SetupItem>();
			File dir = setupDirectory;
			if (dir == null) {
				String prop = System.getProperty("ccs.systemSetupDir"); //$NON-NLS-1$
				if (prop != null && !prop.trim().isEmpty()) {
					dir = new File(prop.trim());
				} else {
					IPath base = PathManager.INSTANCE.getCCSBaseDir();
					dir = base.isEmpty() ? null : base.append("targetdb").toFile(); //$NON-NLS-1$
				}
			}
			if (dir != null) {
				scan(dir, list);
			}
			items = list;
		}
		return items;
	}

	private static void scan(File dir, List<SetupItem> out) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				scan(f, out);
			} else if (f.getName().toLowerCase().endsWith(".xml")) { //$NON-NLS-1$
				SetupItem si = SystemSetupReader.getInstance().readItem(f);
				if (si != null) {
					out.add(si);
				}
			}
		}
	}

	private Set<SetupItem> getItems(Type type) {
		Set<SetupItem> result = new LinkedHashSet<SetupItem>();
		for (SetupItem si : getItems()) {
			if (si.type == type) {
				result.add(si);
			}
		}
		return result;
	}

	/** @return every device item, in file order; never <code>null</code>. */
	public Set<SetupItem> getDevices() {
		return getItems(Type.DEVICE);
	}

	/** @return every connection item, in file order; never <code>null</code>. */
	public Set<SetupItem> getConnections() {
		return getItems(Type.CONNECTION);
	}

	/** @return the device whose file name equals or ends with the given name, else <code>null</code>. */
	public SetupItem findDevice(String fileName) {
		return find(Type.DEVICE, fileName);
	}

	/** @return the connection whose file name equals or ends with the given name, else <code>null</code>. */
	public SetupItem findConnection(String fileName) {
		return find(Type.CONNECTION, fileName);
	}

	private SetupItem find(Type type, String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return null;
		}
		String wanted = fileName.replace('\\', '/');
		SetupItem endsWith = null;
		for (SetupItem si : getItems()) {
			if (si.type != type || si.fileName == null) {
				continue;
			}
			String candidate = si.fileName.replace('\\', '/');
			if (candidate.equals(wanted)) {
				return si;
			}
			if (endsWith == null && candidate.endsWith('/' + wanted)) {
				endsWith = si;
			}
		}
		return endsWith;
	}

	/**
	 * @return the connections the board or device names in its {@code <connection file="..."/>}
	 *         elements, or all connections if it names none.
	 */
	public Set<SetupItem> getFilteredListOfConnections(SetupItem boardOrDevice) {
		List<String> names = (boardOrDevice != null)
				? SystemSetupReader.getInstance().getConnectionFileNames(boardOrDevice)
				: Collections.<String>emptyList();
		if (names.isEmpty()) {
			return getConnections();
		}
		Set<SetupItem> result = new LinkedHashSet<SetupItem>();
		for (String name : names) {
			SetupItem connection = findConnection(name);
			if (connection != null) {
				result.add(connection);
			}
		}
		return result;
	}
}
