/* Stand-in for Eclipse CDT's IManagedDependencyGeneratorType (not available here): the kind of a dependency generator. */
package org.eclipse.cdt.managedbuilder.makegen;

public interface IManagedDependencyGeneratorType {
	int TYPE_NODEPS = 0;
	int TYPE_COMMAND = 1;
	int TYPE_INDEXER = 2;
	int TYPE_EXTERNAL = 3;
	int TYPE_OLD_TYPE_LIMIT = 3;
	int TYPE_CUSTOM = 4;
	int TYPE_BUILD_COMMANDS = 5;
	int TYPE_PREBUILD_COMMANDS = 6;

	int getCalculatorType();
}
