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
	public synchronized ICConfigurationDescription getDefaultSettingConfiguration() {
		return getConfigurationRelations() == CONFIGS_LINK_SETTINGS_AND_ACTIVE || fDefaultSetting == null ? fActive
				: fDefaultSetting;
	}

	@Override
	public synchronized void setDefaultSettingConfiguration(ICConfigurationDescription cfg) {
		if (cfg != null && fConfigurations.get(cfg.getId()) == cfg) {
			if (getConfigurationRelations() == CONFIGS_LINK_SETTINGS_AND_ACTIVE)
				fActive = (CConfigurationDescription) cfg;
			else
				fDefaultSetting = (CConfigurationDescription) cfg;
		}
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
		return cfg;
	}

	@Override
	public synchronized void removeConfiguration(ICConfigurationDescription cfg) {
		if (cfg == null || fConfigurations.get(cfg.getId()) != cfg)
			return;
		fConfigurations.remove(cfg.getId());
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

	@Override
	public boolean isReadOnly() {
		return fReadOnly;
	}

	public void setReadOnly(boolean readOnly) {
		fReadOnly = readOnly;
	}
}
