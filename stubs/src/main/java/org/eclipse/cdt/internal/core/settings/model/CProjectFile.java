/* Stand-in for Eclipse CDT's .cproject serialization (XmlProjectDescriptionStorage; not available here): the
 * project's C settings file, written in sections (the project description, the managed build info), each owned
 * by the manager that keeps that state in memory. */
package org.eclipse.cdt.internal.core.settings.model;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class CProjectFile {
	/** The file's name in the project folder, as CDT names it. */
	public static final String FILE_NAME = ".cproject"; //$NON-NLS-1$
	private static final String ROOT = "cproject"; //$NON-NLS-1$

	/** One section of the file: the in-memory state of one manager. */
	public interface Section {
		/**
		 * Writes the project's in-memory state into the (empty) section element; false when nothing of the project
		 * is in memory, which keeps the section as the file has it.
		 */
		boolean write(IProject project, Element section) throws CoreException;

		/** Drops the project's in-memory state (the project is closing or going away). */
		void forget(IProject project);
	}

	private static final Map<String, Section> sections = new LinkedHashMap<>();
	private static boolean listening;

	private CProjectFile() {
	}

	/** Registers the owner of a section; its state is dropped when a project closes or is deleted. */
	public static synchronized void register(String name, Section section) {
		sections.put(name, section);
		if (!listening) {
			try {
				ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> {
					if (event.getResource() instanceof IProject)
						forget((IProject) event.getResource());
				}, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
				listening = true;
			} catch (IllegalStateException x) {
				// no workspace yet: registered again by the next manager
			}
		}
	}

	private static void forget(IProject project) {
		Section[] all;
		synchronized (CProjectFile.class) {
			all = sections.values().toArray(new Section[0]);
		}
		for (Section s : all)
			s.forget(project);
	}

	private static File file(IProject project) {
		IPath location = project.getLocation();
		return location == null ? null : location.append(FILE_NAME).toFile();
	}

	/** The named section of the project's file, or null when the file or the section is missing. */
	public static synchronized Element readSection(IProject project, String name) {
		if (project == null || !project.isOpen())
			return null;
		File f = file(project);
		if (f == null || !f.isFile())
			return null;
		try {
			Document doc = parse(f);
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && name.equals(n.getNodeName()))
					return (Element) n;
		} catch (Exception x) {
			ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, "org.eclipse.cdt.core", //$NON-NLS-1$
					"Cannot read " + f, x)); //$NON-NLS-1$
		}
		return null;
	}

	/** Writes every section with state in memory into the project's file; other sections are kept. */
	public static void save(IProject project) throws CoreException {
		if (project == null || !project.isOpen())
			return;
		File f = file(project);
		if (f == null)
			return;
		Map<String, Section> all;
		synchronized (CProjectFile.class) {
			all = new LinkedHashMap<>(sections);
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Document old = f.isFile() ? parse(f) : null;
			Document doc = dbf.newDocumentBuilder().newDocument();
			Element root = doc.createElement(ROOT);
			doc.appendChild(root);
			for (Map.Entry<String, Section> e : all.entrySet()) {
				Element section = doc.createElement(e.getKey());
				if (e.getValue().write(project, section)) {
					root.appendChild(section);
					continue;
				}
				Element kept = old == null ? null : oldSection(old, e.getKey());
				if (kept != null)
					root.appendChild(doc.importNode(kept, true));
			}
			if (old != null) // sections of owners not loaded in this session
				for (Node n = old.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element && !all.containsKey(n.getNodeName()))
						root.appendChild(doc.importNode(n, true));
			synchronized (CProjectFile.class) {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); //$NON-NLS-1$ //$NON-NLS-2$
				t.transform(new DOMSource(doc), new StreamResult(f));
			}
		} catch (CoreException x) {
			throw x;
		} catch (Exception x) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.core", "Cannot write " + f, x)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		project.getFile(FILE_NAME).refreshLocal(IResource.DEPTH_ZERO, null);
	}

	/** Parses the file without the whitespace between elements, so that rewriting does not add to it. */
	private static Document parse(File f) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		strip(doc.getDocumentElement());
		return doc;
	}

	private static void strip(Node node) {
		for (Node n = node.getFirstChild(); n != null;) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())
				node.removeChild(n);
			else
				strip(n);
			n = next;
		}
	}

	private static Element oldSection(Document old, String name) {
		for (Node n = old.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getNodeName()))
				return (Element) n;
		return null;
	}
}
