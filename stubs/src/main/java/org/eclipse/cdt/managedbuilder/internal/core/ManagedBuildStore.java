/* Stand-in for the serialization of Eclipse CDT's managed build objects (their serialize methods and the
 * constructors that read them back; not available here): a project's build info as XML. A configuration records
 * the ids of the definitions (superClass) it derives from, so that it is rebuilt from the loaded build
 * definitions, and the values set on it. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ManagedBuildStore {
	private ManagedBuildStore() {
	}

	// ---- writing ----

	/** Writes the build info (its managed project and configurations) into the (empty) element. */
	public static void serialize(IManagedBuildInfo info, Element target) {
		set(target, "version", info.getVersion()); //$NON-NLS-1$
		IProjectType type = info.getManagedProject().getProjectType();
		set(target, "projectType", type != null ? type.getId() : null); //$NON-NLS-1$
		IConfiguration def = info.getDefaultConfiguration();
		set(target, "default", def != null ? def.getId() : null); //$NON-NLS-1$
		for (IConfiguration c : info.getManagedProject().getConfigurations())
			if (c instanceof Configuration)
				target.appendChild(write(target.getOwnerDocument(), (Configuration) c));
	}

	private static Element write(Document doc, Configuration c) {
		Element e = doc.createElement("configuration"); //$NON-NLS-1$
		set(e, "id", c.getId()); //$NON-NLS-1$
		set(e, "parent", c.getParent() != null ? c.getParent().getId() : null); //$NON-NLS-1$
		set(e, "name", c.name); //$NON-NLS-1$
		set(e, "description", c.description); //$NON-NLS-1$
		set(e, "artifactName", c.artifactName); //$NON-NLS-1$
		set(e, "artifactExtension", c.artifactExtension); //$NON-NLS-1$
		set(e, "prebuildStep", c.prebuildStep); //$NON-NLS-1$
		set(e, "postbuildStep", c.postbuildStep); //$NON-NLS-1$
		set(e, "preannouncebuildStep", c.preannouncebuildStep); //$NON-NLS-1$
		set(e, "postannouncebuildStep", c.postannouncebuildStep); //$NON-NLS-1$
		set(e, "cleanCommand", c.cleanCommand); //$NON-NLS-1$
		if (c.toolChain != null)
			e.appendChild(write(doc, c.toolChain));
		for (ResourceInfo info : c.resourceInfos.values()) {
			if (info.getPath().segmentCount() == 0)
				continue;
			Element ie = doc.createElement(info instanceof FileInfo ? "fileInfo" : "folderInfo"); //$NON-NLS-1$ //$NON-NLS-2$
			set(ie, "id", info.getId()); //$NON-NLS-1$
			set(ie, "path", info.getPath().toString()); //$NON-NLS-1$
			if (info.isExcluded())
				set(ie, "excluded", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			if (info instanceof FolderInfo && ((FolderInfo) info).toolChain != null) {
				ie.appendChild(write(doc, ((FolderInfo) info).toolChain));
			} else if (info instanceof FileInfo) {
				set(ie, "rcbsApplicability", String.valueOf(((FileInfo) info).getRcbsApplicability())); //$NON-NLS-1$
				for (ITool t : info.getTools())
					if (t instanceof Tool)
						ie.appendChild(write(doc, (Tool) t));
			}
			e.appendChild(ie);
		}
		return e;
	}

	private static Element write(Document doc, ToolChain tc) {
		Element e = doc.createElement("toolChain"); //$NON-NLS-1$
		set(e, "id", tc.getId()); //$NON-NLS-1$
		set(e, "superClass", tc.getSuperClass() != null ? tc.getSuperClass().getId() : null); //$NON-NLS-1$
		set(e, "name", tc.name); //$NON-NLS-1$
		set(e, "targetTool", tc.targetToolIds); //$NON-NLS-1$
		set(e, "secondaryOutputs", tc.secondaryOutputIds); //$NON-NLS-1$
		writeOptions(doc, tc, e);
		if (tc.builder instanceof Builder && !((Builder) tc.builder).isExtensionElement()) {
			Builder b = (Builder) tc.builder;
			Element be = doc.createElement("builder"); //$NON-NLS-1$
			set(be, "id", b.getId()); //$NON-NLS-1$
			set(be, "command", b.command); //$NON-NLS-1$
			set(be, "arguments", b.arguments); //$NON-NLS-1$
			set(be, "buildPath", b.buildPath); //$NON-NLS-1$
			set(be, "managedBuildOn", b.managedBuildOn != null ? b.managedBuildOn.toString() : null); //$NON-NLS-1$
			set(be, "parallelBuildOn", b.parallelBuildOn != null ? b.parallelBuildOn.toString() : null); //$NON-NLS-1$
			for (Map.Entry<String, String> a : b.buildAttributes.entrySet()) {
				Element ae = doc.createElement("attribute"); //$NON-NLS-1$
				set(ae, "name", a.getKey()); //$NON-NLS-1$
				set(ae, "value", a.getValue()); //$NON-NLS-1$
				be.appendChild(ae);
			}
			e.appendChild(be);
		}
		for (ITool t : tc.tools)
			if (t instanceof Tool && !((Tool) t).isExtensionElement())
				e.appendChild(write(doc, (Tool) t));
		return e;
	}

	private static Element write(Document doc, Tool t) {
		Element e = doc.createElement("tool"); //$NON-NLS-1$
		set(e, "id", t.getId()); //$NON-NLS-1$
		set(e, "superClass", t.getSuperClass() != null ? t.getSuperClass().getId() : null); //$NON-NLS-1$
		set(e, "name", t.name); //$NON-NLS-1$
		set(e, "command", t.toolCommand); //$NON-NLS-1$
		writeOptions(doc, t, e);
		for (IOutputType ot : t.outputTypes) {
			if (!(ot instanceof OutputType) || ((OutputType) ot).isExtensionElement())
				continue;
			Element oe = doc.createElement("outputType"); //$NON-NLS-1$
			set(oe, "id", ot.getId()); //$NON-NLS-1$
			IBuildObject sup = ((OutputType) ot).getSuperObject();
			set(oe, "superClass", sup != null ? sup.getId() : null); //$NON-NLS-1$
			set(oe, "outputPrefix", ((OutputType) ot).outputPrefix); //$NON-NLS-1$
			e.appendChild(oe);
		}
		return e;
	}

	private static void writeOptions(Document doc, HoldsOptions holder, Element target) {
		for (IOption o : holder.localOptions) {
			if (!(o instanceof Option) || ((Option) o).isExtensionElement())
				continue;
			Option option = (Option) o;
			Element e = doc.createElement("option"); //$NON-NLS-1$
			set(e, "id", option.getId()); //$NON-NLS-1$
			set(e, "superClass", option.getSuperClass() != null ? option.getSuperClass().getId() : null); //$NON-NLS-1$
			set(e, "name", option.name); //$NON-NLS-1$
			// Here valueType holds the number getValueType returns and is written only for options
			// with no superClass, whereas CDT's .cproject names the value type (for example
			// includePath).
			if (option.getSuperClass() == null) {
				try {
					set(e, "valueType", String.valueOf(option.getValueType())); //$NON-NLS-1$
				} catch (Exception x) {
					// no type: the value is read back as it is written
				}
			}
			// The type attribute written here (boolean, list or string) is what readOptions uses
			// to turn the text back into a Boolean, a list or a String, whereas CDT's .cproject
			// has no such attribute and reads a value back by the option's valueType.
			Object value = option.value;
			if (value instanceof Boolean) {
				set(e, "type", "boolean"); //$NON-NLS-1$ //$NON-NLS-2$
				set(e, "value", value.toString()); //$NON-NLS-1$
			} else if (value instanceof List<?>) {
				set(e, "type", "list"); //$NON-NLS-1$ //$NON-NLS-2$
				// Each entry becomes a listValue child with only a value attribute, whereas CDT
				// writes listOptionValue elements that also carry a builtIn flag.
				for (Object v : (List<?>) value) {
					Element ve = doc.createElement("listValue"); //$NON-NLS-1$
					set(ve, "value", String.valueOf(v)); //$NON-NLS-1$
					e.appendChild(ve);
				}
			} else if (value != null) {
				set(e, "type", "string"); //$NON-NLS-1$ //$NON-NLS-2$
				set(e, "value", value.toString()); //$NON-NLS-1$
			}
			target.appendChild(e);
		}
	}

	private static void set(Element e, String name, String value) {
		if (value != null)
			e.setAttribute(name, value);
	}

	// ---- reading ----

	/**
	 * The build info of the project as {@link #serialize} wrote it, or null when its project type is not among the
	 * loaded build definitions. Configurations whose definitions are missing are left out.
	 */
	public static IManagedBuildInfo load(IProject project, Element source) {
		String typeId = attr(source, "projectType"); //$NON-NLS-1$
		IProjectType type = typeId != null ? ManagedBuildManager.getExtensionProjectType(typeId) : null;
		if (typeId != null && type == null)
			return null;
		ManagedBuildInfo info = new ManagedBuildInfo(project);
		info.setVersion(attr(source, "version")); //$NON-NLS-1$
		ManagedProject mp = new ManagedProject(project, type);
		info.setManagedProject(mp);
		for (Element e : children(source, "configuration")) { //$NON-NLS-1$
			Configuration c = read(mp, e, attr(e, "id"), false); //$NON-NLS-1$
			if (c != null)
				mp.configurations.add(c);
		}
		IConfiguration def = attr(source, "default") != null ? mp.getConfiguration(attr(source, "default")) : null; //$NON-NLS-1$ //$NON-NLS-2$
		if (def != null)
			info.setDefaultConfiguration(def);
		info.setValid(true);
		info.setDirty(false);
		return info;
	}

	/** A copy of a project configuration under a new id and name, with fresh ids for its parts; it is added to its managed project. */
	public static IConfiguration copy(Configuration base, String id, String name) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			ManagedProject mp = (ManagedProject) base.getManagedProject();
			Configuration c = read(mp, write(doc, base), id, true);
			if (c == null)
				return null;
			if (name != null)
				c.name = name;
			mp.configurations.add(c);
			return c;
		} catch (ParserConfigurationException x) {
			throw new IllegalStateException(x);
		}
	}

	private static Configuration read(ManagedProject mp, Element e, String id, boolean freshIds) {
		String parentId = attr(e, "parent"); //$NON-NLS-1$
		IConfiguration parent = null;
		if (parentId != null) {
			parent = ManagedBuildManager.getExtensionConfiguration(parentId);
			if (parent == null)
				parent = mp.getConfiguration(parentId);
			if (parent == null && mp.getProjectType() != null)
				parent = mp.getProjectType().getConfiguration(parentId);
			if (parent == null)
				return null;
		}
		Configuration c = new Configuration(mp, parent, id, true);
		c.name = attr(e, "name"); //$NON-NLS-1$
		c.description = attr(e, "description"); //$NON-NLS-1$
		c.artifactName = attr(e, "artifactName"); //$NON-NLS-1$
		c.artifactExtension = attr(e, "artifactExtension"); //$NON-NLS-1$
		c.prebuildStep = attr(e, "prebuildStep"); //$NON-NLS-1$
		c.postbuildStep = attr(e, "postbuildStep"); //$NON-NLS-1$
		c.preannouncebuildStep = attr(e, "preannouncebuildStep"); //$NON-NLS-1$
		c.postannouncebuildStep = attr(e, "postannouncebuildStep"); //$NON-NLS-1$
		c.cleanCommand = attr(e, "cleanCommand"); //$NON-NLS-1$
		c.resourceInfos.put(Path.ROOT, new FolderInfo(c, Path.ROOT, id + ".root")); //$NON-NLS-1$
		Map<String, IBuildObject> loaded = new HashMap<>();
		for (Element child : children(e, null)) {
			switch (child.getNodeName()) {
			case "toolChain": //$NON-NLS-1$
				ToolChain tc = read(c, parent != null ? parent.getToolChain() : null, child, loaded, freshIds);
				if (tc != null)
					c.setToolChain(tc);
				break;
			case "folderInfo": { //$NON-NLS-1$
				IPath path = new Path(attr(child, "path")); //$NON-NLS-1$
				FolderInfo info = new FolderInfo(c, path, freshIds ? ManagedIds.childId(id) : attr(child, "id")); //$NON-NLS-1$
				info.setExclude("true".equals(attr(child, "excluded"))); //$NON-NLS-1$ //$NON-NLS-2$
				for (Element tce : children(child, "toolChain")) //$NON-NLS-1$
					info.toolChain = read(c, c.toolChain, tce, loaded, freshIds);
				c.resourceInfos.put(path, info);
				break;
			}
			case "fileInfo": { //$NON-NLS-1$
				IPath path = new Path(attr(child, "path")); //$NON-NLS-1$
				FileInfo info = new FileInfo(c, path, freshIds ? ManagedIds.childId(id) : attr(child, "id")); //$NON-NLS-1$
				info.setExclude("true".equals(attr(child, "excluded"))); //$NON-NLS-1$ //$NON-NLS-2$
				if (attr(child, "rcbsApplicability") != null) //$NON-NLS-1$
					info.setRcbsApplicability(Integer.parseInt(attr(child, "rcbsApplicability"))); //$NON-NLS-1$
				for (Element te : children(child, "tool")) { //$NON-NLS-1$
					ITool sup = findTool(attr(te, "superClass"), c.getTools(), loaded); //$NON-NLS-1$
					Tool t = (Tool) info.createTool(sup, newId(te, sup, freshIds), attr(te, "name"), false); //$NON-NLS-1$
					fill(t, te, loaded, freshIds);
				}
				c.resourceInfos.put(path, info);
				break;
			}
			default:
				break;
			}
		}
		if (freshIds)
			for (IBuildObject o : loaded.values())
				if (o instanceof ToolChain) {
					((ToolChain) o).targetToolIds = freshIds(((ToolChain) o).targetToolIds, loaded);
					((ToolChain) o).secondaryOutputIds = freshIds(((ToolChain) o).secondaryOutputIds, loaded);
				}
		if (!freshIds)
			c.loadRebuildState();
		c.setDirty(false);
		return c;
	}

	/** @return the ";"-separated ids, each loaded object's id in place of the id it was stored under */
	private static String freshIds(String storedIds, Map<String, IBuildObject> loaded) {
		if (storedIds == null)
			return null;
		List<String> ids = new ArrayList<>();
		for (String t : storedIds.split(";")) //$NON-NLS-1$
			ids.add(loaded.get(t) != null ? loaded.get(t).getId() : t);
		return String.join(";", ids); //$NON-NLS-1$
	}

	private static ToolChain read(Configuration c, IToolChain inherited, Element e, Map<String, IBuildObject> loaded,
			boolean freshIds) {
		String superId = attr(e, "superClass"); //$NON-NLS-1$
		IToolChain sup = null;
		if (superId != null) {
			if (loaded.get(superId) instanceof IToolChain)
				sup = (IToolChain) loaded.get(superId);
			else if (inherited != null && superId.equals(inherited.getId()))
				sup = inherited;
			else
				sup = ManagedBuildManager.getExtensionToolChain(superId);
		}
		ToolChain tc = new ToolChain(c, sup, newId(e, sup, freshIds), attr(e, "name"), false); //$NON-NLS-1$
		loaded.put(attr(e, "id"), tc); //$NON-NLS-1$
		tc.targetToolIds = attr(e, "targetTool"); //$NON-NLS-1$
		tc.secondaryOutputIds = attr(e, "secondaryOutputs"); //$NON-NLS-1$
		readOptions(tc, e, freshIds);
		for (Element be : children(e, "builder")) { //$NON-NLS-1$
			IBuilder supBuilder = sup instanceof ToolChain ? ((ToolChain) sup).getBuilder() : null;
			Builder b = new Builder(tc, supBuilder, newId(be, supBuilder, freshIds), null, false);
			b.command = attr(be, "command"); //$NON-NLS-1$
			b.arguments = attr(be, "arguments"); //$NON-NLS-1$
			b.buildPath = attr(be, "buildPath"); //$NON-NLS-1$
			b.managedBuildOn = attr(be, "managedBuildOn") != null ? Boolean.valueOf(attr(be, "managedBuildOn")) : null; //$NON-NLS-1$ //$NON-NLS-2$
			b.parallelBuildOn = attr(be, "parallelBuildOn") != null ? Boolean.valueOf(attr(be, "parallelBuildOn")) : null; //$NON-NLS-1$ //$NON-NLS-2$
			for (Element ae : children(be, "attribute")) //$NON-NLS-1$
				b.buildAttributes.put(attr(ae, "name"), attr(ae, "value")); //$NON-NLS-1$ //$NON-NLS-2$
			tc.builder = b;
		}
		ITool[] inheritedTools = sup != null ? sup.getTools() : new ITool[0];
		for (Element te : children(e, "tool")) { //$NON-NLS-1$
			String toolSuperId = attr(te, "superClass"); //$NON-NLS-1$
			ITool toolSup = findTool(toolSuperId, inheritedTools, loaded);
			if (toolSup == null && toolSuperId != null)
				continue;
			Tool t = new Tool(tc, toolSup, newId(te, toolSup, freshIds), attr(te, "name"), false); //$NON-NLS-1$
			tc.tools.add(t);
			fill(t, te, loaded, freshIds);
		}
		return tc;
	}

	private static ITool findTool(String id, ITool[] candidates, Map<String, IBuildObject> loaded) {
		if (id == null)
			return null;
		if (loaded.get(id) instanceof ITool)
			return (ITool) loaded.get(id);
		ITool tool = BuildObject.findById(Arrays.asList(candidates), id);
		return tool != null ? tool : ManagedBuildManager.getExtensionTool(id);
	}

	private static void fill(Tool t, Element e, Map<String, IBuildObject> loaded, boolean freshIds) {
		loaded.put(attr(e, "id"), t); //$NON-NLS-1$
		t.toolCommand = attr(e, "command"); //$NON-NLS-1$
		readOptions(t, e, freshIds);
		IOutputType[] inherited = t.getSuperClass() != null ? t.getSuperClass().getOutputTypes() : new IOutputType[0];
		for (Element oe : children(e, "outputType")) { //$NON-NLS-1$
			IOutputType sup = null;
			for (IOutputType o : inherited)
				if (o.getId().equals(attr(oe, "superClass"))) //$NON-NLS-1$
					sup = o;
			OutputType ot = new OutputType(sup, newId(oe, sup, freshIds), null, false);
			loaded.put(attr(oe, "id"), ot); //$NON-NLS-1$
			ot.outputPrefix = attr(oe, "outputPrefix"); //$NON-NLS-1$
			t.outputTypes.add(ot);
		}
	}

	private static void readOptions(HoldsOptions holder, Element e, boolean freshIds) {
		for (Element oe : children(e, "option")) { //$NON-NLS-1$
			String superId = attr(oe, "superClass"); //$NON-NLS-1$
			IOption sup = superId != null ? holder.getOptionById(superId) : null;
			if (sup == null && superId != null && holder instanceof ToolChain && ((ToolChain) holder).getSuperClass() == null)
				sup = ManagedBuildManager.getExtensionOption(superId); // a tool chain no longer defined: as CDT, by id
			if (sup == null && superId != null)
				continue; // no longer defined
			Option o = (Option) holder.createOption(sup, newId(oe, sup, freshIds), attr(oe, "name"), false); //$NON-NLS-1$
			if (attr(oe, "valueType") != null) //$NON-NLS-1$
				o.setValueType(Integer.parseInt(attr(oe, "valueType"))); //$NON-NLS-1$
			String type = attr(oe, "type"); //$NON-NLS-1$
			if ("boolean".equals(type)) { //$NON-NLS-1$
				o.value = Boolean.valueOf(attr(oe, "value")); //$NON-NLS-1$
			} else if ("list".equals(type)) { //$NON-NLS-1$
				List<String> values = new ArrayList<>();
				for (Element ve : children(oe, "listValue")) //$NON-NLS-1$
					values.add(attr(ve, "value")); //$NON-NLS-1$
				o.value = values;
			} else if ("string".equals(type)) { //$NON-NLS-1$
				o.value = attr(oe, "value"); //$NON-NLS-1$
			}
		}
	}

	private static String newId(Element e, IBuildObject sup, boolean freshIds) {
		if (!freshIds)
			return attr(e, "id"); //$NON-NLS-1$
		return ManagedIds.childId(sup != null ? sup.getId() : attr(e, "id")); //$NON-NLS-1$
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static List<Element> children(Element e, String name) {
		List<Element> result = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(n.getNodeName())))
				result.add((Element) n);
		return result;
	}
}
