/* Stand-in for Eclipse CDT's storage element implementation (not available here): an in-memory element tree. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICStorageElement;

public class CStorageElement implements ICStorageElement {
	private final String fName;
	private final Map<String, String> fAttributes = new LinkedHashMap<>();
	private final List<CStorageElement> fChildren = new ArrayList<>();

	public CStorageElement(String name) {
		fName = name;
	}

	/** A deep copy of this element (attributes and children), without parent. */
	public CStorageElement copy() {
		return copyInto(new CStorageElement(fName));
	}

	private CStorageElement copyInto(CStorageElement target) {
		target.fAttributes.putAll(fAttributes);
		for (CStorageElement child : fChildren)
			child.copyInto((CStorageElement) target.createChild(child.fName));
		return target;
	}

	/** Writes the attributes and children of this element into {@code target} (its name is the caller's). */
	public synchronized void serialize(org.w3c.dom.Element target) {
		for (Map.Entry<String, String> a : fAttributes.entrySet()) {
			org.w3c.dom.Element attribute = target.getOwnerDocument().createElement("attribute"); //$NON-NLS-1$
			attribute.setAttribute("name", a.getKey()); //$NON-NLS-1$
			attribute.setAttribute("value", a.getValue()); //$NON-NLS-1$
			target.appendChild(attribute);
		}
		for (CStorageElement child : fChildren) {
			org.w3c.dom.Element element = target.getOwnerDocument().createElement("element"); //$NON-NLS-1$
			element.setAttribute("name", child.fName); //$NON-NLS-1$
			child.serialize(element);
			target.appendChild(element);
		}
	}

	/** Reads attributes and children written by {@link #serialize} into this element. */
	public synchronized void load(org.w3c.dom.Element source) {
		for (org.w3c.dom.Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof org.w3c.dom.Element))
				continue;
			org.w3c.dom.Element e = (org.w3c.dom.Element) n;
			if ("attribute".equals(e.getNodeName())) //$NON-NLS-1$
				fAttributes.put(e.getAttribute("name"), e.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
			else if ("element".equals(e.getNodeName())) //$NON-NLS-1$
				((CStorageElement) createChild(e.getAttribute("name"))).load(e); //$NON-NLS-1$
		}
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public synchronized String getAttribute(String name) {
		return fAttributes.get(name);
	}

	@Override
	public synchronized void setAttribute(String name, String value) {
		if (value == null)
			fAttributes.remove(name);
		else
			fAttributes.put(name, value);
	}

	@Override
	public synchronized ICStorageElement[] getChildren() {
		return fChildren.toArray(new ICStorageElement[0]);
	}

	@Override
	public synchronized ICStorageElement createChild(String name) {
		CStorageElement child = new CStorageElement(name);
		fChildren.add(child);
		return child;
	}

	@Override
	public synchronized void removeChild(ICStorageElement child) {
		fChildren.remove(child);
	}

	@Override
	public synchronized boolean hasChildren() {
		return !fChildren.isEmpty();
	}

	@Override
	public synchronized void clear() {
		fAttributes.clear();
		fChildren.clear();
	}
}
