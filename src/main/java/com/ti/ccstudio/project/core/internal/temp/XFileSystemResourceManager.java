package com.ti.ccstudio.project.core.internal.temp;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;

import java.lang.reflect.Field;

import org.eclipse.core.internal.localstore.FileSystemResourceManager;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

// Replaces the workspace's FileSystemResourceManager with one that adds
// an extra update flag to every copy() operation.
//
@SuppressWarnings("restriction")
public class XFileSystemResourceManager extends FileSystemResourceManager
{
    
    /**
     * Set once in initialize() and never cleared, so the swap is attempted at most once.
     */
    private static boolean isInitialized;
    
    public static synchronized void initialize()
    {
        if( isInitialized ){
            return;
        }
        try{
            // Get a reference to the workspace
            final Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
            
            // Create our own FileSystemResourceManager and look up
            // the one currently used by the workspace
            final XFileSystemResourceManager xFileSystemResourceManager =
                new XFileSystemResourceManager(workspace);
            // The field is looked up before either manager is started or shut down. If the lookup
            // fails, both managers keep their current state.
            final Field fileSystemManagerField =
                Workspace.class.getDeclaredField("fileSystemManager");
            fileSystemManagerField.setAccessible(true);
            final FileSystemResourceManager oldFileSystemResourceManager =
                (FileSystemResourceManager) fileSystemManagerField.get(workspace);
            
            // Start our resource manager and shut down the existing one
            xFileSystemResourceManager.startup(new NullProgressMonitor());
            // The new manager is started before the old one is shut down. The workspace field is
            // changed only after both steps succeed.
            oldFileSystemResourceManager.shutdown(new NullProgressMonitor());
            
            // Swap in our resource manager
            fileSystemManagerField.set(workspace, xFileSystemResourceManager);
            
        }catch( Exception x ){
            ProjectCorePlugin.log(x);
        }finally{
            // Set even after a failure, so a failed swap is never retried.
            isInitialized = true;
        }
    }
    
    public XFileSystemResourceManager( Workspace workspace ){
        super(workspace);
    }
    
    /**
     * The extra flag is OR'd into every copy, whatever flags the caller passed.
     */
    @Override
    public void copy( IResource target, IResource destination, int updateFlags, 
        IProgressMonitor monitor ) throws CoreException
    {
        // Add update flag 0x10 to any copy() operations
        super.copy(target, destination, updateFlags | 0x10, monitor);
    }
    
    
}
