/* Stand-in for the platform plug-in's CommonProjectCorePlugin (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.build.IBuildDelegate;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializer;
import com.ti.common.project.core.internal.initializer.AProjectInitializer;
import com.ti.common.project.core.internal.services.AProjectSpecParserParticipant;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.templates.IProjectTemplate.BuildVariableData;
import com.ti.common.project.core.templates.IProjectTemplate.FileData;
import com.ti.common.project.core.templates.IProjectTemplate.PathVariableData;
import com.ti.common.project.core.templates.ProjectTemplate;
import com.ti.common.project.core.templates.ProjectTemplateGroup;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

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
	private Map<ProjectTemplateGroup, List<IProjectTemplate>> contributedTemplates;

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

	/**
	 * @param context attributes of the project the templates are for
	 * @return the templates contributed through the extension point <code>projectTemplates</code>, each a
	 *         reference for the context
	 */
	public ProjectTemplateCollection getProjectTemplates(ProjectAttributes context, boolean includeHidden,
			boolean includeFragments) {
		List<ProjectTemplateGroup> groups = new ArrayList<ProjectTemplateGroup>();
		for (Map.Entry<ProjectTemplateGroup, List<IProjectTemplate>> e : getContributedTemplates().entrySet()) {
			ProjectTemplateGroup group = new ProjectTemplateGroup(e.getKey().getId(), e.getKey().getName());
			for (IProjectTemplate template : e.getValue()) {
				group.addTemplate(new ProjectTemplateReference(template, context));
			}
			groups.add(group);
		}
		return new ProjectTemplateCollection(groups);
	}

	/**
	 * Reads the contributed templates once. A contribution:
	 *
	 * <pre>
	 * &lt;templateGroup id="..." name="..."&gt;
	 *    &lt;template id="..." name="..."&gt;
	 *       &lt;file path="<i>in the contributing bundle</i>" action="copy|link" targetDirectory="..." targetName="..."
	 *             openOnCreation="true|false" excludeFromBuild="true|false"/&gt;
	 *       &lt;pathVariable name="..." value="..." scope="project|workspace"/&gt;
	 *       &lt;buildVariable name="..." value="..." type="..." scope="..."/&gt;
	 *    &lt;/template&gt;
	 * &lt;/templateGroup&gt;
	 * </pre>
	 */
	private synchronized Map<ProjectTemplateGroup, List<IProjectTemplate>> getContributedTemplates() {
		if (contributedTemplates == null) {
			contributedTemplates = new LinkedHashMap<ProjectTemplateGroup, List<IProjectTemplate>>();
			for (IConfigurationElement g : getConfigurationElements("projectTemplates")) { //$NON-NLS-1$
				if (!"templateGroup".equals(g.getName())) { //$NON-NLS-1$
					continue;
				}
				List<IProjectTemplate> templates = new ArrayList<IProjectTemplate>();
				for (IConfigurationElement t : g.getChildren("template")) { //$NON-NLS-1$
					templates.add(readTemplate(t, Platform.getBundle(g.getContributor().getName())));
				}
				contributedTemplates.put(new ProjectTemplateGroup(g.getAttribute("id"), g.getAttribute("name")), //$NON-NLS-1$ //$NON-NLS-2$
						templates);
			}
		}
		return contributedTemplates;
	}

	private static IProjectTemplate readTemplate(IConfigurationElement t, Bundle bundle) {
		ProjectTemplate template = new ProjectTemplate(t.getAttribute("id"), t.getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
		for (IConfigurationElement f : t.getChildren("file")) { //$NON-NLS-1$
			String path = f.getAttribute("path"); //$NON-NLS-1$
			URI location = URI.create(path);
			URL entry = bundle != null ? bundle.getEntry(path) : null;
			if (entry != null) {
				try {
					location = new File(FileLocator.toFileURL(entry).getPath()).toURI();
				} catch (IOException x) {
					log(x);
				}
			}
			String targetDirectory = f.getAttribute("targetDirectory"); //$NON-NLS-1$
			template.addFile(new FileData(location, targetDirectory == null ? null : new Path(targetDirectory),
					f.getAttribute("targetName"), FileData.Action.fromString(f.getAttribute("action")), //$NON-NLS-1$ //$NON-NLS-2$
					Boolean.parseBoolean(f.getAttribute("excludeFromBuild")), //$NON-NLS-1$
					Boolean.parseBoolean(f.getAttribute("openOnCreation")), null)); //$NON-NLS-1$
		}
		for (IConfigurationElement v : t.getChildren("pathVariable")) { //$NON-NLS-1$
			template.definePathVariable(new PathVariableData(v.getAttribute("name"), v.getAttribute("value"), //$NON-NLS-1$ //$NON-NLS-2$
					v.getAttribute("scope"), null)); //$NON-NLS-1$
		}
		for (IConfigurationElement v : t.getChildren("buildVariable")) { //$NON-NLS-1$
			template.defineBuildVariable(new BuildVariableData(v.getAttribute("name"), v.getAttribute("value"), //$NON-NLS-1$ //$NON-NLS-2$
					v.getAttribute("type"), v.getAttribute("scope"), null)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return template;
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
