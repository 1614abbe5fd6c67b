/* Stand-in for Eclipse CDT's ICStorageElement (not available here): a small tree of named elements with attributes. */
package org.eclipse.cdt.core.settings.model;

public interface ICStorageElement {
	String getName();

	String getAttribute(String name);

	void setAttribute(String name, String value);

	ICStorageElement[] getChildren();

	ICStorageElement createChild(String name);

	void removeChild(ICStorageElement child);

	boolean hasChildren();

	/** Removes all attributes and children. */
	void clear();
}
