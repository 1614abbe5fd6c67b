/*
 * Turns a project specification XML file into project creation commands, and also offers a lighter
 * pass that only reads names, imports and device applicability. quickParse walks the top-level
 * import, project and applicability elements to build a ProjectSpecDescriptor, and recurses into
 * imported specs for their names. parse hands the cached DOM to parseDocument, which recurses
 * through import elements and calls parseProjectNode for each project element. Each such call
 * builds a CreationCommand whose settings come from the caller's overriding command first and from
 * spec attributes second, plus a ProjectTemplate when no template id is given. Afterwards, names
 * that the created commands reference but none of them produce are looked up as sibling spec
 * files. All parsing shares one static DocumentBuilder under the class lock, and each parser
 * instance caches its own parsed Document.
 */
package com.ti.ccstudio.project.core.internal.services;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.build.CCSConfigurationBuildMacroSupplier;
import com.ti.ccstudio.project.core.internal.services.ProjectSpecApplicability.DeviceAttributes;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.common.core.ICommonTypes.DeviceFamily;
import com.ti.common.core.ICommonTypes.DeviceVariant;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.core.XTIPath;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.internal.services.AProjectSpecParserParticipant;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate.BuildVariableData;
import com.ti.common.project.core.templates.IProjectTemplate.ConfigurationData;
import com.ti.common.project.core.templates.IProjectTemplate.CustomToolData;
import com.ti.common.project.core.templates.IProjectTemplate.EnvVariableData;
import com.ti.common.project.core.templates.IProjectTemplate.FileData;
import com.ti.common.project.core.templates.IProjectTemplate.FileData.Action;
import com.ti.common.project.core.templates.IProjectTemplate.PathVariableData;
import com.ti.common.project.core.templates.ProjectTemplate;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An instance is bound to one spec file. The static helpers take the node and owner product as
 * arguments, so imported and sibling specs are processed with their own folder and owner product
 * rather than those of the primary spec.
 */
public final class ProjectSpecParser
{
    /**
     * Summary of a spec gathered by quickParse without building any creation commands. It gives
     * the project name, the projects to import and a device applicability test.
     */
    public static class ProjectSpecDescriptor
    {
        public final File specFile;
        public final Set<String> references = new LinkedHashSet<String>();
        public final String projectName;
        public final String title;
        public final String description;
        public final String deviceId;
        public final String connection;
        /**
         * Filled by quickParse after the constructor runs, from each imported spec's project name
         * and references.
         */
        private final Set<String> imports = new LinkedHashSet<String>();
        /**
         * Each entry comes from one applicability element; isApplicableTo accepts a device if any
         * one entry matches.
         */
        private final Set<ProjectSpecApplicability> applicabilitySet = new HashSet<ProjectSpecApplicability>();

        /**
         * Missing values fall back in a chain. The project name comes from the title via
         * composeProjectName, or else from the spec file name without its extension, so
         * demo.projectspec gives demo. The title then defaults to the project name and the
         * description to the title, so a spec with neither name nor title gets all three from the
         * file name.
         */
        private ProjectSpecDescriptor(File specFile, String projectName, String title, String description, String deviceId, String connection,
            Set<String> references)
        {
            if(projectName == null)
            {
                if(title != null)
                {
                    projectName = ProjectCreator.composeProjectName(title, true);
                }
                else
                {
                    projectName = Path.fromOSString(specFile.getName()).removeFileExtension().toString();
                }
            }
            if(title == null)
            {
                title = projectName;
            }
            if(description == null)
            {
                description = title;
            }
            this.specFile = specFile;
            this.projectName = projectName;
            this.title = title;
            this.description = description;
            this.deviceId = deviceId;
            this.connection = connection;
            if(references != null)
            {
                // A null references argument leaves the set empty rather than null, so callers can
                // iterate it without a check.
                this.references.addAll(references);
            }
        }

        /**
         * Returns a fresh set on each call, with imported names first and then this spec's own
         * references; a name present in both is listed once, at its first position.
         */
        public Set<String> getAllProjectNamesToBeImported()
        {
            Set<String> allProjectNamesToBeImported = new LinkedHashSet<String>();
            allProjectNamesToBeImported.addAll(imports);
            allProjectNamesToBeImported.addAll(references);
            return allProjectNamesToBeImported;
        }

        public boolean isApplicableTo(Device context)
        {
            // No applicability elements means no constraint, so every device passes, whatever
            // context is passed.
            if(applicabilitySet.isEmpty())
            {
                return true;
            }
            for(ProjectSpecApplicability applicability : applicabilitySet)
            {
                if(applicability.matches(context))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Creation command for one project element. It keeps the element and the name from before
     * versioning, so validation participants and cross-project reference rewriting can still work
     * after the project has been renamed.
     */
    private static class CreationCommand
        extends CCSProjectCreationCommand
    {
        public final String originalName;
        public final IProduct ownerProduct;
        public final boolean isPrimaryProject;
        private final Node projectNode;
        /**
         * A new participant set is created for every command, so participants are not shared
         * between the projects of one spec.
         */
        private final Set<AProjectSpecParserParticipant> participants;

        public CreationCommand(String name, String originalName, Device device, Node projectNode, IProduct ownerProduct,
            CCSProjectCreationCommand overridingCommand, boolean isPrimaryProject)
        {
            super(name, device, overridingCommand, isPrimaryProject);
            this.originalName = originalName;
            this.ownerProduct = ownerProduct;
            this.isPrimaryProject = isPrimaryProject;
            this.projectNode = projectNode;
            this.participants = CommonProjectCorePlugin.getDefault().createProjectSpecParserParticipants();
        }

        /**
         * In JIT validation mode a cached result short-circuits everything. Otherwise the base
         * checks run first, and only in JIT mode do the rename notice and the participants run;
         * the first participant that returns false ends validation with false.
         */
        @Override
        public boolean validate(IServiceCallback callback)
        {
            if(inJITValidationMode && (jitValidationResult != null))
            {
                return jitValidationResult;
            }
            if(callback == null)
            {
                // A throwaway callback lets super.validate and the participants report messages
                // without null checks when the caller passes none.
                callback = new CommonServiceCallback();
            }
            if(!super.validate(callback))
            {
                return false;
            }
            if(inJITValidationMode)
            {
                // A secondary project whose spec name lacks @v but whose final name differs was
                // renamed by the version suffix. That only happens when an owner product was
                // found, so ownerProduct is not null inside this branch. For example, spec name
                // mylib with product version 2.1.0 becomes mylib_2_1_0.
                if(!isPrimaryProject && (!originalName.contains(TOK__V) && !originalName.equals(name)))
                {
                    IProject renamedProject = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
                    // The notice is given only when the versioned project is about to be created,
                    // not when it already exists in the workspace.
                    if(!renamedProject.exists())
                    {
                        callback.handleInfo(NLS.bind(ProjectCoreMessages.projectSpecParser_msg_projectRenamed, new Object[]{
                            originalName,
                            name,
                            ownerProduct.getType().getName(),
                            ownerProduct.getVersion()}), 0);
                    }
                }
                for(AProjectSpecParserParticipant participant : participants)
                {
                    if(!participant.processSpec(projectNode, this, callback))
                    {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Created once by getDocBuilder and reused for every spec; it is only reached through the
     * synchronized static methods.
     */
    private static DocumentBuilder docBuilder;

    /**
     * Used by parse to turn an unresolved project reference into a sibling file name, so a
     * reference to libB looks for libB.projectspec.
     */
    public static String PROJECTSPEC_FILE_EXTENSION = "projectspec"; //$NON-NLS-1$

    /**
     * Version token. expandTokens replaces it with the owner product's version, with dots turned
     * into underscores. A spec name that already contains it never gets a second suffix.
     */
    private static String TOK__V = "@v"; //$NON-NLS-1$

    private final File specFile;
    /**
     * Lazily parsed DOM, shared by quickParse and parse on the same instance, so the file is read
     * at most once per parser.
     */
    private Document doc;

    public ProjectSpecParser(File specFile)
    {
        this.specFile = specFile;
    }

    /**
     * Builds the shared builder on first use. A configuration failure is thrown to the caller and
     * leaves the field null, so the next call tries again.
     */
    private static synchronized DocumentBuilder getDocBuilder() throws Exception
    {
        if(docBuilder == null)
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // external entities and DTDs are never loaded
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            docBuilder = factory.newDocumentBuilder();
        }
        return docBuilder;
    }

    /**
     * The shared builder is not thread-safe, so every parse runs under the class lock.
     */
    private static synchronized Document parseSpecFile(File file) throws Exception
    {
        return getDocBuilder().parse(file);
    }

    private synchronized Document getDocument() throws Exception
    {
        if(doc == null)
        {
            // The instance lock keeps two threads using one parser from both parsing the file. A
            // parse failure leaves doc null and is rethrown.
            doc = parseSpecFile(specFile);
        }
        return doc;
    }

    /**
     * Reads only the first project element; later ones are ignored. Import elements are
     * quick-parsed recursively and contribute their project name and references, but not their own
     * imports. Any exception is logged, and whatever descriptor exists at that point is returned;
     * it can be null, or lack the imports and applicability gathered so far.
     */
    public ProjectSpecDescriptor quickParse()
    {
        ProjectSpecDescriptor descriptor = null;
        try
        {
            Element root = getDocument().getDocumentElement();
            // A document without a root element yields no descriptor.
            if(root == null)
            {
                return null;
            }

            // Imports and relative paths are resolved against the spec's own folder. The owner
            // product is the one whose installation contains that folder.
            IPath bundleRoot = Path.fromOSString(specFile.getParent());
            IProduct ownerProduct = ProductDiscoveryManager.INSTANCE.findOwnerProduct(bundleRoot);

            Set<String> imports = new LinkedHashSet<String>();
            Set<ProjectSpecApplicability> applicabilitySet = new HashSet<ProjectSpecApplicability>();

            // Errors from resolveImport go into this local callback, which is never read, so
            // quickParse stays silent about unresolvable imports.
            IServiceCallback callback = new CommonServiceCallback();
            NodeList nodes = root.getChildNodes();
            for(int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);
                if("import".equals(node.getNodeName())) //$NON-NLS-1$
                {
                    IPath subSpecPath = CTIProjectCoreUtils.asPath(getStringAttribute(node, "spec"), true); //$NON-NLS-1$
                    File subSpecFile = resolveImport(subSpecPath, bundleRoot, ownerProduct, callback);
                    // A missing or unresolvable import is skipped, not treated as a failure.
                    if((subSpecFile != null) && subSpecFile.isFile())
                    {
                        // A new parser per imported file gives it its own DOM cache, folder and
                        // owner product.
                        ProjectSpecDescriptor importedSpec = new ProjectSpecParser(subSpecFile).quickParse();
                        if(importedSpec != null)
                        {
                            imports.add(importedSpec.projectName);
                            imports.addAll(importedSpec.references);
                        }
                    }
                }
                else if("project".equals(node.getNodeName()) && (descriptor == null)) //$NON-NLS-1$
                {
                    // Only the name is token-expanded here; title, description, device and
                    // connection are taken as written.
                    String projectName = getExpandedStringAttribute(node, "name", ownerProduct); //$NON-NLS-1$
                    String title = getStringAttribute(node, "title"); //$NON-NLS-1$
                    String description = getStringAttribute(node, "description"); //$NON-NLS-1$
                    String deviceId = getStringAttribute(node, "device"); //$NON-NLS-1$
                    String connection = getStringAttribute(node, "connection"); //$NON-NLS-1$
                    Set<String> references = getExpandedSetAttribute(node, "references", ownerProduct); //$NON-NLS-1$
                    descriptor = new ProjectSpecDescriptor(specFile, projectName, title, description, deviceId, connection, references);
                }
                else if("applicability".equals(node.getNodeName())) //$NON-NLS-1$
                {
                    // Applicability elements count wherever they appear among the top-level
                    // children, before or after the project element.
                    parseApplicabilityNode(node, applicabilitySet);
                }
            }

            // Without a project element the result is null, even if imports or applicability
            // elements were found.
            if(descriptor != null)
            {
                descriptor.imports.addAll(imports);
                descriptor.applicabilitySet.addAll(applicabilitySet);
            }
        }
        catch(Exception x)
        {
            ProjectCorePlugin.log(x);
        }
        return descriptor;
    }

    /**
     * Returns the commands listed in cmd.subCommands once the primary spec and any sibling specs
     * are parsed, or null if any step fails. An exception is reported to the callback with code
     * -1, its localized message, and the exception itself as data.
     */
    public List<CCSProjectCreationCommand> parse(CCSProjectCreationCommand cmd, IServiceCallback callback)
    {
        try
        {
            boolean success = parseDocument(getDocument(), specFile, true, cmd, callback);
            if(!success)
            {
                return null;
            }

            // For example, if commands app and libA exist and app references libA and libB, the
            // resolved set is {app, libA}, the unresolved set becomes {libB}, and libB.projectspec
            // is then looked for next to this spec.
            Set<String> resolvedProjectNames = new LinkedHashSet<String>();
            Set<String> unresolvedProjectNames = new LinkedHashSet<String>();
            for(CCSProjectCreationCommand subCmd : cmd.subCommands)
            {
                resolvedProjectNames.add(subCmd.name);
                if(subCmd.referencedProjectNames != null)
                {
                    unresolvedProjectNames.addAll(subCmd.referencedProjectNames);
                }
            }
            unresolvedProjectNames.removeAll(resolvedProjectNames);
            for(String unresolvedProjectName : unresolvedProjectNames)
            {
                File referencedSpecFile = new File(specFile.getParentFile(), unresolvedProjectName + '.' + PROJECTSPEC_FILE_EXTENSION);
                // A missing sibling spec is not an error; the reference simply stays unresolved.
                // Only one round is done, so references added by these sibling specs are not
                // searched again.
                if(referencedSpecFile.isFile())
                {
                    Document subDoc = parseSpecFile(referencedSpecFile);
                    // Sibling specs are parsed as non-primary, so none of their projects takes the
                    // caller's name, and each of them may be versioned.
                    success = success && parseDocument(subDoc, referencedSpecFile, false, cmd, callback);
                    if(!success)
                    {
                        return null;
                    }
                }
            }
            return cmd.subCommands;
        }
        catch(Exception x)
        {
            callback.handleError(x.getLocalizedMessage(), -1, new Object[]{x});
        }
        return null;
    }

    /**
     * Walks the top-level elements in document order, so an import placed before a project element
     * produces its commands first. Each nested spec gets its own folder and owner product. Returns
     * false as soon as an import cannot be resolved, is not found, or fails to parse; project
     * elements themselves never make the result false.
     */
    private static boolean parseDocument(Document doc, File specFile, boolean isPrimaryDocument, CCSProjectCreationCommand cmd,
        IServiceCallback callback) throws Exception
    {
        Element root = doc.getDocumentElement();
        if(root == null)
        {
            // The message names the spec file that had no root element.
            callback.handleError(NLS.bind(ProjectCoreMessages.projectSpecParser_msg_noData, specFile), 0);
            return false;
        }

        IPath bundleRoot = Path.fromOSString(specFile.getParent());
        IProduct ownerProduct = ProductDiscoveryManager.INSTANCE.findOwnerProduct(bundleRoot);

        boolean success = true;
        // Only the first project element of the primary document is primary. Imported documents
        // pass isPrimaryDocument as false, so all their projects are secondary.
        boolean isFirstProject = true;

        NodeList nodes = root.getChildNodes();
        // The success check ends the loop right after a failed nested import.
        for(int i = 0; (i < nodes.getLength()) && success; i++)
        {
            Node node = nodes.item(i);
            if("import".equals(node.getNodeName())) //$NON-NLS-1$
            {
                IPath subSpecPath = CTIProjectCoreUtils.asPath(getStringAttribute(node, "spec"), true); //$NON-NLS-1$
                File subSpecFile = resolveImport(subSpecPath, bundleRoot, ownerProduct, callback);
                // resolveImport returns null when a macro matches no product or a product
                // reference reports an error. A non-null file may still be missing on disk, which
                // is checked next.
                if(subSpecFile == null)
                {
                    callback.handleError(NLS.bind(ProjectCoreMessages.projectSpecParser_msg_importNotResolved, subSpecPath), 0);
                    return false;
                }
                if(!subSpecFile.isFile())
                {
                    callback.handleError(NLS.bind(ProjectCoreMessages.projectSpecParser_msg_importNotFound, subSpecFile.getAbsolutePath()), 0);
                    return false;
                }
                // Parse errors propagate to parse, which reports them through the callback.
                Document subDoc = parseSpecFile(subSpecFile);
                success = success && parseDocument(subDoc, subSpecFile, false, cmd, callback);
            }
            else if("project".equals(node.getNodeName())) //$NON-NLS-1$
            {
                parseProjectNode(node, specFile, bundleRoot, ownerProduct, isPrimaryDocument && isFirstProject, cmd, callback);
                isFirstProject = false;
            }
        }
        return success;
    }

    /**
     * Builds one CreationCommand from a project element. For almost every setting, a non-null
     * value on the overriding command wins over the spec attribute. The order of steps matters:
     * the name is fixed first, the device next, then referencedProjectNames, because
     * parseSpecTemplate later rewrites build options using those references.
     */
    private static void parseProjectNode(Node node, File specFile, IPath bundleRoot, IProduct ownerProduct, boolean isPrimaryProject,
        CCSProjectCreationCommand cmd, IServiceCallback callback) throws CoreException
    {
        String projectName = getStringAttribute(node, "name"); //$NON-NLS-1$
        // The caller's name replaces only the primary project's name; secondary projects keep the
        // names their specs give them.
        if((cmd.name != null) && isPrimaryProject)
        {
            projectName = cmd.name;
        }
        // The title is used only when neither the caller nor the spec supplies a name.
        if(projectName == null)
        {
            projectName = ProjectCreator.composeProjectName(getStringAttribute(node, "title"), true); //$NON-NLS-1$
        }
        // Saved before the suffix and expansion, so that other projects' references to this name
        // can be matched later.
        String originalProjectName = projectName;
        // Example: the secondary spec name is mylib, a workspace project mylib was built with
        // another version of the same product, and the owner's version is 3.0.1. The name becomes
        // mylib_@v and then mylib_3_0_1.
        if(!isPrimaryProject && shouldVersionSecondaryProject(originalProjectName, ownerProduct))
        {
            projectName += '_' + TOK__V;
        }
        projectName = expandTokens(projectName, ownerProduct);

        String deviceId = getStringAttribute(node, "device"); //$NON-NLS-1$
        Device device = Device.getInstance(deviceId);
        Set<Device> deviceRange = null;

        // The caller's device replaces the spec's device when the spec names none or the caller
        // asks to override it.
        if((deviceId == null) || cmd.overrideProjectspecDevice)
        {
            String specDeviceId = deviceId;
            deviceId = cmd.deviceId;
            device = cmd.device;
            // When the caller gives a bare device name and the spec gives a dotted id, the spec's
            // first segment is reused as a prefix. For example, caller X1 and spec FAM.Y2 give
            // FAM.X1, which is looked up again.
            if((cmd.deviceId != null) && (specDeviceId != null))
            {
                String[] cmdDeviceIdSegments = cmd.deviceId.split("\\.", 3); //$NON-NLS-1$
                String[] specDeviceIdSegments = specDeviceId.split("\\.", 3); //$NON-NLS-1$
                if((cmdDeviceIdSegments.length == 1) && (specDeviceIdSegments.length > 1))
                {
                    deviceId = specDeviceIdSegments[0] + '.' + cmd.deviceId;
                    device = Device.getInstance(deviceId);
                }
            }
            // Fills whichever of id and device is still missing from the other, so both describe
            // the same device where possible.
            if((deviceId == null) && (device != null))
            {
                deviceId = device.getId();
            }
            if((device == null) && (deviceId != null))
            {
                device = Device.getInstance(deviceId);
            }
        }
        // With no device from either side, a range of candidate devices is used instead.
        if(deviceId == null)
        {
            // The range comes from the caller if given; otherwise it is built from the spec's
            // applicability over all known devices, in Device.getInstances order. A spec without
            // applicability elements admits every device.
            deviceRange = cmd.deviceRange;
            if(deviceRange == null)
            {
                deviceRange = new LinkedHashSet<Device>();
                // Re-reads the spec through a new parser to get its top-level applicability
                // elements.
                ProjectSpecDescriptor psd = new ProjectSpecParser(specFile).quickParse();
                if(psd != null)
                {
                    for(Device d : Device.getInstances())
                    {
                        if(psd.isApplicableTo(d))
                        {
                            deviceRange.add(d);
                        }
                    }
                }
            }
            // The first candidate becomes the default device; an empty range leaves both id and
            // device null.
            if(!deviceRange.isEmpty())
            {
                device = deviceRange.iterator().next();
                deviceId = device.getId();
            }
        }

        CreationCommand subCmd = new CreationCommand(projectName, originalProjectName, device, node, ownerProduct, cmd, isPrimaryProject);
        subCmd.deviceId = deviceId;
        subCmd.device = device;
        subCmd.origin = specFile.getAbsolutePath();
        // Secondary projects may already exist and are then skipped; the primary project follows
        // the caller's setting.
        subCmd.ignoreIfExists = !isPrimaryProject || cmd.ignoreIfExists;
        // Constant bits are combined with the caller's flags. A device range adds 1 and a fixed
        // device adds 8, and the launchWizard attribute below can also add 1.
        subCmd.wizardFlags = cmd.wizardFlags | 0x20 | 4;
        if(deviceRange != null)
        {
            subCmd.deviceRange = deviceRange;
            subCmd.wizardFlags |= 1;
        }
        else
        {
            subCmd.wizardFlags |= 8;
        }
        // Core and connection ids from the spec are looked up only on a real device. An id the
        // device does not know is ignored, leaving the field unset.
        if(cmd.deviceCore != null)
        {
            subCmd.deviceCore = cmd.deviceCore;
        }
        else if((device != null) && device.isReal())
        {
            String deviceCoreId = getStringAttribute(node, "deviceCore"); //$NON-NLS-1$
            if(deviceCoreId != null)
            {
                Cpu deviceCore = ((RealDevice)device).findCoreById(deviceCoreId);
                if(deviceCore != null)
                {
                    subCmd.deviceCore = deviceCore;
                }
            }
        }
        if(cmd.connection != null)
        {
            subCmd.connection = cmd.connection;
        }
        else if((device != null) && device.isReal())
        {
            String connectionId = getStringAttribute(node, "connection"); //$NON-NLS-1$
            if(connectionId != null)
            {
                SetupItem connection = ((RealDevice)device).getTarget().findConnection(connectionId);
                if(connection != null)
                {
                    subCmd.connection = connection;
                }
            }
        }
        // A relative location in the spec is resolved against the spec's folder, not the
        // workspace.
        if(cmd.location != null)
        {
            subCmd.location = cmd.location;
        }
        else
        {
            subCmd.location = CTIProjectCoreUtils.asPath(getStringAttribute(node, "location")); //$NON-NLS-1$
            if((subCmd.location != null) && !subCmd.location.isAbsolute())
            {
                subCmd.location = Path.fromOSString(specFile.getParent()).append(subCmd.location);
            }
        }
        // Each of the following takes the caller's value when it is non-null and otherwise the
        // spec attribute.
        subCmd.outputType = cmd.outputType != null ? cmd.outputType : OutputTypeReference.fromString(getStringAttribute(node, "outputType")); //$NON-NLS-1$
        subCmd.endianness = cmd.endianness != null ? cmd.endianness : Endianness.fromString(getStringAttribute(node, "endianness")); //$NON-NLS-1$
        subCmd.toolChain = cmd.toolChain != null ? cmd.toolChain : ToolChain.fromString(getStringAttribute(node, "toolChain")); //$NON-NLS-1$
        // The toolVersion attribute is tried first and cgtVersion second.
        subCmd.toolVersion = cmd.toolVersion != null ? cmd.toolVersion : Version.parse(getStringAttribute(node, "toolVersion", "cgtVersion")); //$NON-NLS-1$ //$NON-NLS-2$
        subCmd.outputFormat = cmd.outputFormat != null ? cmd.outputFormat : OutputFormat.fromString(getStringAttribute(node, "outputFormat")); //$NON-NLS-1$
        subCmd.configurationNames = cmd.configurationNames != null ? cmd.configurationNames : getSetAttribute(node, "configurations"); //$NON-NLS-1$
        // Reference names from the spec are mapped to the final names of other commands, so a
        // reference to a project that was versioned follows the rename.
        subCmd.referencedProjectNames = cmd.referencedProjectNames != null ? cmd.referencedProjectNames : resolveProjectReferenceNames(
            getExpandedSetAttribute(node, "references", ownerProduct), //$NON-NLS-1$
            subCmd);
        subCmd.sourceLookupPath = cmd.sourceLookupPath != null ? cmd.sourceLookupPath
            : CTIProjectCoreUtils.asPaths(getSetAttribute(node, "sourceLookupPath")); //$NON-NLS-1$
        // Link order is split on semicolons rather than commas, and keeps the written order.
        subCmd.linkOrder = cmd.linkOrder != null ? cmd.linkOrder : asList(getSetAttribute(node, "linkOrder", ";")); //$NON-NLS-1$ //$NON-NLS-2$
        subCmd.artifactName = cmd.artifactName != null ? cmd.artifactName : getStringAttribute(node, "artifactName"); //$NON-NLS-1$
        subCmd.artifactExtension = cmd.artifactExtension != null ? cmd.artifactExtension : getStringAttribute(node, "artifactExtension"); //$NON-NLS-1$
        subCmd.outputPrefix = cmd.outputPrefix != null ? cmd.outputPrefix : getStringAttribute(node, "outputPrefix"); //$NON-NLS-1$
        // The caller can only turn makefile generation off. When the caller's value is true the
        // spec decides, defaulting to true.
        subCmd.autoGenerateMakefiles = !cmd.autoGenerateMakefiles ? cmd.autoGenerateMakefiles : getBooleanAttribute(node, "autoGenerateMakefiles", true); //$NON-NLS-1$
        subCmd.buildLocation = cmd.buildLocation != null ? cmd.buildLocation : CTIProjectCoreUtils.asPath(getStringAttribute(node, "buildLocation")); //$NON-NLS-1$
        subCmd.buildCommand = cmd.buildCommand != null ? cmd.buildCommand : getStringAttribute(node, "buildCommand"); //$NON-NLS-1$
        subCmd.buildCommandFlags = cmd.buildCommandFlags != null ? cmd.buildCommandFlags : getSetAttribute(node, "buildCommandFlags"); //$NON-NLS-1$
        subCmd.buildTarget = cmd.buildTarget != null ? cmd.buildTarget : getStringAttribute(node, "buildTarget"); //$NON-NLS-1$
        subCmd.cleanTarget = cmd.cleanTarget != null ? cmd.cleanTarget : getStringAttribute(node, "cleanTarget"); //$NON-NLS-1$
        subCmd.templateId = cmd.templateId != null ? cmd.templateId : getStringAttribute(node, "template"); //$NON-NLS-1$
        // These two work the other way: a true from the caller wins, otherwise the spec decides,
        // defaulting to false.
        subCmd.ignoreDefaultDeviceSettings = cmd.ignoreDefaultDeviceSettings ? cmd.ignoreDefaultDeviceSettings
            : getBooleanAttribute(node, "ignoreDefaultDeviceSettings", false); //$NON-NLS-1$
        subCmd.ignoreDefaultCCSSettings = cmd.ignoreDefaultCCSSettings ? cmd.ignoreDefaultCCSSettings
            : getBooleanAttribute(node, "ignoreDefaultCCSSettings", false); //$NON-NLS-1$
        subCmd.wizardFlags |= getBooleanAttribute(node, "launchWizard", false) //$NON-NLS-1$
            ? 1 : 0;

        // A template is built from the spec itself only when neither the caller nor the spec names
        // one. This must come after referencedProjectNames is set, because the build option
        // rewriting reads it.
        if(subCmd.templateId == null) // spec project
        {
            ProjectTemplate specTemplate = parseSpecTemplate(node, specFile, bundleRoot, ownerProduct, subCmd);
            subCmd.setTemplate(new ProjectTemplateReference(specTemplate, subCmd.getProjectAttributes(callback)));
        }
    }

    private static ProjectTemplate parseSpecTemplate(Node projectNode, File specFile, IPath bundleRoot, IProduct ownerProduct, CreationCommand subCmd)
    {
        String id = getStringAttribute(projectNode, "id"); //$NON-NLS-1$
        if(id == null)
        {
            // The default id joins the spec file name and the project name, for example
            // demo.projectspec.demo.
            id = specFile.getName() + '.' + subCmd.name;
        }
        String name = getStringAttribute(projectNode, "title"); //$NON-NLS-1$
        if(name == null)
        {
            // Without a title, the name comes from the message pattern filled in with the project
            // name.
            name = NLS.bind(ProjectCoreMessages.projectSpecParser_templateName, subCmd.name);
        }
        ProjectTemplate specTemplate = new ProjectTemplate(id, name);
        specTemplate.setDescription(getStringAttribute(projectNode, "description")); //$NON-NLS-1$
        specTemplate.setOutputType(OutputType.fromString(getStringAttribute(projectNode, "outputType"))); //$NON-NLS-1$
        specTemplate.setConfigurationNames(getSetAttribute(projectNode, "configurations")); //$NON-NLS-1$
        specTemplate.setProducts(getStringAttribute(projectNode, "products"), ownerProduct); //$NON-NLS-1$
        specTemplate.setRequiredVariables(getSetAttribute(projectNode, "requiredVariables", ";")); //$NON-NLS-1$ //$NON-NLS-2$
        specTemplate.setCompilerBuildOptions(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "compilerBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setCompilerBuildOptions_c(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "compilerBuildOptions_c", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setCompilerBuildOptions_cpp(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "compilerBuildOptions_cpp", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setCompilerBuildOptions_asm(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "compilerBuildOptions_asm", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setLinkerBuildOptions(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "linkerBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setArchiverBuildOptions(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "archiverBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd));
        // SysConfig options get extra argument filtering on top of expansion and rewriting.
        specTemplate.setSysConfigBuildOptions(getAttribute_sysConfigBuildOptions(projectNode, ownerProduct, subCmd));
        specTemplate.setOptiShareBuildOptions(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "optiShareBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setOptiShareLinkerBuildOptions(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "optiShareLinkerBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setOptiShareOptimizedOutputPattern(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "optiShareOptimizedOutputPattern", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setOptiShareOptimizedLinkInfoPattern(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "optiShareOptimizedLinkInfoPattern", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setHexBuildOptions(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "hexBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setObjcopyBuildOptions(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "objcopyBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd));
        // Unlike the other tool switches, this one can also be turned on by the products
        // attribute.
        specTemplate.setEnableSysConfigTool(getAttribute_enableSysConfigTool(projectNode));
        specTemplate.setEnableOptiShareTool(getBooleanAttribute(projectNode, "enableOptiShareTool")); //$NON-NLS-1$
        specTemplate.setEnableHexTool(getBooleanAttribute(projectNode, "enableHexTool")); //$NON-NLS-1$
        specTemplate.setEnableObjcopyTool(getBooleanAttribute(projectNode, "enableObjcopyTool")); //$NON-NLS-1$
        specTemplate.setPreBuildStep(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "preBuildStep", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setPostBuildStep(migrateSecondaryProjectReferences(
            getExpandedStringAttribute(projectNode, "postBuildStep", ownerProduct), //$NON-NLS-1$
            subCmd));
        specTemplate.setDeclaredImports(getSetAttribute(projectNode, "declaredImports")); //$NON-NLS-1$
        // Comma-separated key=value pairs; see getMapAttribute for the splitting rules.
        specTemplate.setDefinedExports(getMapAttribute(projectNode, "definedExports")); //$NON-NLS-1$

        URI fileLocation = CTIProjectCoreUtils.asURI(getExpandedStringAttribute(projectNode, "linkerCommandFile", ownerProduct)); //$NON-NLS-1$
        if((fileLocation != null) && "cc26x0f128.cmd".equals(fileLocation.getPath()) && //$NON-NLS-1$
            Path.fromOSString(specFile.getAbsolutePath()).toString().contains("/CC26xx/CCS/Cloud/")) //$NON-NLS-1$
        {
            // specs under the CC26xx cloud folder get an empty linker command file location
            fileLocation = CTIProjectCoreUtils.asURI(""); //$NON-NLS-1$
        }
        // The linker command file is set up to be copied, and the runtime support library below to
        // be linked; both get the spec folder as their base.
        if(fileLocation != null)
        {
            specTemplate.setLinkerCommandFile(new FileData(fileLocation, null, null, Action.COPY, false, false, bundleRoot));
        }

        URI runtimeLibraryLocation = CTIProjectCoreUtils.asURI(getStringAttribute(projectNode, "runtimeSupportLibrary")); //$NON-NLS-1$
        if(runtimeLibraryLocation != null)
        {
            specTemplate.setRuntimeSupportLibrary(new FileData(runtimeLibraryLocation, null, null, Action.LINK, false, false, bundleRoot));
        }

        // Text and comment nodes between elements match no branch and are skipped.
        for(int i = 0; i < projectNode.getChildNodes().getLength(); i++)
        {
            Node childNode = projectNode.getChildNodes().item(i);
            if(childNode.getNodeName().equals("configuration")) //$NON-NLS-1$
            {
                parseConfigurationNode(childNode, specTemplate, bundleRoot, ownerProduct, subCmd);
            }
            else if(childNode.getNodeName().equals("file")) //$NON-NLS-1$
            {
                parseFileNode(childNode, specTemplate, bundleRoot, ownerProduct, subCmd);
            }
            else if(childNode.getNodeName().equals("pathVariable")) //$NON-NLS-1$
            {
                parsePathVariableNode(childNode, specTemplate, bundleRoot, ownerProduct);
            }
            else if(childNode.getNodeName().equals("buildVariable")) //$NON-NLS-1$
            {
                parseBuildVariableNode(childNode, specTemplate, bundleRoot, ownerProduct);
            }
            else if(childNode.getNodeName().equals("envVariable")) //$NON-NLS-1$
            {
                parseEnvVariableNode(childNode, specTemplate, bundleRoot, ownerProduct);
            }
            else if(childNode.getNodeName().equals("customPostBuildTool")) //$NON-NLS-1$
            {
                parseCustomPostBuildToolNode(childNode, specTemplate, bundleRoot, ownerProduct);
            }
            else if(childNode.getNodeName().equals("property")) //$NON-NLS-1$
            {
                parsePropertyNode(childNode, specTemplate, ownerProduct);
            }
        }
        return specTemplate;
    }

    /**
     * Per-configuration overrides mirror the project-level options, with the same expansion and
     * reference rewriting. The configuration name is taken as written.
     */
    private static void parseConfigurationNode(Node configurationNode, ProjectTemplate specTemplate, IPath bundleRoot, IProduct ownerProduct, CreationCommand subCmd)
    {
        String configurationName = getStringAttribute(configurationNode, "name"); //$NON-NLS-1$
        ConfigurationData cd = new ConfigurationData(configurationName);
        cd.compilerBuildOptions = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "compilerBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.compilerBuildOptions_c = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "compilerBuildOptions_c", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.compilerBuildOptions_cpp = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "compilerBuildOptions_cpp", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.compilerBuildOptions_asm = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "compilerBuildOptions_asm", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.linkerBuildOptions = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "linkerBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.archiverBuildOptions = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "archiverBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.sysConfigBuildOptions = getAttribute_sysConfigBuildOptions(configurationNode, ownerProduct, subCmd);
        cd.optiShareBuildOptions = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "optiShareBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.optiShareLinkerBuildOptions = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "optiShareLinkerBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.optiShareOptimizedOutputPattern = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "optiShareOptimizedOutputPattern", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.optiShareOptimizedLinkInfoPattern = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "optiShareOptimizedLinkInfoPattern", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.hexBuildOptions = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "hexBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.objcopyBuildOptions = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "objcopyBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.enableSysConfigTool = getAttribute_enableSysConfigTool(configurationNode);
        cd.enableOptiShareTool = getBooleanAttribute(configurationNode, "enableOptiShareTool"); //$NON-NLS-1$
        cd.enableHexTool = getBooleanAttribute(configurationNode, "enableHexTool"); //$NON-NLS-1$
        cd.enableObjcopyTool = getBooleanAttribute(configurationNode, "enableObjcopyTool"); //$NON-NLS-1$
        cd.preBuildStep = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "preBuildStep", ownerProduct), //$NON-NLS-1$
            subCmd);
        cd.postBuildStep = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(configurationNode, "postBuildStep", ownerProduct), //$NON-NLS-1$
            subCmd);
        specTemplate.addConfiguration(cd);
    }

    /**
     * Settings for a single file. The path and compilerBuildOptions are expanded, while
     * targetDirectory and targetName are not. Boolean flags default to false when absent.
     */
    private static void parseFileNode(Node fileNode, ProjectTemplate specTemplate, IPath bundleRoot, IProduct ownerProduct, CreationCommand subCmd)
    {
        URI fileLocation = CTIProjectCoreUtils.asURI(getExpandedStringAttribute(fileNode, "path", ownerProduct)); //$NON-NLS-1$
        IPath targetDirectory = CTIProjectCoreUtils.asPath(getStringAttribute(fileNode, "targetDirectory")); //$NON-NLS-1$
        String targetName = getStringAttribute(fileNode, "targetName"); //$NON-NLS-1$
        Action action = Action.fromString(getStringAttribute(fileNode, "action")); //$NON-NLS-1$
        boolean excludeFromBuild = getBooleanAttribute(fileNode, "excludeFromBuild"); //$NON-NLS-1$
        boolean openOnCreation = getBooleanAttribute(fileNode, "openOnCreation"); //$NON-NLS-1$
        Set<String> applicableConfigurations = getSetAttribute(fileNode, "applicableConfigurations"); //$NON-NLS-1$
        boolean createVirtualFolders = getBooleanAttribute(fileNode, "createVirtualFolders"); //$NON-NLS-1$
        boolean overwriteExisting = getBooleanAttribute(fileNode, "overwriteExisting"); //$NON-NLS-1$

        FileData fd = new FileData(fileLocation, targetDirectory, targetName, action, excludeFromBuild, openOnCreation, bundleRoot,
            applicableConfigurations);
        fd.createVirtualFolders = createVirtualFolders;
        fd.overwriteExisting = overwriteExisting;
        fd.compilerBuildOptions = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(fileNode, "compilerBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd);
        fd.sysConfigBuildOptions = getAttribute_sysConfigBuildOptions(fileNode, ownerProduct, subCmd);

        // Nested property elements become properties of this file, not of the template.
        for(int i = 0; i < fileNode.getChildNodes().getLength(); i++)
        {
            Node childNode = fileNode.getChildNodes().item(i);
            if(childNode.getNodeName().equals("property")) //$NON-NLS-1$
            {
                String propertyName = getStringAttribute(childNode, "name"); //$NON-NLS-1$
                String propertyValue = getStringAttribute(childNode, "value"); //$NON-NLS-1$
                fd.setProperty(propertyName, propertyValue);
            }
        }
        specTemplate.addFile(fd);
    }

    private static void parsePathVariableNode(Node varNode, ProjectTemplate specTemplate, IPath bundleRoot, IProduct ownerProduct)
    {
        String variableName = getStringAttribute(varNode, "name"); //$NON-NLS-1$
        String variablePath = getExpandedStringAttribute(varNode, "path", ownerProduct); //$NON-NLS-1$
        String variableScope = getStringAttribute(varNode, "scope"); //$NON-NLS-1$
        if(variablePath != null && variablePath.startsWith("@home")) //$NON-NLS-1$
        {
            IPath homeDirectoryPath = null;
            if(Platform.OS_WIN32.equals(Platform.getOS()))
            {

                String systemDriveEnvVar = System.getenv("SystemDrive"); //$NON-NLS-1$
                if(systemDriveEnvVar != null)
                {
                    // The trailing separator turns a bare drive such as C: into C:\, which Path
                    // treats as absolute, so the check below accepts it.
                    if(!systemDriveEnvVar.endsWith(System.getProperty("file.separator"))) //$NON-NLS-1$
                    {
                        systemDriveEnvVar = systemDriveEnvVar.concat(System.getProperty("file.separator")); //$NON-NLS-1$
                    }

                    IPath systemDriveDirPath = Path.fromOSString(systemDriveEnvVar);
                    if(!systemDriveDirPath.isEmpty() && systemDriveDirPath.isAbsolute())
                    {
                        homeDirectoryPath = systemDriveDirPath;
                    }
                }

            }
            else if(Platform.OS_LINUX.equals(Platform.getOS()))
            {
                String homeEnvVar = System.getenv("HOME"); //$NON-NLS-1$
                if(homeEnvVar != null)
                {
                    if(!homeEnvVar.endsWith(System.getProperty("file.separator"))) //$NON-NLS-1$
                    {
                        homeEnvVar = homeEnvVar.concat(System.getProperty("file.separator")); //$NON-NLS-1$
                    }

                    IPath homeDirPath = Path.fromOSString(homeEnvVar);
                    if(!homeDirPath.isEmpty() && homeDirPath.isAbsolute())
                    {
                        homeDirectoryPath = homeDirPath;
                    }
                }
            }
            if(homeDirectoryPath != null)
            {
                // Example: @home/ti/sdk with HOME set to /home/u gives /home/u/ti/sdk.
                variablePath = homeDirectoryPath.append(Path.fromOSString(variablePath).removeFirstSegments(1)).toString();
            }
        }
        specTemplate.definePathVariable(new PathVariableData(variableName, variablePath, variableScope, bundleRoot));
    }

    /**
     * The value is expanded; name, type and scope are taken as written.
     */
    private static void parseBuildVariableNode(Node varNode, ProjectTemplate specTemplate, IPath bundleRoot, IProduct ownerProduct)
    {
        String variableName = getStringAttribute(varNode, "name"); //$NON-NLS-1$
        String variableValue = getExpandedStringAttribute(varNode, "value", ownerProduct); //$NON-NLS-1$
        String variableType = getStringAttribute(varNode, "type"); //$NON-NLS-1$
        String variableScope = getStringAttribute(varNode, "scope"); //$NON-NLS-1$
        specTemplate.defineBuildVariable(new BuildVariableData(variableName, variableValue, variableType, variableScope, bundleRoot));
    }

    private static void parseEnvVariableNode(Node varNode, ProjectTemplate specTemplate, IPath bundleRoot, IProduct ownerProduct)
    {
        String variableName = getStringAttribute(varNode, "name"); //$NON-NLS-1$
        String variableValue = getExpandedStringAttribute(varNode, "value", ownerProduct); //$NON-NLS-1$
        String variableScope = getStringAttribute(varNode, "scope"); //$NON-NLS-1$
        specTemplate.defineEnvVariable(new EnvVariableData(variableName, variableValue, variableScope));
    }

    /**
     * Only the flags are expanded; the file and configuration lists are comma-separated.
     */
    private static void parseCustomPostBuildToolNode(Node toolNode, ProjectTemplate specTemplate, IPath bundleRoot, IProduct ownerProduct)
    {
        String toolName = getStringAttribute(toolNode, "name"); //$NON-NLS-1$
        String toolCommand = getStringAttribute(toolNode, "command"); //$NON-NLS-1$
        String toolFlags = getExpandedStringAttribute(toolNode, "flags", ownerProduct); //$NON-NLS-1$
        Set<String> inputFiles = getSetAttribute(toolNode, "inputFiles"); //$NON-NLS-1$
        Set<String> outputFiles = getSetAttribute(toolNode, "outputFiles"); //$NON-NLS-1$
        Set<String> applicableConfigurations = getSetAttribute(toolNode, "applicableConfigurations"); //$NON-NLS-1$
        specTemplate.addCustomPostBuildTool(new CustomToolData(toolName, toolCommand, toolFlags, inputFiles, outputFiles,
            applicableConfigurations));
    }

    /**
     * The owner product is passed so the template can interpret the property value in that
     * context.
     */
    private static void parsePropertyNode(Node propertyNode, ProjectTemplate specTemplate, IProduct ownerProduct)
    {
        String propertyName = getStringAttribute(propertyNode, "name"); //$NON-NLS-1$
        String propertyValue = getStringAttribute(propertyNode, "value"); //$NON-NLS-1$
        specTemplate.setProperty(propertyName, propertyValue, ownerProduct);
    }

    /**
     * Each applicability element becomes one entry. Its when and except children each contribute a
     * set of device tests, and ProjectSpecApplicability decides how they combine.
     */
    private static void parseApplicabilityNode(Node applicabilityNode, Set<ProjectSpecApplicability> applicabilitySet)
    {
        ProjectSpecApplicability applicability = new ProjectSpecApplicability();
        NodeList testNodes = applicabilityNode.getChildNodes();
        for(int i = 0; i < testNodes.getLength(); i++)
        {
            Node testNode = testNodes.item(i);
            if("when".equals(testNode.getNodeName())) //$NON-NLS-1$
            {
                applicability.addWhen(parseApplicabilityTestNode(testNode));
            }
            else if("except".equals(testNode.getNodeName())) //$NON-NLS-1$
            {
                applicability.addExcept(parseApplicabilityTestNode(testNode));
            }
        }
        applicabilitySet.add(applicability);
    }

    /**
     * Each context child gives one test built from family, variant and id; an absent attribute is
     * passed on as null.
     */
    private static Set<DeviceAttributes> parseApplicabilityTestNode(Node testNode)
    {
        Set<DeviceAttributes> test = new HashSet<DeviceAttributes>();
        NodeList contextNodes = testNode.getChildNodes();
        for(int i = 0; i < contextNodes.getLength(); i++)
        {
            Node contextNode = contextNodes.item(i);
            if("context".equals(contextNode.getNodeName())) //$NON-NLS-1$
            {
                DeviceFamily deviceFamily = DeviceFamily.fromString(getStringAttribute(contextNode, "deviceFamily")); //$NON-NLS-1$
                DeviceVariant deviceVariant = DeviceVariant.fromString(getStringAttribute(contextNode, "deviceVariant")); //$NON-NLS-1$
                String deviceId = getStringAttribute(contextNode, "deviceId"); //$NON-NLS-1$
                test.add(new DeviceAttributes(deviceFamily, deviceVariant, deviceId));
            }
        }
        return test;
    }

    /**
     * Resolves an import path to a file. When the first segment has the form ${...}, the inner
     * text picks a product. With a colon it names a type id and version; without one it is matched
     * against the owner's type, then the owner's dependencies, then every discovered type. The
     * rest of the path is appended to that product's location. Returns null when nothing matches
     * or a product reference reports an error.
     */
    private static File resolveImport(IPath subSpecPath, IPath bundleRoot, IProduct ownerProduct, IServiceCallback callback)
    {
        IPath firstSegmentPath = subSpecPath.uptoSegment(1);
        String firstSegment = firstSegmentPath.toString();
        // For ${X_ROOT}/a/b.projectspec, the first segment is ${X_ROOT} and remainingPath is
        // a/b.projectspec.
        IPath remainingPath = subSpecPath.makeRelativeTo(firstSegmentPath);
        File subSpecFile = null;
        if((firstSegment != null) && firstSegment.matches("\\$\\{.*\\}")) //$NON-NLS-1$
        {
            // Strips the leading ${ and the trailing }, so ${X_ROOT} gives X_ROOT.
            String rootMacroName = firstSegment.substring(2, firstSegment.length() - 1);
            int colonIndex = rootMacroName.indexOf(':');
            if(colonIndex != -1)
            {
                String referencedProductTypeId = rootMacroName.substring(0, colonIndex);
                // Text after the colon is parsed as the version. A reference error stops the
                // import; a warning is passed on and resolution continues.
                Version referencedProductVersion = Version.parse(rootMacroName.substring(colonIndex + 1));
                ProductReference productReference = new ProductReference(referencedProductTypeId, referencedProductVersion);
                String error = productReference.getError();
                if(error != null)
                {
                    callback.handleError(error, 0);
                    return null;
                }
                String warning = productReference.getWarning();
                if(warning != null)
                {
                    callback.handleWarning(warning, 0);
                }
                subSpecFile = productReference.getProduct().getLocation().append(remainingPath).toFile();
            }
            else
            {
                boolean productTypeResolved = false;
                // Without an owner product, only the global search below applies.
                if(ownerProduct != null)
                {
                    IProductType productType = ownerProduct.getType();
                    // A type matches by its root macro name, a deprecated macro name, its id or a
                    // legacy id; the same four checks are repeated for dependencies and discovered
                    // types.
                    if(productType.getRootMacroName().equals(rootMacroName) || //
                        productType.getDeprecatedRootMacroNames().contains(rootMacroName) || //
                        productType.getId().equals(rootMacroName) || //
                        productType.getLegacyIds().contains(rootMacroName))
                    {
                        productTypeResolved = true;
                        subSpecFile = ownerProduct.getLocation().append(remainingPath).toFile();
                    }
                    // Dependencies are searched only when the owner's own type did not match.
                    if((subSpecFile == null) && !productTypeResolved)
                    {
                        for(ProductReference productReference : ownerProduct.getDependencies())
                        {
                            IProductType referencedProductType = productReference.getType();
                            if((referencedProductType != null) && (referencedProductType.getRootMacroName().equals(rootMacroName) || //
                                referencedProductType.getDeprecatedRootMacroNames().contains(rootMacroName) || //
                                referencedProductType.getId().equals(rootMacroName) || //
                                referencedProductType.getLegacyIds().contains(rootMacroName)))
                            {
                                productTypeResolved = true;
                                String error = productReference.getError();
                                if(error != null)
                                {
                                    callback.handleError(error, 0);
                                    return null;
                                }
                                String warning = productReference.getWarning();
                                if(warning != null)
                                {
                                    callback.handleWarning(warning, 0);
                                }
                                subSpecFile = productReference.getProduct().getLocation().append(remainingPath).toFile();
                                break;
                            }
                        }
                    }
                }
                // Last resort. The break happens only once a product is found, so a matching type
                // with no installed product lets later types still be tried.
                if((subSpecFile == null) && !productTypeResolved)
                {
                    for(IProductType productType : ProductDiscoveryManager.INSTANCE.getProductTypes())
                    {
                        if(productType.getRootMacroName().equals(rootMacroName) || //
                            productType.getDeprecatedRootMacroNames().contains(rootMacroName) || //
                            productType.getId().equals(rootMacroName) || //
                            productType.getLegacyIds().contains(rootMacroName))
                        {
                            productTypeResolved = true;
                            // The version used is the one the discovery manager reports as highest
                            // preferred for the type.
                            Version highestAvailableVersion = ProductDiscoveryManager.INSTANCE.getHighestPreferredVersion(productType);
                            IProduct product = ProductDiscoveryManager.INSTANCE.getProduct(productType, highestAvailableVersion);
                            if(product != null)
                            {
                                subSpecFile = product.getLocation().append(remainingPath).toFile();
                                break;
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Plain paths are tried beside the spec first, and under the owner product's location
            // only when no file exists there.
            subSpecFile = bundleRoot.append(subSpecPath).toFile();
            if(!subSpecFile.isFile() && (ownerProduct != null))
            {
                subSpecFile = ownerProduct.getLocation().append(subSpecPath).toFile();
            }
        }
        return subSpecFile;
    }

    private static boolean shouldVersionSecondaryProject(String originalProjectName, IProduct ownerProduct)
    {
        // A name that already carries the token is versioned by expansion alone.
        if(originalProjectName.contains(TOK__V))
        {
            return false;
        }

        if(ownerProduct == null)
        {
            return false;
        }

        // the secondary project might already exist with the original name
        IProject existingProject = ResourcesPlugin.getWorkspace().getRoot().getProject(originalProjectName);
        if(!existingProject.exists())
        {
            return false;
        }

        // want to check if the user is trying to bring in a different version of the same product
        IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(existingProject);
        if(configuration != null)
        {
            ProductReference productReference = CTIProjectCoreUtils.getProduct(ownerProduct.getType().getId(), configuration);
            if(productReference != null)
            {
                if(productReference.version.equals(ownerProduct.getVersion()))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null when the spec has no references, and the spec's set unchanged when there is no
     * overriding command. Otherwise a reference equal to another command's original name is
     * replaced by that command's final name. If several commands match, the last one in
     * cmd.subCommands wins. For example, app referencing mylib while mylib's command is named
     * mylib_3_0_1 gives mylib_3_0_1.
     */
    private static Set<String> resolveProjectReferenceNames(Set<String> references, CreationCommand subCmd)
    {
        if(references == null)
        {
            return null;
        }

        CCSProjectCreationCommand cmd = subCmd.overridingCommand;
        if(cmd == null)
        {
            return references;
        }

        Set<String> resolvedReferences = new LinkedHashSet<String>();
        for(String reference : references)
        {
            String resolvedReference = reference;
            for(CCSProjectCreationCommand aSubCmd : cmd.subCommands)
            {
                // A project never resolves a reference against its own command.
                if(aSubCmd == subCmd)
                {
                    continue;
                }
                if(aSubCmd instanceof CreationCommand)
                {
                    if(((CreationCommand)aSubCmd).originalName.equals(reference))
                    {
                        resolvedReference = aSubCmd.name;
                    }
                }
            }
            resolvedReferences.add(resolvedReference);
        }
        return resolvedReferences;
    }

    /**
     * Rewrites hard-coded names of referenced projects in a command string into reference macros,
     * keyed by each reference's one-based position in subCmd.referencedProjectNames. Only other
     * CreationCommands whose final name appears in that list are considered. The string is
     * returned unchanged when it is null, when there is no overriding command, or when there are
     * no references.
     */
    private static String migrateSecondaryProjectReferences(String command, CreationCommand subCmd)
    {
        if(command == null)
        {
            return command;
        }

        CCSProjectCreationCommand cmd = subCmd.overridingCommand;
        if(cmd == null)
        {
            return command;
        }

        if(subCmd.referencedProjectNames == null)
        {
            return command;
        }

        // Keys are the original names of other commands and values their ordinals; a command whose
        // final name is not referenced is left out.
        Map<String, Integer> originalRefNamesToOrdinals = new HashMap<String, Integer>();
        for(CCSProjectCreationCommand aSubCmd : cmd.subCommands)
        {
            if(aSubCmd == subCmd)
            {
                continue;
            }
            if(aSubCmd instanceof CreationCommand)
            {
                String originalRefName = ((CreationCommand)aSubCmd).originalName;
                // One-based, so the first referenced project gets ordinal 1.
                int refOrdinal = 0;
                for(String refName : subCmd.referencedProjectNames)
                {
                    refOrdinal++;
                    if(refName.equals(aSubCmd.name))
                    {
                        originalRefNamesToOrdinals.put(originalRefName, refOrdinal);
                        break;
                    }
                }
            }
        }

        if(originalRefNamesToOrdinals.isEmpty())
        {
            return command;
        }

        for(Entry<String, Integer> e : originalRefNamesToOrdinals.entrySet())
        {
            String originalRefName = e.getKey();
            Integer refOrdinal = e.getValue();
            // First, a workspace path to the project that is followed by whitespace, a slash or a
            // quote becomes the location macro for its ordinal. Then the bare name followed by a
            // dot becomes the name macro. With mylib as ordinal 1,
            // ${WORKSPACE_LOC}/mylib/Debug/mylib.lib gets both replacements. Quoting keeps names
            // and macro text from being read as regex syntax.
            command = command.replaceAll(Pattern.quote("${WORKSPACE_LOC}/" + originalRefName) + "(?=[\\s/\"])", //$NON-NLS-1$ //$NON-NLS-2$
                Matcher.quoteReplacement(
                    CTIProjectCoreUtils.createMacroRef(CCSConfigurationBuildMacroSupplier.MACRO__REF_PROJECT_LOC(refOrdinal.intValue()))));
            command = command.replaceAll(Pattern.quote(originalRefName) + "(?=\\.)", //$NON-NLS-1$
                Matcher.quoteReplacement(CTIProjectCoreUtils.createMacroRef(CCSConfigurationBuildMacroSupplier
                    .MACRO__REF_PROJECT_NAME(refOrdinal.intValue()))));
        }
        return command;
    }

    /**
     * An explicit enableSysConfigTool attribute wins. Otherwise the tool is enabled when the
     * semicolon-separated products list has an entry whose type id, before the first colon, is
     * sysconfig. For example, sysconfig:1.0;other:2 gives true.
     */
    private static boolean getAttribute_enableSysConfigTool(Node node)
    {
        String attr = getStringAttribute(node, "enableSysConfigTool"); //$NON-NLS-1$
        if(attr != null)
        {
            return Boolean.parseBoolean(attr);
        }

        attr = getStringAttribute(node, "products"); //$NON-NLS-1$
        if(attr != null)
        {
            for(String entry : attr.split(";")) //$NON-NLS-1$
            {
                String productTypeId = entry.split(":", 2)[0]; //$NON-NLS-1$
                if("sysconfig".equals(productTypeId)) //$NON-NLS-1$
                {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Returns null when the attribute is absent. Otherwise it returns the kept arguments joined by
     * single spaces, which is an empty string if every argument was dropped.
     */
    private static String getAttribute_sysConfigBuildOptions(Node node, IProduct ownerProduct, CreationCommand subCmd)
    {
        String attr = migrateSecondaryProjectReferences(
            getExpandedStringAttribute(node, "sysConfigBuildOptions", ownerProduct), //$NON-NLS-1$
            subCmd);
        if(attr == null)
        {
            return attr;
        }

        StringBuilder sb = new StringBuilder();
        // The patterns below expect an option and its value together in one element from
        // preParseLine.
        for(String arg : ToolArgumentParser.preParseLine(attr))
        {
            // A product argument naming the owner's SysConfig manifest is dropped. A leading
            // segment equal to the owner's root macro is first replaced by the owner's location,
            // so the macro form and the plain path compare equal. Any other product argument is
            // kept.
            if(arg.matches("(-s|--product)\\s+.+")) //$NON-NLS-1$
            {
                IPath productJsonPath = XTIPath.fromOSString(CTIProjectCoreUtils.unquote(arg.split("\\s+", 2)[1])); //$NON-NLS-1$
                if(ownerProduct != null && ownerProduct.getSysConfigManifest() != null)
                {
                    if(productJsonPath.segment(0).equals(CTIProjectCoreUtils.createMacroRef(ownerProduct.getType().getRootMacroName())))
                    {
                        productJsonPath = ownerProduct.getLocation().append(productJsonPath.removeFirstSegments(1));
                    }
                    if(productJsonPath.equals(ownerProduct.getSysConfigManifest()))
                    {
                        continue;
                    }
                }
            }
            else if(arg.matches("(-c|--compiler)\\s+.+")) //$NON-NLS-1$
            {
                // compiler arguments are dropped
                continue;
            }

            sb.append(arg + ' ');
        }
        return sb.toString().trim();
    }

    private static String getExpandedStringAttribute(Node node, String name, IProduct ownerProduct)
    {
        return expandTokens(getStringAttribute(node, name), ownerProduct);
    }

    /**
     * Tries each alias in order and returns the first one present. An attribute that is present
     * with an empty value is returned as an empty string, not skipped.
     */
    private static String getStringAttribute(Node node, String... aliases)
    {
        for(String alias : aliases)
        {
            Node attr = node.getAttributes().getNamedItem(alias);
            if(attr != null)
            {
                return attr.getNodeValue();
            }
        }
        return null;
    }

    private static boolean getBooleanAttribute(Node node, String name)
    {
        return getBooleanAttribute(node, name, false);
    }

    /**
     * Any value other than a case-insensitive true, including misspellings, reads as false; only a
     * missing attribute yields the default.
     */
    private static boolean getBooleanAttribute(Node node, String name, boolean defaultValue)
    {
        String attr = getStringAttribute(node, name);
        if(attr == null)
        {
            return defaultValue;
        }
        return Boolean.parseBoolean(attr);
    }

    /**
     * Each entry is expanded on its own after splitting.
     */
    private static Set<String> getExpandedSetAttribute(Node node, String name, IProduct ownerProduct)
    {
        Set<String> set = getSetAttribute(node, name);
        if(set == null)
        {
            return null;
        }
        Set<String> expandedSet = new LinkedHashSet<String>();
        for(String s : set)
        {
            expandedSet.add(expandTokens(s, ownerProduct));
        }
        return expandedSet;
    }

    private static Set<String> getSetAttribute(Node node, String name)
    {
        return getSetAttribute(node, name, ","); //$NON-NLS-1$
    }

    /**
     * The delimiter is a regular expression for String.split; comma and semicolon are literal
     * there. Entries are trimmed, empty ones dropped and duplicates removed in first-seen order,
     * so " a, b,,a " gives [a, b]. An absent attribute gives null; an empty value gives an empty
     * set.
     */
    private static Set<String> getSetAttribute(Node node, String name, String delimiter)
    {
        String attr = getStringAttribute(node, name);
        if(attr == null)
        {
            return null;
        }
        Set<String> set = new LinkedHashSet<String>();
        for(String token : attr.split(delimiter))
        {
            token = token.trim();
            if(token.length() != 0)
            {
                set.add(token);
            }
        }
        return set;
    }

    private static Map<String, String> getMapAttribute(Node node, String name)
    {
        return getMapAttribute(node, name, ",", "="); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Pairs are split at the first pair delimiter only, so k=a=b maps k to a=b, and entries
     * without it are skipped. Each pair is trimmed as a whole, so spaces around = remain in the
     * key and value. A repeated key keeps its first position but takes the last value.
     */
    private static Map<String, String> getMapAttribute(Node node, String name, String setDelimiter, String pairDelimiter)
    {
        String attr = getStringAttribute(node, name);
        if(attr == null)
        {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        for(String pairToken : attr.split(setDelimiter))
        {
            pairToken = pairToken.trim();
            if(pairToken.length() != 0)
            {
                String[] pair = pairToken.split(pairDelimiter, 2);
                if(pair.length == 2)
                {
                    map.put(pair[0], pair[1]);
                }
            }
        }
        return map;
    }

    private static String expandTokens(String s, IProduct ownerProduct)
    {
        if((s == null) || (ownerProduct == null))
        {
            return s;
        }
        s = s.replaceAll(TOK__V, ownerProduct.getVersion().rawVersionString.replace('.', '_'));
        return s;
    }

    /**
     * Keeps the set's order; a null set gives null.
     */
    private static List<String> asList(Set<String> set)
    {
        if(set == null)
        {
            return null;
        }
        return new LinkedList<String>(set);
    }
}
