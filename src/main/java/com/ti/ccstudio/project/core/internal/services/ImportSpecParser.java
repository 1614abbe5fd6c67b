package com.ti.ccstudio.project.core.internal.services;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.project.core.templates.IProjectTemplate.FileData;
import com.ti.common.project.core.templates.IProjectTemplate.FileData.Action;

import java.io.File;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Convenience class for parsing .importspec file(s). This class also encapsulates knowledge about
 * .importspec and .project locations and attributes.
 */
public final class ImportSpecParser
{
    /**
     * Shared by every parser instance. It is created once, under the class lock, in getDocBuilder.
     */
    private static DocumentBuilder docBuilder;

    /**
     * Stores knowledge derived about a named .importspec file.
     */
    public static class ImportSpecDescriptor
    {
        /**
         * The file which represents this .importspec module
         */
        public final File specFile;

        /**
         * Locations of the projects and their associated actions as recovered from using "references"
         */
        public final Map<IPath, Action> projectLocations;

        /**
         * The .project names deduced by the "references"
         */
        public final Set<String> referencedProjectNames;

        /**
         * The collection which collects the files/folders + meta-data that a copy project wizard
         * would undertake as conveyed by .importspec contents.
         */
        public final List<FileData> filesToCopy;

        /**
         * The collections keep insertion order, so their contents follow document order. A
         * repeated project path keeps its first position but takes the last action put for it.
         */
        private ImportSpecDescriptor(File specFile)
        {
            this.specFile = specFile;
            projectLocations = new LinkedHashMap<IPath, Action>();
            referencedProjectNames = new LinkedHashSet<String>();
            filesToCopy = new LinkedList<FileData>();
        }

        /**
         * @return true if the .importspec data is expressed within/under a project (i.e. local),
         *         false otherwise
         * @see #isWorkspaceImportSpec()
         */
        public boolean isProjectImportSpec()
        {
            // With no spec file, the descriptor is treated as a workspace spec.
            if (specFile == null)
            {
                return false;
            }

            // A spec is project-local exactly when a .project file sits in the same directory.
            File projectFile = new File(specFile.getParentFile(), ".project"); //$NON-NLS-1$
            if (projectFile.isFile())
            {
                return true;
            }

            return false;
        }

        /**
         * @return true if the .importspec data is not expressed within/under a project (i.e. is not
         *         local to the project being considered), false otherwise
         * @see #isProjectImportSpec()
         */
        public boolean isWorkspaceImportSpec()
        {
            return !isProjectImportSpec();
        }
    }

    /**
     * @param dir The directory to check for importspec files
     * @return The File object representing the .importspec file, or null if not found
     */
    public static File findProjectImportSpecFile(File dir)
    {
        // The current name wins when both files exist. The legacy name is tried only if the
        // current file is absent.
        File specFile = new File(dir, IMPORTSPEC_FILE_NAME);
        if (!specFile.isFile())
        {
            // try legacy file name
            specFile = new File(dir, LEGACY_IMPORTSPEC_FILE_NAME);
        }

        if (!specFile.isFile())
        {
            return null;
        }

        // don't interpret an .importspec as a workspace .importspec
        if (!new File(specFile.getParentFile(), ".project").isFile()) //$NON-NLS-1$
        {
            return null;
        }

        return specFile;
    }

    /**
     * @param location The directory to check for importspec files
     * @return The File object representing the .importspec file, or null if not found
     */
    public static File findProjectImportSpecFile(IPath location)
    {
        // Same rules as the File overload, applied to an IPath location.
        File specFile = location.append(IMPORTSPEC_FILE_NAME).toFile();
        if (!specFile.isFile())
        {
            // try legacy file name
            specFile = location.append(LEGACY_IMPORTSPEC_FILE_NAME).toFile();
        }

        if (!specFile.isFile())
        {
            return null;
        }

        // don't interpret an .importspec as a workspace .importspec
        if (!new File(specFile.getParentFile(), ".project").isFile()) //$NON-NLS-1$
        {
            return null;
        }

        return specFile;
    }

    /**
     * @param project The project to check for importspec files
     * @return The IFile object representing the .importspec file, or null if not found
     */
    public static IFile findProjectImportSpecFile(IProject project)
    {
        // Unlike the other overloads, there is no .project check, because the project is already
        // the container.
        IFile specFile = project.getFile(IMPORTSPEC_FILE_NAME);
        if (!specFile.exists())
        {
            // try legacy file name
            specFile = project.getFile(LEGACY_IMPORTSPEC_FILE_NAME);
        }

        if (!specFile.exists())
        {
            return null;
        }

        return specFile;
    }

    /**
     * Constructor
     *
     * @param specFile The spec file object (see {@link #parse()}.
     */
    public ImportSpecParser(File specFile)
    {
        this.specFile = specFile;
    }

    /**
     * @return An ImportSpecDescriptor that represents all or partial interpretations of this
     *         .importspec file. Note that parsing errors of files that are observed in the
     *         importspec file are ignored and not fatal to the importspec file.
     */
    public ImportSpecDescriptor parse()
    {
        // The descriptor is created before parsing, so an exception midway returns whatever was
        // collected so far. Errors are logged rather than thrown, and null is returned only when
        // the document has no root element.
        ImportSpecDescriptor descriptor = new ImportSpecDescriptor(specFile);
        try
        {
            // The document is parsed once per parser and cached. Repeated parse() calls reuse it
            // but fill a new descriptor.
            Element root = getDocument().getDocumentElement();
            if (root == null) // no root element
            {
                return null;
            }

            // Relative project paths resolve against the directory holding the spec file.
            IPath searchRoot = Path.fromOSString(specFile.getParentFile().getAbsolutePath());

            Node node;
            Node childNode;
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                node = nodes.item(i);
                // "import" and "references" are handled identically. Top-level elements other than
                // these and "source" are ignored.
                if ("import".equals(node.getNodeName()) || "references".equals(node.getNodeName())) //$NON-NLS-1$//$NON-NLS-2$
                {
                    NodeList childNodes = node.getChildNodes();
                    for (int j = 0; j < childNodes.getLength(); j++)
                    {
                        childNode = childNodes.item(j);
                        if ("project".equals(childNode.getNodeName())) //$NON-NLS-1$

                        {
                            IPath projectLocation = getPathAttribute(childNode, "path"); //$NON-NLS-1$
                            // A project element with no path attribute yields an empty path and is
                            // skipped.
                            if (!projectLocation.isEmpty())
                            {
                                // xml location may be relative to the file
                                if (!projectLocation.isAbsolute())
                                {
                                    projectLocation = searchRoot.append(projectLocation);
                                }

                                // A project-local spec always copies. A workspace spec links
                                // unless copyIntoWorkspace="true". Because isWorkspaceImportSpec
                                // is the negation, the else branch always runs when the first test
                                // fails.
                                Action action = Action.LINK;
                                if (descriptor.isProjectImportSpec())
                                {
                                    action = Action.COPY;
                                }
                                else if (descriptor.isWorkspaceImportSpec())
                                {
                                    boolean copyIntoWorkspace =
                                        getBooleanAttribute(childNode, "copyIntoWorkspace"); //$NON-NLS-1$

                                    // if specified, copy it into the workspace
                                    if (copyIntoWorkspace)
                                    {
                                        action = Action.COPY;
                                    }
                                }

                                // The location is recorded before .project is checked, so it is
                                // kept even when no description file exists.
                                descriptor.projectLocations.put(projectLocation, action);

                                // also extract the project name
                                File projectDescriptionFile = new File(projectLocation.toFile(), ".project");
                                if (projectDescriptionFile.isFile())
                                {
                                    // loadProjectDescription can throw CoreException. That ends
                                    // the whole parse through the outer catch, so later entries
                                    // are not read.
                                    IProjectDescription projectDescription =
                                            ResourcesPlugin.getWorkspace().loadProjectDescription(
                                                    Path.fromOSString(projectDescriptionFile.getAbsolutePath()));
                                    String projectName = projectDescription.getName();
                                    descriptor.referencedProjectNames.add(projectName);
                                }
                            }
                        }
                    }
                }
                else if ("source".equals(node.getNodeName())) //$NON-NLS-1$
                {
                    // path must be relative
                    IPath rootPath = getPathAttribute(node, "root"); //$NON-NLS-1$
                    // For example, root="../src" passes, while "src" or a missing root throws.
                    // That aborts all remaining top-level elements, and the error is logged.
                    if (rootPath.isEmpty() || !"..".equals(rootPath.segment(0)))
                    {
                        throw new Exception(".importspec: expecting a <source>/root which begins with '..'");
                    }

                    // Resolved against the spec file's directory, e.g. a spec in /w/p with root
                    // "../src" gives /w/p/../src.
                    File sourceRoot = new File(specFile.getParentFile(), rootPath.toOSString());

                    // Targets start at "." and grow by one directory name per level of recursion.
                    parseImportSpecDirectory(sourceRoot, new Path("."), node, descriptor);
                }
            }
        }
        catch (Exception x)
        {
            ProjectCorePlugin.log(x);
        }

        return descriptor;
    }

    /**
     * If specNode is null or has no file/directory children, everything under dir is collected
     * recursively. Explicit names are always added, and regexes only filter the listing of dir.
     */
    private void parseImportSpecDirectory(File dir, IPath targetDirectory, Node specNode,
        ImportSpecDescriptor spec)
        throws Exception
    {
        // dir should be valid and relative to the .importspec file
        if (dir == null || !dir.isDirectory())
        {
            // Thrown from any recursion depth, this aborts the whole parse, including sibling
            // elements.
            throw new Exception(MessageFormat.format(".importspec: invalid directory ''{0}''",
                dir == null ? null : dir.getAbsolutePath()));
        }

        List<String> filePatterns = new LinkedList<String>();
        Map<String, Node> directoryPatterns = new LinkedHashMap<String, Node>();
        boolean hasChildren = false;
        if (specNode != null)
        {
            Node childNode;
            NodeList childNodes = specNode.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                childNode = childNodes.item(i);

                if ("file".equals(childNode.getNodeName())) //$NON-NLS-1$
                {
                    hasChildren = true;

                    // check for an explicit name
                    String name = getStringAttribute(childNode, "name"); //$NON-NLS-1$
                    if (name != null)
                    {
                        // An explicit file name is added without checking that the file exists.
                        spec.filesToCopy.add(new FileData(new File(dir, name).toURI(),
                            targetDirectory, null, Action.COPY, null));
                    }

                    // check for a regex (can coexist with explicit name)
                    String regex = getStringAttribute(childNode, "regex"); //$NON-NLS-1$
                    if (regex != null)
                    {
                        filePatterns.add(regex);
                    }
                }
                else if ("directory".equals(childNode.getNodeName())) //$NON-NLS-1$

                {
                    hasChildren = true;

                    // check for an explicit name
                    String name = getStringAttribute(childNode, "name"); //$NON-NLS-1$
                    if (name != null)
                    {
                        // An explicit directory that does not exist throws from the recursive call
                        // and aborts the parse.
                        parseImportSpecDirectory(new File(dir, name), targetDirectory.append(name),
                            childNode, spec);
                    }

                    // check for a regex (can coexist with explicit name)
                    String regex = getStringAttribute(childNode, "regex"); //$NON-NLS-1$
                    if (regex != null)
                    {
                        // Keyed by regex. A later directory element with the same regex replaces
                        // the node but keeps the original position.
                        directoryPatterns.put(regex, childNode);
                    }
                }
            }
        }

        // only explicit names were given, so there is nothing left to match
        if (hasChildren && filePatterns.isEmpty() && directoryPatterns.isEmpty())
        {
            return;
        }

        // ok explore all of the files and directories in this folder looking for matches
        for (File childFile : dir.listFiles())
        {
            String childName = childFile.getName();
            if (childFile.isFile())
            {
                boolean doCopy = false;

                // if no children, then do the copy
                if (!hasChildren)
                {
                    doCopy = true;
                }
                else
                {
                    // check to see if the filePatterns match
                    for (String regex : filePatterns)
                    {
                        // String.matches must match the whole name. For example, ".*\.c" matches
                        // "main.c", but "c" does not.
                        if (childName.matches(regex))
                        {
                            doCopy = true;
                            break;
                        }
                    }
                }

                if (doCopy)
                {
                    spec.filesToCopy.add(new FileData(childFile.toURI(),
                        targetDirectory,
                        null,
                        Action.COPY,
                        null));
                }
            }
            else if (childFile.isDirectory())
            {
                // childNode stays null when everything is copied, so the recursive call collects
                // the whole subtree.
                Node childNode = null;
                boolean doCopy = false;

                // if no children, then do the copy
                if (!hasChildren)
                {
                    doCopy = true;
                }
                else
                {
                    // check to see if the directoryPatterns match
                    for (Map.Entry<String, Node> e : directoryPatterns.entrySet())
                    {
                        String regex = e.getKey();
                        if (childName.matches(regex))
                        {
                            // The first matching regex in insertion order wins, and its element
                            // drives the filtering one level down.
                            childNode = e.getValue();
                            doCopy = true;
                            break;
                        }
                    }
                }

                if (doCopy)
                {
                    parseImportSpecDirectory(childFile, targetDirectory.append(childName), childNode, spec);
                }
            }
        }
    }

    /**
     * Parsed at most once per instance. Synchronized so that concurrent parse() calls do not parse
     * the file twice.
     */
    private synchronized Document getDocument() throws Exception
    {
        if (doc == null)
        {
            synchronized (ImportSpecParser.class)
            {
                doc = getDocBuilder().parse(specFile);
            }
        }
        return doc;
    }

    private static synchronized DocumentBuilder getDocBuilder() throws Exception
    {
        if (docBuilder == null)
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            factory.setExpandEntityReferences(false);
            // Built once and reused for every spec file. An unsupported feature makes setFeature
            // throw, which reaches parse() and is logged.
            docBuilder = factory.newDocumentBuilder();
        }
        return docBuilder;
    }

    private static String getStringAttribute(Node node, String name)
    {
        Node attr = node.getAttributes().getNamedItem(name);
        if (attr == null)
        {
            return null;
        }
        return attr.getNodeValue();
    }

    private static boolean getBooleanAttribute(Node node, String name)
    {
        return getBooleanAttribute(node, name, false);
    }

    private static boolean getBooleanAttribute(Node node, String name, boolean defaultValue)
    {
        String attr = getStringAttribute(node, name);
        if (attr == null)
        {
            return defaultValue;
        }
        // Anything other than "true" (ignoring case) is false, e.g. "yes" gives false.
        return Boolean.parseBoolean(attr);
    }

    private static IPath getPathAttribute(Node node, String name)
    {
        String stringAttr = getStringAttribute(node, name);
        if (stringAttr == null)
        {
            // A missing attribute becomes the empty path, which callers treat as absent.
            return Path.EMPTY;
        }
        return Path.fromOSString(stringAttr);
    }

    private Document doc;

    private final File specFile;

    public static final String IMPORTSPEC_FILE_NAME = ".importspec"; //$NON-NLS-1$
    public static final String IMPORTSPEC_FILE_EXTENSION = "importspec"; //$NON-NLS-1$

    public static final String LEGACY_IMPORTSPEC_FILE_NAME = ".ccsimportspec"; //$NON-NLS-1$
}
