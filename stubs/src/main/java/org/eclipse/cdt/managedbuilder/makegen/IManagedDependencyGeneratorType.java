/* Stand-in for Eclipse CDT's IManagedDependencyGeneratorType (not available here): the kind of a dependency generator. */
package org.eclipse.cdt.managedbuilder.makegen;

public interface IManagedDependencyGeneratorType {
	int TYPE_BUILD_COMMANDS = 5;

	int getCalculatorType();
}
