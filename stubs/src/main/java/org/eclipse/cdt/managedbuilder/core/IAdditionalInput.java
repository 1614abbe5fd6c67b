/* Stand-in for Eclipse CDT's IAdditionalInput (not available here): extra inputs or dependencies of an input type. */
package org.eclipse.cdt.managedbuilder.core;

public interface IAdditionalInput {
	int KIND_ADDITIONAL_INPUT = 1;
	int KIND_ADDITIONAL_DEPENDENCY = 2;
	int KIND_ADDITIONAL_INPUT_DEPENDENCY = 3;

	String[] getPaths();

	int getKind();
}
