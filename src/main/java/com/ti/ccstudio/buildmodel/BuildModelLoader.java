package com.ti.ccstudio.buildmodel;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the build model: creates the {@linkplain CodegenToolType code generation tool types} of the
 * ISA families, and generates the tool definition files of discovered tools (through the tool chain's
 * {@link ACodegenToolFactory}) and loads them into the managed build's definitions.
 */
public final class BuildModelLoader
{
    /**
     * The one instance of this class.
     */
    public static final BuildModelLoader INSTANCE = new BuildModelLoader();

    private static boolean initialized;
    private static boolean initializing;

    /** Definition files already loaded into the managed build. */
    private final Set<File> loadedFiles = new HashSet<File>();

    private BuildModelLoader()
    {
        // singleton
    }

    /**
     * Creates the tool types of every ISA family: one for the TI tool chain and one for each other
     * tool chain that has a registered factory. Runs once; nested calls made while it runs return at
     * once. Does nothing while the plug-in is not active.
     */
    public static void initialize()
    {
        synchronized( BuildModelLoader.class )
        {
            if( initialized || initializing ) { return; }
            ProjectCorePlugin plugin = ProjectCorePlugin.getDefault();
            if( plugin == null ) { return; }

            initializing = true;
            try {
                for( ISAFamily isaFamily : ISAFamily.getInstances() ) {
                    for( ToolChain toolChain : ToolChain.values() ) {
                        if( toolChain == ToolChain.TI || plugin.getCodegenToolFactory(toolChain) != null ) {
                            CodegenToolType.createInstance(isaFamily, toolChain);
                        }
                    }
                }
                initialized = true;
            }
            finally {
                initializing = false;
            }
        }
    }

    /**
     * Generates the tool definition file for the given tool again, replacing an existing one, and
     * loads it into the managed build's definitions.
     *
     * @return <code>true</code> if the file was generated and loaded
     */
    public boolean regenerateToolDefinitionFile(Version toolVersion, File toolDirectory, CodegenToolType type)
    {
        // Same lock order as the tool discovery: the managed build first, then this loader.
        synchronized( ManagedBuildManager.class ) {
            synchronized( this ) {
                return doRegenerateToolDefinitionFile(toolVersion, type);
            }
        }
    }

    private boolean doRegenerateToolDefinitionFile(Version toolVersion, CodegenToolType type)
    {
        ACodegenToolFactory factory = getFactory(type);
        if( factory == null ) { return false; }
        Version definitionVersion = factory.canonicalizeToolDefinitionVersion(toolVersion, type);
        if( definitionVersion == null ) { return false; }

        File outputDirectory = getDefinitionsDirectory();
        File existing = new File(outputDirectory, type.getISAFamily().getId() + '_' + definitionVersion + ".xml"); //$NON-NLS-1$
        if( existing.isFile() && !existing.delete() ) { return false; }
        loadedFiles.remove(existing);

        File file = factory.generateToolDefinitionFile(type.getISAFamily(), definitionVersion, outputDirectory);
        return file != null && load(file);
    }

    /**
     * Finds the tool definition for the given tool, or generates its definition file, loads it into
     * the managed build's definitions and creates the definition.
     *
     * @return the definition, or <code>null</code> if the tool chain has no factory or the file could
     *         not be generated or loaded
     */
    public CodegenToolDefinition loadToolDefinition(Version toolVersion, File toolDirectory, CodegenToolType type)
    {
        synchronized( ManagedBuildManager.class ) {
            synchronized( this ) {
                return doLoadToolDefinition(toolVersion, type);
            }
        }
    }

    private CodegenToolDefinition doLoadToolDefinition(Version toolVersion, CodegenToolType type)
    {
        ACodegenToolFactory factory = getFactory(type);
        if( factory == null ) { return null; }
        Version definitionVersion = factory.canonicalizeToolDefinitionVersion(toolVersion, type);
        if( definitionVersion == null ) { return null; }

        ISAFamily isaFamily = type.getISAFamily();
        CodegenToolDefinition definition = CodegenToolDefinition.findInstance(isaFamily, definitionVersion);
        if( definition != null ) { return definition; }

        File file = factory.generateToolDefinitionFile(isaFamily, definitionVersion, getDefinitionsDirectory());
        if( file == null || !load(file) ) { return null; }

        return CodegenToolDefinition.createInstance(isaFamily, definitionVersion, toolVersion);
    }

    /**
     * Makes sure the dynamically generated tool chains that the given project's build configurations
     * are based on are loaded, regenerating them from the discovered tools where needed.
     *
     * @return the IDs of the tool chains that could not be provided, or <code>null</code> if none is
     *         missing
     */
    public Set<String> preGenerateDynamicBuildDefinitions(IProject project)
    {
        Set<String> errors = new LinkedHashSet<String>();
        for( String toolChainId : readBaseToolChainIds(project) ) {
            if( ManagedBuildManager.getExtensionToolChain(toolChainId) != null ) { continue; }

            ISAFamily isaFamily = ISAFamily.getInstance(extractISAFamilyId(toolChainId));
            if( isaFamily != null ) {
                for( CodegenToolDescriptor tool : CodegenToolDiscoveryManager.INSTANCE.getCodegenTools(isaFamily, true) ) {
                    CodegenToolDefinition definition = tool.getDefinition();
                    String prefix = ProjectCoreUtils.TI_BUILD_DEFINITIONS + '.' + isaFamily.getId()
                            + ProjectCoreUtils.composeVersionSuffix(definition.getVersion()) + '.';
                    if( toolChainId.startsWith(prefix) ) {
                        regenerateToolDefinitionFile(tool.getVersion(), tool.getLocation().toFile(), definition.getType());
                        break;
                    }
                }
            }

            if( ManagedBuildManager.getExtensionToolChain(toolChainId) == null ) {
                errors.add(toolChainId);
            }
        }
        return errors.isEmpty() ? null : errors;
    }

    /**
     * @return the IDs of the generated tool chains (those with the build definitions prefix) that the
     *         tool chains in the project's {@code .cproject} file derive from.
     */
    private static Set<String> readBaseToolChainIds(IProject project)
    {
        Set<String> ids = new LinkedHashSet<String>();
        IFile cproject = project.getFile(".cproject"); //$NON-NLS-1$
        if( !cproject.exists() ) { return ids; }

        try( InputStream in = cproject.getContents(true) ) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            NodeList toolChains = factory.newDocumentBuilder().parse(in)
                    .getElementsByTagName("toolChain"); //$NON-NLS-1$
            for( int i = 0; i < toolChains.getLength(); i++ ) {
                String superClass = ((Element) toolChains.item(i)).getAttribute("superClass"); //$NON-NLS-1$
                if( superClass.startsWith(ProjectCoreUtils.TI_BUILD_DEFINITIONS + '.') ) {
                    ids.add(superClass);
                }
            }
        }
        catch( Exception x ) {
            // an unreadable .cproject names no tool chains; the import reports the project itself
            ProjectCorePlugin.log(x);
        }
        return ids;
    }

    /** @return the segment after the build definitions prefix, e.g. the family of {@code <prefix>.FAM.v1_0.exe}. */
    private static String extractISAFamilyId(String toolChainId)
    {
        String rest = toolChainId.substring(ProjectCoreUtils.TI_BUILD_DEFINITIONS.length() + 1);
        int end = rest.indexOf('.');
        return end == -1 ? rest : rest.substring(0, end);
    }

    private static ACodegenToolFactory getFactory(CodegenToolType type)
    {
        ProjectCorePlugin plugin = ProjectCorePlugin.getDefault();
        return plugin == null ? null : plugin.getCodegenToolFactory(type.getToolChain());
    }

    /** @return the directory in the plug-in's state location that holds the generated definition files. */
    private static File getDefinitionsDirectory()
    {
        File dir = Platform.getStateLocation(ProjectCorePlugin.getDefault().getBundle()).append("buildDefinitions").toFile(); //$NON-NLS-1$
        dir.mkdirs();
        return dir;
    }

    /** Loads the given definition file into the managed build unless it was loaded before. */
    private boolean load(File file)
    {
        if( loadedFiles.contains(file) ) { return true; }
        if( !ManagedBuildManager.loadExtensionDefinitions(file) ) { return false; }
        loadedFiles.add(file);
        return true;
    }
}
