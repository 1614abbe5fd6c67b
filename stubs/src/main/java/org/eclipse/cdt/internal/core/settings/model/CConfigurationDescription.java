/* Stand-in for Eclipse CDT's CConfigurationDescription (not available here): a configuration's id, name, references, variables and storage. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.cdtvariables.StorableCdtVariables;

public class CConfigurationDescription implements ICConfigurationDescription {
	private final String fId;
	private String fName;
	private final CProjectDescription fProjectDescription;
	private Map<String, String> fReferenceInfo = new LinkedHashMap<>();
	private final StorableCdtVariables fUserVariables;
	private final Map<String, CStorageElement> fStorages = new LinkedHashMap<>();

	CConfigurationDescription(CProjectDescription projectDescription, String id, String name,
			CConfigurationDescription base) {
		fProjectDescription = projectDescription;
		fId = id;
		fName = name;
		if (base == null) {
			fUserVariables = new StorableCdtVariables();
		} else {
			fReferenceInfo.putAll(base.fReferenceInfo);
			fUserVariables = new StorableCdtVariables(base.fUserVariables);
			for (Map.Entry<String, CStorageElement> e : base.fStorages.entrySet())
				fStorages.put(e.getKey(), e.getValue().copy());
		}
	}

	@Override
	public String getId() {
		return fId;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public ICProjectDescription getProjectDescription() {
		return fProjectDescription;
	}

	@Override
	public boolean isReadOnly() {
		return fProjectDescription.isReadOnly();
	}

	@Override
	public synchronized Map<String, String> getReferenceInfo() {
		return new LinkedHashMap<>(fReferenceInfo);
	}

	@Override
	public synchronized void setReferenceInfo(Map<String, String> refs) {
		fReferenceInfo = refs == null ? new LinkedHashMap<>() : new LinkedHashMap<>(refs);
	}

	/** The user-defined build variables of this configuration. */
	public StorableCdtVariables getUserVariables() {
		return fUserVariables;
	}

	/** Writes name, references, user variables and storage into the (empty) element. */
	synchronized void serialize(org.w3c.dom.Element target) {
		org.w3c.dom.Document doc = target.getOwnerDocument();
		target.setAttribute("id", fId); //$NON-NLS-1$
		if (fName != null)
			target.setAttribute("name", fName); //$NON-NLS-1$
		for (Map.Entry<String, String> r : fReferenceInfo.entrySet()) {
			org.w3c.dom.Element e = doc.createElement("reference"); //$NON-NLS-1$
			e.setAttribute("project", r.getKey()); //$NON-NLS-1$
			e.setAttribute("configuration", r.getValue() == null ? "" : r.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
			target.appendChild(e);
		}
		for (org.eclipse.cdt.core.cdtvariables.ICdtVariable v : fUserVariables.getMacros()) {
			org.w3c.dom.Element e = doc.createElement("variable"); //$NON-NLS-1$
			e.setAttribute("name", v.getName()); //$NON-NLS-1$
			e.setAttribute("type", String.valueOf(v.getValueType())); //$NON-NLS-1$
			try {
				if (org.eclipse.cdt.core.cdtvariables.CdtVariable.isListType(v.getValueType())) {
					for (String value : v.getStringListValue()) {
						org.w3c.dom.Element ve = doc.createElement("value"); //$NON-NLS-1$
						ve.setAttribute("value", value); //$NON-NLS-1$
						e.appendChild(ve);
					}
				} else {
					e.setAttribute("value", String.valueOf(v.getStringValue())); //$NON-NLS-1$
				}
			} catch (org.eclipse.cdt.core.cdtvariables.CdtVariableException x) {
				continue;
			}
			target.appendChild(e);
		}
		for (Map.Entry<String, CStorageElement> s : fStorages.entrySet()) {
			org.w3c.dom.Element e = doc.createElement("storage"); //$NON-NLS-1$
			e.setAttribute("id", s.getKey()); //$NON-NLS-1$
			s.getValue().serialize(e);
			target.appendChild(e);
		}
	}

	/** Reads what {@link #serialize} wrote. */
	synchronized void load(org.w3c.dom.Element source) {
		for (org.w3c.dom.Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof org.w3c.dom.Element))
				continue;
			org.w3c.dom.Element e = (org.w3c.dom.Element) n;
			switch (e.getNodeName()) {
			case "reference": //$NON-NLS-1$
				fReferenceInfo.put(e.getAttribute("project"), e.getAttribute("configuration")); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case "variable": //$NON-NLS-1$
				int type = Integer.parseInt(e.getAttribute("type")); //$NON-NLS-1$
				if (org.eclipse.cdt.core.cdtvariables.CdtVariable.isListType(type)) {
					java.util.List<String> values = new java.util.ArrayList<>();
					for (org.w3c.dom.Node v = e.getFirstChild(); v != null; v = v.getNextSibling())
						if (v instanceof org.w3c.dom.Element)
							values.add(((org.w3c.dom.Element) v).getAttribute("value")); //$NON-NLS-1$
					fUserVariables.createMacro(e.getAttribute("name"), type, values.toArray(new String[0])); //$NON-NLS-1$
				} else {
					fUserVariables.createMacro(e.getAttribute("name"), type, e.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				break;
			case "storage": //$NON-NLS-1$
				CStorageElement storage = new CStorageElement(e.getAttribute("id")); //$NON-NLS-1$
				storage.load(e);
				fStorages.put(storage.getName(), storage);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public String toString() {
		return fName + " [" + fId + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
