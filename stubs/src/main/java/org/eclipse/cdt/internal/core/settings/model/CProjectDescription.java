/* Stand-in for Eclipse CDT's CProjectDescription (not available here): the configurations and storage of one project. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CProjectDescription implements ICProjectDescription {
	/** The root settings storage, which also records the configuration relations. */
	public static final String SETTINGS_STORAGE_ID = "org.eclipse.cdt.core.settings"; //$NON-NLS-1$
	private static final String CONFIG_RELATIONS = "configRelations"; //$NON-NLS-1$

	private final IProject fProject;
	private final Map<String, CConfigurationDescription> fConfigurations = new LinkedHashMap<>();
	private final Map<String, CStorageElement> fStorages = new LinkedHashMap<>();
	private CConfigurationDescription fActive;
	private CConfigurationDescription fDefaultSetting;
	private boolean fReadOnly;
	/** Made anew rather than read from the project's file, until the creation is marked complete. */
	private boolean fCreating = true;

	public CProjectDescription(IProject project) {
		fProject = project;
		fStorages.put(SETTINGS_STORAGE_ID, new CStorageElement(SETTINGS_STORAGE_ID));
		setConfigurationRelations(CONFIGS_INDEPENDENT);
	}

	@Override
	public IProject getProject() {
		return fProject;
	}

	@Override
	public synchronized ICConfigurationDescription[] getConfigurations() {
		return fConfigurations.values().toArray(new ICConfigurationDescription[0]);
	}

	@Override
	public synchronized ICConfigurationDescription getConfigurationById(String id) {
		return fConfigurations.get(id);
	}

	@Override
	public synchronized ICConfigurationDescription getConfigurationByName(String name) {
		for (CConfigurationDescription cfg : fConfigurations.values())
			if (cfg.getName() != null && cfg.getName().equals(name))
				return cfg;
		return null;
	}

	@Override
	public synchronized ICConfigurationDescription getActiveConfiguration() {
		return fActive;
	}

	@Override
	public synchronized void setActiveConfiguration(ICConfigurationDescription cfg) {
		if (cfg != null && fConfigurations.get(cfg.getId()) == cfg)
			fActive = (CConfigurationDescription) cfg;
	}

	@Override
	public synchronized ICConfigurationDescription createConfiguration(String id, String name,
			ICConfigurationDescription base) throws CoreException {
		if (id == null || fConfigurations.containsKey(id))
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.cdt.core", //$NON-NLS-1$
					"Configuration id is null or already used: " + id)); //$NON-NLS-1$
		CConfigurationDescription cfg = new CConfigurationDescription(this, id, name, (CConfigurationDescription) base);
		fConfigurations.put(id, cfg);
		if (fActive == null)
			fActive = cfg;
		// as CDT's build system data provider does: a copy of a managed configuration gets its managed copy
		if (base != null)
			org.eclipse.cdt.managedbuilder.core.ManagedBuildManager.createConfigurationCopy(base, cfg);
		return cfg;
	}

	@Override
	public synchronized void removeConfiguration(ICConfigurationDescription cfg) {
		if (cfg == null || fConfigurations.get(cfg.getId()) != cfg)
			return;
		fConfigurations.remove(cfg.getId());
		org.eclipse.cdt.managedbuilder.core.ManagedBuildManager.removeConfigurationOf(cfg);
		CConfigurationDescription first = fConfigurations.isEmpty() ? null : fConfigurations.values().iterator().next();
		if (fActive == cfg)
			fActive = first;
		if (fDefaultSetting == cfg)
			fDefaultSetting = null;
	}

	@Override
	public int getConfigurationRelations() {
		return CDataUtil.getInteger(fStorages.get(SETTINGS_STORAGE_ID), CONFIG_RELATIONS, CONFIGS_INDEPENDENT);
	}

	@Override
	public void setConfigurationRelations(int status) {
		CDataUtil.setInteger(fStorages.get(SETTINGS_STORAGE_ID), CONFIG_RELATIONS, status);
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

	/** Writes the project storage and the configurations into the (empty) element. */
	public synchronized void serialize(org.w3c.dom.Element target) {
		org.w3c.dom.Document doc = target.getOwnerDocument();
		if (fActive != null)
			target.setAttribute("active", fActive.getId()); //$NON-NLS-1$
		if (fDefaultSetting != null)
			target.setAttribute("defaultSetting", fDefaultSetting.getId()); //$NON-NLS-1$
		for (Map.Entry<String, CStorageElement> s : fStorages.entrySet()) {
			org.w3c.dom.Element e = doc.createElement("storage"); //$NON-NLS-1$
			e.setAttribute("id", s.getKey()); //$NON-NLS-1$
			s.getValue().serialize(e);
			target.appendChild(e);
		}
		for (CConfigurationDescription cfg : fConfigurations.values()) {
			org.w3c.dom.Element e = doc.createElement("configuration"); //$NON-NLS-1$
			cfg.serialize(e);
			target.appendChild(e);
		}
	}

	/** The description of the project as {@link #serialize} wrote it. */
	public static CProjectDescription load(IProject project, org.w3c.dom.Element source) {
		CProjectDescription des = new CProjectDescription(project);
		for (org.w3c.dom.Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof org.w3c.dom.Element))
				continue;
			org.w3c.dom.Element e = (org.w3c.dom.Element) n;
			if ("storage".equals(e.getNodeName())) { //$NON-NLS-1$
				CStorageElement storage = new CStorageElement(e.getAttribute("id")); //$NON-NLS-1$
				storage.load(e);
				des.fStorages.put(storage.getName(), storage);
			} else if ("configuration".equals(e.getNodeName())) { //$NON-NLS-1$
				CConfigurationDescription cfg = new CConfigurationDescription(des, e.getAttribute("id"), //$NON-NLS-1$
						e.hasAttribute("name") ? e.getAttribute("name") : null, null); //$NON-NLS-1$ //$NON-NLS-2$
				cfg.load(e);
				des.fConfigurations.put(cfg.getId(), cfg);
			}
		}
		des.fActive = des.fConfigurations.get(source.getAttribute("active")); //$NON-NLS-1$
		if (des.fActive == null && !des.fConfigurations.isEmpty())
			des.fActive = des.fConfigurations.values().iterator().next();
		des.fDefaultSetting = des.fConfigurations.get(source.getAttribute("defaultSetting")); //$NON-NLS-1$
		des.fCreating = false;
		return des;
	}

	/**
	 * fReadOnly is never set in this stub, so each description and its configurations are always
	 * writable. In CDT, a description fetched for reading only is read-only, and changing it
	 * throws WriteAccessException.
	 */
	@Override
	public boolean isReadOnly() {
		return fReadOnly;
	}

	@Override
	public boolean isCdtProjectCreating() {
		return fCreating;
	}

	@Override
	public void setCdtProjectCreated() {
		fCreating = false;
	}
}
