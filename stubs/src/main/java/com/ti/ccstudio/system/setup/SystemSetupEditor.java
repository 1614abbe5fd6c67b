/* Stand-in for the platform's target configuration editor (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.system.setup;

import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.ccstudio.system.setup.SystemSetupWriter.Type;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads, changes and writes a target configuration file: the connection and the board or device
 * it is made of.
 *
 * <pre>
 * &lt;targetConfiguration&gt;
 *     &lt;connection file="..." name="..."/&gt;
 *     &lt;device file="..." name="..."/&gt;          (or board)
 * &lt;/targetConfiguration&gt;
 * </pre>
 *
 * The {@code file} attributes name the items' description files (see {@link SystemSetupWriter}).
 */
public class SystemSetupEditor {
	static final String ROOT = "targetConfiguration"; //$NON-NLS-1$

	private Document document;
	private SetupItem resolvedConnection;

	public SystemSetupEditor() {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(document.createElement(ROOT));
		} catch (ParserConfigurationException x) {
			throw new IllegalStateException(x);
		}
	}

	/** Loads the configuration and resolves its items against the known setup. */
	public void load(InputStream is, String filePath) throws IOException {
		load(is, filePath, true);
	}

	/**
	 * Loads the configuration.
	 *
	 * @param filePath location of the configuration file (named in errors)
	 * @param resolveItems whether to resolve the items against the known setup now; otherwise
	 *            only the file is parsed
	 */
	public void load(InputStream is, String filePath, boolean resolveItems) throws IOException {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (ParserConfigurationException | SAXException x) {
			throw new IOException(filePath + ": " + x.getMessage(), x); //$NON-NLS-1$
		}
		this.resolvedConnection = resolveItems ? resolve(Type.CONNECTION) : null;
	}

	/**
	 * @return the connection of the configuration: the known connection its file names, or an
	 *         item made from the element's attributes; <code>null</code> if there is no connection.
	 */
	public SetupItem getConnection_fast() {
		return resolvedConnection != null ? resolvedConnection : resolve(Type.CONNECTION);
	}

	private SetupItem resolve(Type type) {
		Element e = findElement(type);
		if (e == null) {
			return null;
		}
		String file = e.getAttribute("file"); //$NON-NLS-1$
		SetupItem known = (type == Type.CONNECTION) ? SystemSetupWriter.getInstance().findConnection(file)
				: (type == Type.DEVICE) ? SystemSetupWriter.getInstance().findDevice(file) : null;
		return known != null ? known
				: new SetupItem(type, e.getAttribute("name"), file.isEmpty() ? null : file); //$NON-NLS-1$
	}

	private Element findElement(Type type) {
		String tag = type.name().toLowerCase(Locale.ENGLISH);
		for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/** Replaces the connection of the configuration. */
	public void setConnection(SetupItem connection) {
		setItem(Type.CONNECTION, connection);
		resolvedConnection = connection;
	}

	/** Replaces the board or device of the configuration. */
	public void setBoardOrDevice(SetupItem boardOrDevice) {
		setItem(Type.BOARD, null);
		setItem(Type.DEVICE, null);
		if (boardOrDevice != null) {
			setItem(boardOrDevice.type, boardOrDevice);
		}
	}

	private void setItem(Type type, SetupItem item) {
		Element root = document.getDocumentElement();
		Element old = findElement(type);
		if (item == null) {
			if (old != null) {
				root.removeChild(old);
			}
			return;
		}
		Element e = document.createElement(type.name().toLowerCase(Locale.ENGLISH));
		if (item.fileName != null) {
			e.setAttribute("file", item.fileName); //$NON-NLS-1$
		}
		if (item.name != null) {
			e.setAttribute("name", item.name); //$NON-NLS-1$
		}
		if (old != null) {
			root.replaceChild(e, old);
		} else {
			root.appendChild(e);
		}
	}

	/** @return the configuration as XML text. */
	public String getXmlText() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(document), new StreamResult(w));
			return w.toString();
		} catch (TransformerException x) {
			throw new IllegalStateException(x);
		}
	}
}
