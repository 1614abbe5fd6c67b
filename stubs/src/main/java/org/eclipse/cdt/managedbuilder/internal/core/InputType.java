/* Stand-in for Eclipse CDT's InputType (not available here): the sources a tool accepts. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IAdditionalInput;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.makegen.IManagedDependencyGeneratorType;

public class InputType extends BuildObject implements IInputType {
	private final IInputType superClass;
	private final List<String> sourceExtensions = new ArrayList<>();
	private String buildVariable;
	private Boolean multipleOfType;
	private Boolean primaryInput;
	private final List<IAdditionalInput> additionalInputs = new ArrayList<>();
	private IManagedDependencyGeneratorType dependencyGenerator;
	private String dependencyGeneratorClassName;

	public InputType(IInputType superClass, String id, String name, boolean isExtensionElement) {
		super(id, name, isExtensionElement);
		this.superClass = superClass;
	}

	@Override
	protected IBuildObject getSuperObject() {
		return superClass;
	}

	public void addSourceExtension(String extension) {
		sourceExtensions.add(extension);
	}

	@Override
	public String[] getSourceExtensions(ITool tool) {
		if (sourceExtensions.isEmpty() && superClass != null)
			return superClass.getSourceExtensions(tool);
		return sourceExtensions.toArray(new String[0]);
	}

	@Override
	public boolean isSourceExtension(ITool tool, String ext) {
		for (String e : getSourceExtensions(tool))
			if (e.equals(ext))
				return true;
		return false;
	}

	@Override
	public String getBuildVariable() {
		if (buildVariable == null && superClass != null)
			return superClass.getBuildVariable();
		return buildVariable == null ? "" : buildVariable; //$NON-NLS-1$
	}

	public void setBuildVariable(String buildVariable) {
		this.buildVariable = buildVariable;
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
		if (dependencyGenerator == null && superClass != null)
			return superClass.getDependencyGenerator();
		return dependencyGenerator;
	}

	public void setDependencyGenerator(IManagedDependencyGeneratorType generator) {
		this.dependencyGenerator = generator;
	}

	public void setDependencyGeneratorClassName(String className) {
		this.dependencyGeneratorClassName = className;
		this.dependencyGenerator = null;
	}
}
