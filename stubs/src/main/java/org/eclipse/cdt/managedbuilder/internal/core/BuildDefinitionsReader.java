/* Helper for the managed build stand-ins: reads build definitions in the XML form of CDT's buildDefinitions extension point. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.core.IAdditionalInput;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads projectType, configuration, toolChain, tool, option, inputType, outputType and builder elements (with
 * their CDT attributes) and registers the project types, tool-chains and tools with {@link ManagedBuildManager}.
 * A superClass must be defined before it is referenced, in the same or an earlier file.
 */
public final class BuildDefinitionsReader {
	private static final Map<String, IOption> options = new HashMap<>();
	private static final Map<String, IInputType> inputTypes = new HashMap<>();
	private static final Map<String, IOutputType> outputTypes = new HashMap<>();
	private static final Map<String, IBuilder> builders = new HashMap<>();

	private int count;

	private BuildDefinitionsReader() {
	}

	/** Loads the file; false when it cannot be parsed or defines nothing. */
	public static synchronized boolean load(File file) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			BuildDefinitionsReader reader = new BuildDefinitionsReader();
			reader.readChildren(root);
			return reader.count > 0;
		} catch (Exception e) {
			return false;
		}
	}

	private void readChildren(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			switch (e.getTagName()) {
			case "projectType": readProjectType(e); break; //$NON-NLS-1$
			case "toolChain": readToolChain(e, null); break; //$NON-NLS-1$
			case "tool": readTool(e, null); break; //$NON-NLS-1$
			default: readChildren(e); break;
			}
		}
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static Boolean bool(Element e, String name) {
		return e.hasAttribute(name) ? Boolean.valueOf(e.getAttribute(name)) : null;
	}

	private void readProjectType(Element e) {
		// An absent or unknown superClass id gives null here, and so do the parent, toolChain,
		// tool, builder, inputType, outputType and option lookups below, so the element is built
		// without one and nothing is reported, whereas CDT reports each unresolved reference.
		IProjectType superClass = ManagedBuildManager.getExtensionProjectType(attr(e, "superClass")); //$NON-NLS-1$
		ProjectType type = new ProjectType(superClass, attr(e, "id"), attr(e, "name")); //$NON-NLS-1$ //$NON-NLS-2$
		for (Element c : children(e, "configuration")) //$NON-NLS-1$
			type.addConfiguration(readConfiguration(c, type));
		ManagedBuildManager.addExtensionProjectType(type);
		count++;
	}

	private IConfiguration readConfiguration(Element e, IProjectType type) {
		IConfiguration parent = ManagedBuildManager.getExtensionConfiguration(attr(e, "parent")); //$NON-NLS-1$
		Configuration c = new Configuration(type, parent, attr(e, "id"), attr(e, "name")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "artifactName") != null) c.setArtifactName(attr(e, "artifactName")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "artifactExtension") != null) c.setArtifactExtension(attr(e, "artifactExtension")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "description") != null) c.setDescription(attr(e, "description")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "prebuildStep") != null) c.setPrebuildStep(attr(e, "prebuildStep")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "postbuildStep") != null) c.setPostbuildStep(attr(e, "postbuildStep")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "preannouncebuildStep") != null) c.setPreannouncebuildStep(attr(e, "preannouncebuildStep")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "postannouncebuildStep") != null) c.setPostannouncebuildStep(attr(e, "postannouncebuildStep")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "cleanCommand") != null) c.setCleanCommand(attr(e, "cleanCommand")); //$NON-NLS-1$ //$NON-NLS-2$
		for (Element t : children(e, "toolChain")) //$NON-NLS-1$
			readToolChain(t, c);
		ManagedBuildManager.addExtensionConfiguration(c);
		return c;
	}

	private void readToolChain(Element e, Configuration configuration) {
		IToolChain superClass = ManagedBuildManager.getExtensionToolChain(attr(e, "superClass")); //$NON-NLS-1$
		ToolChain tc = new ToolChain(configuration, superClass, attr(e, "id"), attr(e, "name"), true); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "targetTool") != null) tc.setTargetToolIds(attr(e, "targetTool")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "configurationMacroSupplier") != null) //$NON-NLS-1$
			tc.setConfigurationMacroSupplierClassName(attr(e, "configurationMacroSupplier")); //$NON-NLS-1$
		readOptions(e, tc);
		for (Element t : children(e, "tool")) //$NON-NLS-1$
			tc.addTool(readTool(t, tc));
		for (Element b : children(e, "builder")) //$NON-NLS-1$
			tc.setBuilder(readBuilder(b, tc));
		if (configuration != null)
			configuration.setToolChain(tc);
		ManagedBuildManager.addExtensionToolChain(tc);
		count++;
	}

	private IBuilder readBuilder(Element e, IToolChain toolChain) {
		Builder b = new Builder(toolChain, builders.get(attr(e, "superClass")), attr(e, "id"), attr(e, "name"), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (attr(e, "command") != null) b.setCommand(attr(e, "command")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "arguments") != null) b.setArguments(attr(e, "arguments")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "buildPath") != null) b.setBuildPath(attr(e, "buildPath")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "buildfileGenerator") != null) b.setBuildFileGeneratorClassName(attr(e, "buildfileGenerator")); //$NON-NLS-1$ //$NON-NLS-2$
		builders.put(b.getId(), b);
		return b;
	}

	private ITool readTool(Element e, IToolChain toolChain) {
		ITool superClass = ManagedBuildManager.getExtensionTool(attr(e, "superClass")); //$NON-NLS-1$
		Tool tool = new Tool(toolChain, superClass, attr(e, "id"), attr(e, "name"), true); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "command") != null) tool.setToolCommand(attr(e, "command")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "commandLinePattern") != null) tool.setCommandLinePattern(attr(e, "commandLinePattern")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "commandLineGenerator") != null) tool.setCommandLineGeneratorClassName(attr(e, "commandLineGenerator")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "optionPathConverter") != null) tool.setOptionPathConverterClassName(attr(e, "optionPathConverter")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "outputFlag") != null) tool.setOutputFlag(attr(e, "outputFlag")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "announcement") != null) tool.setAnnouncement(attr(e, "announcement")); //$NON-NLS-1$ //$NON-NLS-2$
		if (bool(e, "customBuildStep") != null) tool.setCustomBuildStep(bool(e, "customBuildStep")); //$NON-NLS-1$ //$NON-NLS-2$
		readOptions(e, tool);
		for (Element i : children(e, "inputType")) //$NON-NLS-1$
			tool.addInputType(readInputType(i));
		for (Element o : children(e, "outputType")) //$NON-NLS-1$
			tool.addOutputType(readOutputType(o));
		if (attr(e, "outputPrefix") != null) tool.setOutputPrefixForPrimaryOutput(attr(e, "outputPrefix")); //$NON-NLS-1$ //$NON-NLS-2$
		tool.setRebuildState(false);
		ManagedBuildManager.addExtensionTool(tool);
		count++;
		return tool;
	}

	private IInputType readInputType(Element e) {
		InputType t = new InputType(inputTypes.get(attr(e, "superClass")), attr(e, "id"), attr(e, "name"), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (attr(e, "sources") != null) //$NON-NLS-1$
			for (String s : attr(e, "sources").split(",")) //$NON-NLS-1$ //$NON-NLS-2$
				if (!s.isBlank()) t.addSourceExtension(s.trim());
		if (attr(e, "buildVariable") != null) t.setBuildVariable(attr(e, "buildVariable")); //$NON-NLS-1$ //$NON-NLS-2$
		if (bool(e, "multipleOfType") != null) t.setMultipleOfType(bool(e, "multipleOfType")); //$NON-NLS-1$ //$NON-NLS-2$
		if (bool(e, "primaryInput") != null) t.setPrimaryInput(bool(e, "primaryInput")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "dependencyCalculator") != null) t.setDependencyGeneratorClassName(attr(e, "dependencyCalculator")); //$NON-NLS-1$ //$NON-NLS-2$
		for (Element a : children(e, "additionalInput")) { //$NON-NLS-1$
			String kind = attr(a, "kind"); //$NON-NLS-1$
			int k = "additionalinput".equals(kind) ? IAdditionalInput.KIND_ADDITIONAL_INPUT //$NON-NLS-1$
					: "additionaldependency".equals(kind) ? IAdditionalInput.KIND_ADDITIONAL_DEPENDENCY //$NON-NLS-1$
					: IAdditionalInput.KIND_ADDITIONAL_INPUT_DEPENDENCY;
			t.addAdditionalInput(attr(a, "paths") == null ? new String[0] : attr(a, "paths").split(";"), k); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		inputTypes.put(t.getId(), t);
		return t;
	}

	private IOutputType readOutputType(Element e) {
		OutputType t = new OutputType(outputTypes.get(attr(e, "superClass")), attr(e, "id"), attr(e, "name"), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (attr(e, "outputs") != null) //$NON-NLS-1$
			for (String s : attr(e, "outputs").split(",")) //$NON-NLS-1$ //$NON-NLS-2$
				if (!s.isBlank()) t.addOutputExtension(s.trim());
		if (attr(e, "outputNames") != null) //$NON-NLS-1$
			for (String s : attr(e, "outputNames").split(";")) //$NON-NLS-1$ //$NON-NLS-2$
				if (!s.isBlank()) t.addOutputName(s.trim());
		if (attr(e, "outputPrefix") != null) t.setOutputPrefix(attr(e, "outputPrefix")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "namePattern") != null) t.setNamePattern(attr(e, "namePattern")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "buildVariable") != null) t.setBuildVariable(attr(e, "buildVariable")); //$NON-NLS-1$ //$NON-NLS-2$
		if (bool(e, "primaryOutput") != null) t.setPrimaryOutput(bool(e, "primaryOutput")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "nameProvider") != null) t.setNameProviderClassName(attr(e, "nameProvider")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "option") != null) t.setOptionId(attr(e, "option")); //$NON-NLS-1$ //$NON-NLS-2$
		outputTypes.put(t.getId(), t);
		return t;
	}

	private void readOptions(Element e, HoldsOptions holder) {
		for (Element o : children(e, "option")) //$NON-NLS-1$
			holder.addOption(readOption(o, holder));
	}

	private IOption readOption(Element e, IHoldsOptions holder) {
		Option o = new Option(holder, options.get(attr(e, "superClass")), attr(e, "id"), attr(e, "name"), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Integer type = valueType(attr(e, "valueType")); //$NON-NLS-1$
		if (type != null) o.setValueType(type);
		if (attr(e, "command") != null) o.setCommand(attr(e, "command")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "commandFalse") != null) o.setCommandFalse(attr(e, "commandFalse")); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "browseType") != null) //$NON-NLS-1$
			o.setBrowseType("file".equals(attr(e, "browseType")) ? IOption.BROWSE_FILE //$NON-NLS-1$ //$NON-NLS-2$
					: "directory".equals(attr(e, "browseType")) ? IOption.BROWSE_DIR : IOption.BROWSE_NONE); //$NON-NLS-1$ //$NON-NLS-2$
		if (attr(e, "applicabilityCalculator") != null) //$NON-NLS-1$
			o.setApplicabilityCalculatorClassName(attr(e, "applicabilityCalculator")); //$NON-NLS-1$
		for (Element v : children(e, "enumeratedOptionValue")) { //$NON-NLS-1$
			o.addEnumeratedValue(attr(v, "id"), attr(v, "name"), attr(v, "command")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (Boolean.TRUE.equals(bool(v, "isDefault"))) //$NON-NLS-1$
				o.setDefaultValue(attr(v, "id")); //$NON-NLS-1$
		}
		java.util.List<String> list = new java.util.ArrayList<>();
		// Only the value attribute of each entry is read and a builtIn flag is ignored, so
		// built-in entries join the default list with the others, whereas CDT keeps built-in
		// values apart.
		for (Element v : children(e, "listOptionValue")) //$NON-NLS-1$
			if (attr(v, "value") != null) list.add(attr(v, "value")); //$NON-NLS-1$ //$NON-NLS-2$
		if (!list.isEmpty())
			o.setDefaultValue(list);
		String defaultValue = attr(e, "defaultValue"); //$NON-NLS-1$
		if (defaultValue != null) {
			// Only a valueType on this element counts: an option that inherits a boolean type from
			// its superClass keeps its defaultValue as a String here, whereas CDT converts the
			// default by the option's resolved value type.
			int basic = type != null ? type : -1;
			o.setDefaultValue(basic == IOption.BOOLEAN ? (Object) Boolean.valueOf(defaultValue) : defaultValue);
		}
		options.put(o.getId(), o);
		return o;
	}

	private static Integer valueType(String name) {
		if (name == null)
			return null;
		switch (name) {
		case "boolean": return IOption.BOOLEAN; //$NON-NLS-1$
		case "enumerated": return IOption.ENUMERATED; //$NON-NLS-1$
		case "string": return IOption.STRING; //$NON-NLS-1$
		case "stringList": return IOption.STRING_LIST; //$NON-NLS-1$
		case "includePath": return IOption.INCLUDE_PATH; //$NON-NLS-1$
		case "definedSymbols": return IOption.PREPROCESSOR_SYMBOLS; //$NON-NLS-1$
		case "libs": return IOption.LIBRARIES; //$NON-NLS-1$
		case "userObjs": return IOption.OBJECTS; //$NON-NLS-1$
		case "includeFiles": return IOption.INCLUDE_FILES; //$NON-NLS-1$
		case "libPaths": return IOption.LIBRARY_PATHS; //$NON-NLS-1$
		case "libFiles": return IOption.LIBRARY_FILES; //$NON-NLS-1$
		case "symbolFiles": return IOption.MACRO_FILES; //$NON-NLS-1$
		// Value types that CDT also accepts, such as undefIncludePath or tree, fall through to
		// null here, so such an option gets no value type from this element.
		default: return null;
		}
	}

	private static Iterable<Element> children(Element parent, String tag) {
		java.util.List<Element> result = new java.util.ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
				result.add((Element) n);
		return result;
	}
}
