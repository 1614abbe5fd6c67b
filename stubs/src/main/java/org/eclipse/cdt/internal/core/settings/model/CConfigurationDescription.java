/* Stand-in for Eclipse CDT's CConfigurationDescription (not available here): a configuration's id, name, references, variables and storage. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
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
	public void setName(String name) {
		fName = name;
	}

	@Override
	public ICProjectDescription getProjectDescription() {
		return fProjectDescription;
	}

	@Override
	public boolean isActive() {
		return fProjectDescription.getActiveConfiguration() == this;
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

	@Override
	public synchronized ICStorageElement getStorage(String id, boolean create) {
		CStorageElement el = fStorages.get(id);
		if (el == null && create) {
			el = new CStorageElement(id);
			fStorages.put(id, el);
		}
		return el;
	}

	/** The user-defined build variables of this configuration. */
	public StorableCdtVariables getUserVariables() {
		return fUserVariables;
	}

	@Override
	public String toString() {
		return fName + " [" + fId + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
