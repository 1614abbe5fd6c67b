/* Stand-in for Eclipse CDT's InputType (not available here): the sources a tool accepts. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IAdditionalInput;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGeneratorType;

public class InputType extends FileType<IInputType> implements IInputType {
	private Boolean multipleOfType;
	private Boolean primaryInput;
	private final List<IAdditionalInput> additionalInputs = new ArrayList<>();
	private IManagedDependencyGeneratorType dependencyGenerator;
	private String dependencyGeneratorClassName;

	public InputType(IInputType superClass, String id, String name, boolean isExtensionElement) {
		super(superClass, id, name, isExtensionElement, IInputType::getSourceExtensions, IInputType::getBuildVariable);
	}

	public void addSourceExtension(String extension) {
		addExtension(extension);
	}

	/**
	 * Extensions come only from those added here or, while none are added, from the super-class;
	 * unlike CDT's InputType, this stub consults no source content types, and the tool argument is
	 * only passed on to the super-class.
	 */
	@Override
	public String[] getSourceExtensions(ITool tool) {
		return extensions(tool);
	}

	@Override
	public boolean isSourceExtension(ITool tool, String ext) {
		return hasExtension(tool, ext);
	}

	@Override
	public boolean getMultipleOfType() {
		if (multipleOfType == null)
			return superClass != null && superClass.getMultipleOfType();
		return multipleOfType;
	}

	@Override
	public void setMultipleOfType(boolean multiple) {
		this.multipleOfType = multiple;
	}

	@Override
	public boolean getPrimaryInput() {
		if (primaryInput == null)
			return superClass != null && superClass.getPrimaryInput();
		return primaryInput;
	}

	public void setPrimaryInput(boolean primaryInput) {
		this.primaryInput = primaryInput;
	}

	/** Adds additional inputs or dependencies (one of IAdditionalInput's kinds). */
	public void addAdditionalInput(String[] paths, int kind) {
		String[] p = paths.clone();
		additionalInputs.add(new IAdditionalInput() {
			@Override
			public String[] getPaths() {
				return p.clone();
			}

			@Override
			public int getKind() {
				return kind;
			}
		});
	}

	@Override
	public IAdditionalInput[] getAdditionalInputs() {
		if (additionalInputs.isEmpty() && superClass != null)
			return superClass.getAdditionalInputs();
		return additionalInputs.toArray(new IAdditionalInput[0]);
	}

	@Override
	public IManagedDependencyGeneratorType getDependencyGenerator() {
		if (dependencyGenerator == null && dependencyGeneratorClassName != null)
			dependencyGenerator = instantiate(dependencyGeneratorClassName, IManagedDependencyGeneratorType.class);
		return inherit(dependencyGenerator, superClass, s -> s.getDependencyGenerator(), null);
	}

	public void setDependencyGeneratorClassName(String className) {
		this.dependencyGeneratorClassName = className;
		this.dependencyGenerator = null;
	}
}
