/* Stand-in helper base (no CDT counterpart): what InputType and OutputType share, their file extensions and build
 * variable, each taken from the super-class while unset. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.ITool;

abstract class FileType<T extends IBuildObject> extends BuildObject {
	protected final T superClass;
	private final BiFunction<T, ITool, String[]> superExtensions;
	private final Function<T, String> superBuildVariable;
	private final List<String> extensions = new ArrayList<>();
	private String buildVariable;

	FileType(T superClass, String id, String name, boolean isExtensionElement,
			BiFunction<T, ITool, String[]> superExtensions, Function<T, String> superBuildVariable) {
		super(id, name, isExtensionElement);
		this.superClass = superClass;
		this.superExtensions = superExtensions;
		this.superBuildVariable = superBuildVariable;
	}

	@Override
	protected IBuildObject getSuperObject() {
		return superClass;
	}

	void addExtension(String extension) {
		extensions.add(extension);
	}

	String[] extensions(ITool tool) {
		if (extensions.isEmpty() && superClass != null)
			return superExtensions.apply(superClass, tool);
		return extensions.toArray(new String[0]);
	}

	boolean hasExtension(ITool tool, String ext) {
		return Arrays.asList(extensions(tool)).contains(ext);
	}

	public String getBuildVariable() {
		return inherit(buildVariable, superClass, superBuildVariable, ""); //$NON-NLS-1$
	}

	public void setBuildVariable(String buildVariable) {
		this.buildVariable = buildVariable;
	}
}
