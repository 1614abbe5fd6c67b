/* Stand-in for the platform's system setup reader (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.system.setup;

import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.ccstudio.system.setup.SystemSetupWriter.Type;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads setup description files. A description file is XML:
 *
 * <pre>
 * &lt;device id="..." name="..." partnum="..." <i>any other attribute</i>="..."&gt;   (or board, connection)
 *     &lt;property name="..." value="..."/&gt;          more properties of the item
 *     &lt;cpu id="..." name="..." isa="..." <i>attribute</i>="..."&gt;   a core of a device
 *         &lt;property name="..." value="..."/&gt;      more properties of the core
 *     &lt;/cpu&gt;
 *     &lt;include file="..."/&gt;                       a device description this one includes
 *     &lt;connection file="..."/&gt;                    a connection usable with this board or device
 * &lt;/device&gt;
 * </pre>
 *
 * The properties of an item or core are its element's attributes plus its property elements.
 */
public class SystemSetupReader {

	/** A core (CPU) of a device. */
	public static class Cpu {
		public final String id;
		public final String name;
		/** Instruction set name of the core; empty if unknown. */
		public final String isa;
		private final Map<String, String> properties;

		/** A core known only by its ID (which may be <code>null</code>). */
		public Cpu(String id) {
			this(id, id, "", Collections.<String, String>emptyMap()); //$NON-NLS-1$
		}

		Cpu(String id, String name, String isa, Map<String, String> properties) {
			this.id = id;
			this.name = name;
			this.isa = (isa != null) ? isa : ""; //$NON-NLS-1$
			this.properties = Collections.unmodifiableMap(properties);
		}

		public String getId() {
			return id;
		}

		@Override
		public String toString() {
			return String.valueOf(id);
		}
	}

	/** What a description file holds. */
	private static class Description {
		final Map<String, String> properties = new LinkedHashMap<String, String>();
		final List<Cpu> cpus = new ArrayList<Cpu>();
		final List<String> includes = new ArrayList<String>();
		final List<String> connections = new ArrayList<String>();
	}

	private static final SystemSetupReader INSTANCE = new SystemSetupReader();

	private final Map<String, Description> cache = new HashMap<String, Description>();

	public static SystemSetupReader getInstance() {
		return INSTANCE;
	}

	/** @return the setup item described by the file, or <code>null</code> if it is not a readable description. */
	SetupItem readItem(File file) {
		Element root = parse(file);
		if (root == null) {
			return null;
		}
		Type type;
		try {
			type = Type.valueOf(root.getTagName().toUpperCase(Locale.ENGLISH));
		} catch (IllegalArgumentException x) {
			return null;
		}
		String name = root.getAttribute("name"); //$NON-NLS-1$
		if (name.isEmpty()) {
			name = root.getAttribute("id"); //$NON-NLS-1$
		}
		if (name.isEmpty()) {
			name = file.getName().replaceFirst("\\.[^.]*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new SetupItem(type, name, file.getAbsolutePath());
	}

	private static Element parse(File file) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			return factory.newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception x) {
			return null;
		}
	}

	private synchronized Description describe(SetupItem si) {
		String key = (si != null) ? si.fileName : null;
		Description d = cache.get(key);
		if (d == null) {
			d = new Description();
			Element root = (key != null) ? parse(new File(key)) : null;
			if (root != null) {
				readProperties(root, d.properties);
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (!(n instanceof Element)) {
						continue;
					}
					Element e = (Element) n;
					if ("cpu".equals(e.getTagName())) { //$NON-NLS-1$
						Map<String, String> props = new LinkedHashMap<String, String>();
						readProperties(e, props);
						d.cpus.add(new Cpu(props.get("id"), props.get("name"), props.get("isa"), props)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					} else if ("include".equals(e.getTagName()) && !e.getAttribute("file").isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
						d.includes.add(e.getAttribute("file")); //$NON-NLS-1$
					} else if ("connection".equals(e.getTagName()) && !e.getAttribute("file").isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
						d.connections.add(e.getAttribute("file")); //$NON-NLS-1$
					}
				}
			}
			cache.put(key, d);
		}
		return d;
	}

	/** Puts the element's attributes and its property children into the map. */
	private static void readProperties(Element e, Map<String, String> out) {
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			out.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "property".equals(((Element) n).getTagName())) { //$NON-NLS-1$
				Element p = (Element) n;
				out.put(p.getAttribute("name"), p.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/** @return the cores the device describes, in order; never <code>null</code>. */
	public List<Cpu> getCpus(SetupItem device) {
		return new ArrayList<Cpu>(describe(device).cpus);
	}

	/** @return the properties of the device (or board, connection); never <code>null</code>. */
	public Map<String, String> getDeviceProperties(SetupItem device) {
		return new LinkedHashMap<String, String>(describe(device).properties);
	}

	/** @return the properties of the core; never <code>null</code>. */
	public Map<String, String> getCpuProperties(Cpu cpu) {
		return new LinkedHashMap<String, String>(cpu.properties);
	}

	/** @return the file names of the device descriptions this one includes; never <code>null</code>. */
	public List<String> getIncludedDeviceFileNames(SetupItem device) {
		return new ArrayList<String>(describe(device).includes);
	}

	/** @return the file names of the connections the board or device names; never <code>null</code>. */
	List<String> getConnectionFileNames(SetupItem boardOrDevice) {
		return new ArrayList<String>(describe(boardOrDevice).connections);
	}
}
