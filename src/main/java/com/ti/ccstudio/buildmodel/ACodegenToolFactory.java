/*
 * Maps a requested tool definition version, per ISA family, to a canonical version by scanning the
 * version-bounded template files in the host bundle, then turns that canonical version into a
 * generated tool definition XML file. canonicalizeToolDefinitionVersion fills two caches keyed by
 * family and version: one from requested to canonical version, and one from canonical version to
 * the template path it chose. generateToolDefinitionFile reads the second cache, so it relies on
 * canonicalizeToolDefinitionVersion having run first for the same family and canonical version.
 * Subclasses supply the host bundle and the factory methods for tool types, definitions and
 * descriptors.
 */
package com.ti.ccstudio.buildmodel;

import com.ti.ccstudio.builddefinitions.generator.internal.TemplateProcessor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * Abstract factory for creating extended definitions and behaviors for
 * {@linkplain CodegenToolType code generation tool types}.
 */
public abstract class ACodegenToolFactory
{
    /**
     * Cache from ISA family and requested version to the canonical version computed for it; used
     * only inside the synchronized canonicalize method.
     */
    private final Map<Key, Version> definitionVersionsToCanonicalizedVersions =
            new HashMap<Key, Version>();
    
    /**
     * Cache from ISA family and canonical version to the bundle-relative template path, written by
     * canonicalizeToolDefinitionVersion and read by generateToolDefinitionFile under this object's
     * lock.
     */
    private final Map<Key, String> canonicalizedDefinitionVersionsToTemplateFilePaths =
            new HashMap<Key, String>();
    
    /**
     * Synchronized so the cache check and both cache writes happen as one step. Returns null when
     * the family has no template directory or the bundle entry cannot be turned into a file URL.
     */
    public synchronized Version canonicalizeToolDefinitionVersion(Version definitionVersion, CodegenToolType type)
    {
        ISAFamily isaFamily = type.getISAFamily();
        
        Key key = new Key(isaFamily, definitionVersion);
        Version v = definitionVersionsToCanonicalizedVersions.get(key);
        if(v != null)
            return v;
        
        try {
            Version bcv = definitionVersion.getBasicCompatible();
            URL url = FileLocator.toFileURL(getHostBundle().getEntry("templates"));
            File f = new File(url.getPath());
            
            IPath buildDefinitionsPath =
                    Path.fromOSString("buildDefinitions/" +
                            isaFamily.getId().toLowerCase(Locale.ENGLISH));
            
            f = new File(f, buildDefinitionsPath.toString());
            if(!f.isDirectory())
                return null;
            
            File[] files = f.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.startsWith(TEMPLATE_FILENAME_PREFIX);
                }
            });
            
            List<File> fileList = new LinkedList<File>(Arrays.asList(files));
            
            // newest version boundary first
            Collections.sort(fileList, new Comparator<File>()
            {

                @Override
                public int compare(File o1, File o2)
                {
                    // Arguments are swapped so that boundaries sort in descending order.
                    return extractVersionBoundary(o2).compareTo(extractVersionBoundary(o1));
                }
                
            });
            
            Version vb = null;
            Version tbp = null;
            String templateFilePath = null;
            
            // Walks boundaries newest first: the first one the request is not older than selects
            // the template, and tbp keeps the next newer boundary seen before it. With boundaries
            // 7.0.0, 5.2.0 and 4.1.0 and a request of 5.3.1, 7.0.0 goes into tbp and 5.2.0 is
            // selected.
            for(File tf : fileList)
            {
                vb = extractVersionBoundary(tf);
                if(!definitionVersion.isOlderThan(vb))
                {
                    templateFilePath =
                            buildDefinitionsPath.append(tf.getName()).toString();
                    
                    break;
                }
                
                tbp = vb;
            }
            
            Version potentialV;
            
            // A selected boundary with the requested major version becomes the canonical version;
            // otherwise the basic-compatible form of the request is used. In the example, 5.2.0 is
            // kept.
            if(vb.major == definitionVersion.major)
                potentialV = vb;
            else
                potentialV = bcv;
            
            // The forward-compatibility limit is the next newer boundary when there is one with
            // the same major version, otherwise bcv.increment(1, 0). In the example, 7.0.0 differs
            // in major version, so the increment applies.
            if(tbp != null && tbp.major == potentialV.major)
                potentialV = potentialV.setSupportsNewerVersionsUpto(tbp);
            else
                potentialV = potentialV.setSupportsNewerVersionsUpto(bcv.increment(1, 0));
            
            v = potentialV;
            
            definitionVersionsToCanonicalizedVersions.put(key, v);
            
            // Stored under the canonical version, not the requested one, so later
            // generateToolDefinitionFile calls that pass the returned version find this template.
            canonicalizedDefinitionVersionsToTemplateFilePaths.put(
                    new Key(isaFamily, v),
                    templateFilePath);
            
            return v;
        }
        catch(IOException x)
        {
            return null;
        }
    }
    
    protected abstract Bundle getHostBundle();
    
    public File generateToolDefinitionFile(ISAFamily isaFamily, Version canonicalizedDefinitionVersion,
                                           File outputDirectory)
    {
        // Name is the family id, an underscore, the canonical version and .xml; an existing file
        // with that name is returned without being regenerated.
        File outputFile =
            new File(outputDirectory, isaFamily.getId() + '_' +
                                      canonicalizedDefinitionVersion.toString() + ".xml");
        
        if(outputFile.isFile())
        {
            return outputFile;
        }
        
        try
        {
            URL url = FileLocator.toFileURL(getHostBundle().getEntry("/"));
            File root = new File(url.getPath());
            
            String canonicalizedDefinitionVersionTemplateFilePath;
            // Only the cache read is locked; template processing runs outside the lock.
            synchronized(this)
            {
                canonicalizedDefinitionVersionTemplateFilePath =
                		canonicalizedDefinitionVersionsToTemplateFilePaths.get(
                                new Key(isaFamily, canonicalizedDefinitionVersion));
            }
                
            TemplateProcessor tp =
                    new TemplateProcessor(root, isaFamily.getDescriptor(),
                            canonicalizedDefinitionVersion.toString());
            
           tp.run(canonicalizedDefinitionVersionTemplateFilePath, outputFile);
            
            if(!outputFile.isFile())
                return null;
            
            return outputFile;
        }
        catch(IOException x)
        {
            return null;
        }
    }
 
    public abstract CodegenToolType createToolType(ISAFamily isaFamily, ToolChain toolChain);
    
    public abstract CodegenToolDefinition createToolDefinition(Version definitionVersion,
                                                               CodegenToolType type);
    
    public abstract CodegenToolDescriptor
            createToolDescriptor(Version descriptorVersion, IPath location,
                                 CodegenToolDefinition definition);
    
    private static Version extractVersionBoundary(File templateFile)
    {
        // Drops the extension, the template prefix, and everything up to and including the first
        // underscore. With no underscore, indexOf gives -1, so the whole remainder is parsed. A
        // remainder of abc_5.2.0 parses as 5.2.0.
        String name = Path.fromOSString(templateFile.getName()).removeFileExtension().toString();
        name = name.substring(TEMPLATE_FILENAME_PREFIX.length());
        name = name.substring(name.indexOf('_') + 1);
        return Version.parse(name);
    }
    
    private static final String TEMPLATE_FILENAME_PREFIX = "template_tool__";
    
    /**
     * Composite map key whose equality and hash combine the ISA family and the version, so keys
     * built from equal parts find the same entry.
     */
    private class Key
    {
        public Key(ISAFamily isaFamily, Version definitionVersion)
        {
            this.isaFamily = isaFamily;
            this.definitionVersion = definitionVersion;
        }
        
        private final ISAFamily isaFamily;
        private final Version definitionVersion;
        
        @Override
        public int hashCode()
        {
            return isaFamily.hashCode() ^ definitionVersion.hashCode();
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
                return true;
            
            if(obj == null)
                return false;
            
            if(!(obj instanceof Key))
                return false;
            
            Key other = (Key) obj;
            
            if (this.isaFamily.equals(other.isaFamily) && this.definitionVersion.equals(other.definitionVersion))
                return true;
            else
                return false;
        }
    }
}
