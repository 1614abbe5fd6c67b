/* Stand-in for Eclipse CDT's Builder (not available here): the make invocation settings of a tool-chain. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.makegen.IManagedBuilderMakefileGenerator;
import org.eclipse.core.runtime.CoreException;

public class Builder extends BuildObject implements IBuilder {
	private final IToolChain parent;
	private final IBuilder superClass;
	/* package: read and written by ManagedBuildStore */ String command;
	/* package: read and written by ManagedBuildStore */ String arguments;
	/* package: read and written by ManagedBuildStore */ String buildPath;
	/* package: read and written by ManagedBuildStore */ Boolean managedBuildOn;
	/* package: read and written by ManagedBuildStore */ Boolean parallelBuildOn;
	private String buildFileGeneratorClassName;
	/* package: read and written by ManagedBuildStore */ final Map<String, String> buildAttributes = new HashMap<>();

	public Builder(IToolChain parent, IBuilder superClass, String id, String name, boolean isExtensionElement) {
		super(id, name, isExtensionElement);
		this.parent = parent;
		this.superClass = superClass;
	}

	@Override
	protected IBuildObject getSuperObject() {
		return superClass;
	}

	@Override
	public IToolChain getParent() {
		return parent;
	}

	@Override
	public String getCommand() {
		return inherit(command, superClass, s -> s.getCommand(), "make"); //$NON-NLS-1$
	}

	@Override
	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	public String getArguments() {
		return inherit(arguments, superClass, s -> s.getArguments(), ""); //$NON-NLS-1$
	}

	@Override
	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	/** The build path as stored, macros unresolved. */
	public String getBuildPathAttribute() {
		if (buildPath == null && superClass instanceof Builder)
			return ((Builder) superClass).getBuildPathAttribute();
		return buildPath;
	}

	@Override
	public String getBuildPath() {
		return getBuildPathAttribute();
	}

	@Override
	public void setBuildPath(String path) {
		this.buildPath = path;
	}

	@Override
	public boolean isManagedBuildOn() {
		if (managedBuildOn == null)
			return superClass == null || superClass.isManagedBuildOn();
		return managedBuildOn;
	}

	@Override
	public void setManagedBuildOn(boolean on) throws CoreException {
		this.managedBuildOn = on;
	}

	@Override
	public boolean isParallelBuildOn() {
		if (parallelBuildOn == null)
			return superClass != null && superClass.isParallelBuildOn();
		return parallelBuildOn;
	}

	@Override
	public void setParallelBuildOn(boolean on) throws CoreException {
		this.parallelBuildOn = on;
	}

	@Override
	public String getBuildAttribute(String attributeName, String defaultValue) {
		String value = buildAttributes.get(attributeName);
		return inherit(value, superClass, s -> s.getBuildAttribute(attributeName, defaultValue), defaultValue);
	}

	@Override
	public void setBuildAttribute(String attributeName, String value) throws CoreException {
		buildAttributes.put(attributeName, value);
	}

	/** The class name of the makefile generator (the builder's buildfileGenerator attribute). */
	public void setBuildFileGeneratorClassName(String className) {
		this.buildFileGeneratorClassName = className;
	}

	public String getBuildFileGeneratorClassName() {
		if (buildFileGeneratorClassName == null && superClass instanceof Builder)
			return ((Builder) superClass).getBuildFileGeneratorClassName();
		return buildFileGeneratorClassName;
	}

	@Override
	public IManagedBuilderMakefileGenerator getBuildFileGenerator() {
		return instantiate(getBuildFileGeneratorClassName(), IManagedBuilderMakefileGenerator.class);
	}
}
