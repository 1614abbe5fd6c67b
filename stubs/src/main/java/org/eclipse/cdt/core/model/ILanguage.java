/* Stand-in for Eclipse CDT's ILanguage (not available here): a language's id and name. */
package org.eclipse.cdt.core.model;

public interface ILanguage {
	String getId();
}
