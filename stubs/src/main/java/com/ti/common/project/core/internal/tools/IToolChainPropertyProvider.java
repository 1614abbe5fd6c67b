/* Stand-in for the platform plug-in's IToolChainPropertyProvider (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.tools;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;

import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;

/** Answers questions about a tool chain: its device, code generation tools and well-known tools and options. */
public interface IToolChainPropertyProvider {

	AConfigurationSettings getConfigurationSettings();

	/** @return the value of a named property, or null when unknown */
	Object getProperty(String name);

	boolean isRealDevice();

	ICommonTypes.DeviceFamily getDeviceFamily();

	ICommonTypes.DeviceVariant getDeviceVariant();

	String getDeviceId();

	String getDevicePartNumber();

	ICommonTypes.Endianness getEndianness();

	Version getToolVersion();

	ICommonTypes.ToolChain getToolChain();

	OutputTypeReference getOutputType();

	ICommonTypes.OutputFormat getOutputFormat();

	Set<String> getSupportedToolTypes();

	ITool[] getToolsByType(String type);

	ITool[] getCompilerTools();

	ITool getLinkerTool();

	ITool getArchiverTool();

	ITool getSysConfigTool();

	ITool getHexTool();

	IOption getCompilerSymbolsOption(ITool compilerTool);

	IOption getCompilerIncludePathOption(ITool compilerTool);

	IOption getCompilerOptionsFileOption(ITool compilerTool);

	IOption getLinkerSearchPathOption(ITool linkerTool);

	IOption getLinkerLibraryOption(ITool linkerTool);

	IOption getSysConfigManifestsOption(ITool sysConfigTool);
}
