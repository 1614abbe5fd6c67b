/* Stand-in for the platform plug-in's CommonProjectCorePlugin (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.build.IBuildDelegate;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializer;
import com.ti.common.project.core.internal.initializer.AProjectInitializer;
import com.ti.common.project.core.internal.services.AProjectSpecParserParticipant;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;
import com.ti.common.project.core.templates.ProjectTemplateGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Entry point of the common project core. Contributions (the interface factory, delegate factories, build
 * delegates, project spec participants and option migration rules) are read from the extension points
 * <code>com.ti.common.project.core.&lt;name&gt;</code> on first use.
 */
public class CommonProjectCorePlugin {

	public static final String PLUGIN_ID = "com.ti.common.project.core"; //$NON-NLS-1$

	private static final CommonProjectCorePlugin INSTANCE = new CommonProjectCorePlugin();

	/** Maps an option command of a tool to the tag of the enumerated literal that means "on". */
	public static class OptionMigrationRule {
		public final String toolId;
		public final String optionCommand;
		public final String onTag;

		public OptionMigrationRule(String toolId, String optionCommand, String onTag) {
			this.toolId = toolId;
			this.optionCommand = optionCommand;
			this.onTag = onTag;
		}
	}

	private IProjectCoreInterfaceFactory interfaceFactory;
	private List<IProjectCoreDelegateFactory> delegateFactories;
	private List<IBuildDelegate> buildDelegates;
	private Set<OptionMigrationRule> optionMigrationRules;
	private final List<ProjectTemplateGroup> templateGroups = new ArrayList<ProjectTemplateGroup>();

	public static CommonProjectCorePlugin getDefault() {
		return INSTANCE;
	}

	public static void log(Throwable x) {
		IStatus status = (x instanceof CoreException) ? ((CoreException) x).getStatus()
				: new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(x.getMessage()), x);
		Platform.getLog(CommonProjectCorePlugin.class).log(status);
	}

	// contributions

	public synchronized IProjectCoreInterfaceFactory getInterfaceFactory() {
		if (interfaceFactory == null) {
			List<IProjectCoreInterfaceFactory> factories = createContributions("interfaceFactory", //$NON-NLS-1$
					IProjectCoreInterfaceFactory.class);
			interfaceFactory = factories.isEmpty() ? null : factories.get(0);
		}
		return interfaceFactory;
	}

	public synchronized Collection<IProjectCoreDelegateFactory> getDelegateFactories() {
		if (delegateFactories == null) {
			delegateFactories = createContributions("delegateFactories", IProjectCoreDelegateFactory.class); //$NON-NLS-1$
		}
		return new ArrayList<IProjectCoreDelegateFactory>(delegateFactories);
	}

	public synchronized Collection<IBuildDelegate> getBuildDelegates() {
		if (buildDelegates == null) {
			buildDelegates = createContributions("buildDelegates", IBuildDelegate.class); //$NON-NLS-1$
		}
		return new ArrayList<IBuildDelegate>(buildDelegates);
	}

	/** @return new instances of the contributed project spec participants */
	public Set<AProjectSpecParserParticipant> createProjectSpecParserParticipants() {
		return new LinkedHashSet<AProjectSpecParserParticipant>(
				createContributions("projectSpecParserParticipants", AProjectSpecParserParticipant.class)); //$NON-NLS-1$
	}

	public synchronized Set<OptionMigrationRule> getOptionMigrationRules() {
		if (optionMigrationRules == null) {
			optionMigrationRules = new LinkedHashSet<OptionMigrationRule>();
			for (IConfigurationElement e : getConfigurationElements("optionMigrationRules")) { //$NON-NLS-1$
				optionMigrationRules.add(new OptionMigrationRule(e.getAttribute("toolId"), //$NON-NLS-1$
						e.getAttribute("command"), e.getAttribute("onTag"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return optionMigrationRules;
	}

	/** @return the rules of the tool (by tool id) */
	public Set<OptionMigrationRule> getOptionMigrationRules(String toolId) {
		Set<OptionMigrationRule> rules = new LinkedHashSet<OptionMigrationRule>();
		for (OptionMigrationRule rule : getOptionMigrationRules()) {
			if (rule.toolId != null && rule.toolId.equals(toolId)) {
				rules.add(rule);
			}
		}
		return rules;
	}

	/** @return the "on" literal tag for the option command of the tool, or null */
	public String getOptionTag(String toolId, String optionCommand) {
		for (OptionMigrationRule rule : getOptionMigrationRules(toolId)) {
			if (rule.optionCommand != null && rule.optionCommand.equals(optionCommand)) {
				return rule.onTag;
			}
		}
		return null;
	}

	// templates

	/** @return the root template groups; add groups here to make their templates available */
	public List<ProjectTemplateGroup> getTemplateGroups() {
		return templateGroups;
	}

	/**
	 * @param context attributes of the project the templates are for
	 * @return the registered templates
	 */
	public ProjectTemplateCollection getProjectTemplates(ProjectAttributes context, boolean includeHidden,
			boolean includeFragments) {
		synchronized (templateGroups) {
			return new ProjectTemplateCollection(templateGroups);
		}
	}

	// initializers

	public AProjectInitializer getProjectInitializer(IManagedProject project) {
		return requireInterfaceFactory().createProjectInitializer(project);
	}

	public AConfigurationInitializer getConfigurationInitializer(ICConfigurationDescription configurationDescription) {
		return requireInterfaceFactory().createConfigurationInitializer(configurationDescription);
	}

	public AConfigurationInitializer getConfigurationInitializer(IConfiguration configuration) {
		return requireInterfaceFactory().createConfigurationInitializer(configuration);
	}

	private IProjectCoreInterfaceFactory requireInterfaceFactory() {
		IProjectCoreInterfaceFactory factory = getInterfaceFactory();
		if (factory == null) {
			throw new IllegalStateException("No project core interface factory is registered"); //$NON-NLS-1$
		}
		return factory;
	}

	// extension registry

	private static IConfigurationElement[] getConfigurationElements(String extensionPoint) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null) {
			return new IConfigurationElement[0];
		}
		return registry.getConfigurationElementsFor(PLUGIN_ID, extensionPoint);
	}

	private static <T> List<T> createContributions(String extensionPoint, Class<T> type) {
		List<T> contributions = new ArrayList<T>();
		for (IConfigurationElement e : getConfigurationElements(extensionPoint)) {
			try {
				Object o = e.createExecutableExtension("class"); //$NON-NLS-1$
				if (type.isInstance(o)) {
					contributions.add(type.cast(o));
				}
			} catch (CoreException x) {
				log(x);
			}
		}
		return contributions;
	}
}
