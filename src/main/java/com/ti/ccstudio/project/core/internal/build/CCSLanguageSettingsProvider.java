/*
 * Supplies CDT with include paths and macro definitions for projects, gathered two ways: by
 * parsing the compiler's command files, and by running the project's compiler in preprocess-only
 * mode on a bundled dummy source file that dumps the predefined macros. Project-state events call
 * updateCompilerSettings. That finds or creates the per-project CompilerSettings in the registry
 * and runs update() inside that project's UpdateJob. The job recomputes the include paths and
 * symbols, saves the changed state to a serialized cache file, and re-indexes when anything
 * changed. getSettingEntries only reads the last combined path and symbol sets. An
 * IndexerSetupParticipant holds back indexer setup for a project until its first update has
 * completed.
 */
package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.ProjectCoreTracing;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.IProjectCoreDelegateFactory;
import com.ti.common.project.core.internal.build.ILanguageSettingsContributor;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IndexerSetupParticipant;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsStorage;
import org.eclipse.cdt.core.model.AssemblyLanguage;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * All project data lives in static fields (registry, indexerSynchronizer, isDisabled), so every
 * instance of this provider serves the same per-project CompilerSettings whichever instance CDT
 * calls.
 */
@SuppressWarnings("nls")
public class CCSLanguageSettingsProvider extends AProjectStateAdapter implements
        ILanguageSettingsProvider {

    /**
     * Returned by getId. It must match the identifier under which this provider is registered with
     * CDT.
     */
    public static final String ID = "com.ti.ccstudio.project.core.CCSLanguageSettingsProvider"; //$NON-NLS-1$

    /**
     * Per-project holder of the computed settings and of the UpdateJob that refreshes them.
     * Instances are created only through getCompilerSettings, and each one loads its persisted
     * State from the project's cache directory as it is built.
     */
    private static class CompilerSettings {

        /**
         * One macro definition. Sorting uses the name and ignores case. Equality compares name,
         * value and flags, except that the values of __DATE__ and __TIME__ are ignored. So two
         * preprocessor runs whose only difference is the timestamp text in those two macros
         * produce equal symbol lists, and no reindex follows.
         */
        private static class SymbolData implements Comparable<SymbolData>,
                Serializable {

            /**
             * Changing this or the class shape makes older cache files throw InvalidClassException
             * on read. State.load then falls back to a fresh State.
             */
            private static final long serialVersionUID = 1L;

            public final String name;
            public final String value;
            /**
             * 0 or 1 when parsed from preprocessor output (the existing comment marks 1 as
             * built-in), and always 0 for contributed symbols. getSettingEntries ORs 0x10 into it.
             */
            public final int flags;

            /**
             * Constructor
             * 
             * @param name
             * @param value
             * @param flags
             */
            public SymbolData( String name, String value, int flags ) {
                // There are no null checks here, yet hashCode and equals call methods on name and
                // value. A SymbolData with a null name or value therefore throws once it is hashed
                // or compared.
                this.name = name;
                this.value = value;
                this.flags = flags;
            }

            /*
             * (non-Javadoc)
             * @see java.lang.Comparable<Symbol>#compareTo(java.lang.Object)
             */
            @Override
            public int compareTo( SymbolData other ) {
                // Case-insensitive order used by Collections.sort in loadCoreSymbols. For example,
                // "abc" sorts before "ABD", because 'c' is compared with 'd' after case folding.
                return name.compareToIgnoreCase( other.name );
            }

            /*
             * (non-Javadoc)
             * @see java.lang.Object#hashCode()
             */
            @Override
            public int hashCode() {

                // Substitutes the empty string for the value of an ignored symbol, exactly as
                // equals does. Without this, two equal objects could hash differently and
                // LinkedHashSet would keep both.
                String this_value = value;
                if(SYMBOLS_IGNORED_FOR_EQUALS.contains( name ))
                    this_value = STR_EMPTY;

                // XOR of the three parts. For an ignored name such as __TIME__ this reduces to
                // name.hashCode() ^ 0 ^ flags, because the empty string hashes to 0.
                return name.hashCode() ^ this_value.hashCode() ^ flags;
            }

            /*
             * (non-Javadoc)
             * @see java.lang.Object#equals(java.lang.Object)
             */
            @Override
            public boolean equals( Object obj ) {

                // check for identity
                if(this == obj)
                    return true;

                // check for null
                if(obj == null)
                    return false;

                // check for type
                if( !(obj instanceof SymbolData))
                    return false;

                // cast type
                SymbolData other = (SymbolData) obj;

                // Both sides are normalized on their own, so the check still works when only one
                // side has an ignored name; the name comparison below then returns false.
                String this_value = value;
                if(SYMBOLS_IGNORED_FOR_EQUALS.contains( name ))
                    this_value = STR_EMPTY;

                String other_value = other.value;
                if(SYMBOLS_IGNORED_FOR_EQUALS.contains( other.name ))
                    other_value = STR_EMPTY;

                // Name equality is case-sensitive here, even though compareTo ignores case.
                if( !name.equals( other.name ))
                    return false;
                else if( !this_value.equals( other_value ))
                    return false;
                else if(flags != other.flags)
                    return false;

                return true;
            }
        }

        /**
         * Holds the absolute paths of the command files seen on the last check, with their
         * modification times. Insertion order is kept, and loadCoreIncludePaths reads the files in
         * this order, so it fixes the order of the core include paths.
         */
        private static class CommandFilesState implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * NOTES:<br>
             * (1) If a file cannot be found, then no entry is present (implied that its timestamp is
             * zero).<br>
             * (2) Paths are absolute. Relative paths should be expanded before adding.
             */
            public final Map<String, Long> pathsToTimestamps = new LinkedHashMap<String, Long>();

            /**
             * Transient, so it is false after deserialization. It is set whenever the map is
             * replaced and cleared by State.store after a successful write.
             */
            public transient boolean isDirty;
        }

        /**
         * Include paths in two persisted lists, one parsed from command files (core) and one
         * supplied by contributors. A transient merged set is what getSettingEntries iterates.
         */
        private static class IncludePathsState implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * Parsed in command-file order and line order. May contain duplicates; these are
             * removed only in allPaths.
             */
            public final List<String> corePaths = new LinkedList<String>();
            /**
             * Replaced as a whole only when at least one contributor reports a change.
             */
            public final List<String> contributedPaths = new LinkedList<String>();

            // (transient) combined set
            public transient volatile Set<String> allPaths = new LinkedHashSet<String>();

            /**
             * Marks unsaved changes; State.isDirty ORs it with the other states' flags.
             */
            public transient boolean isDirty;

            /*
             * (non-Javadoc)
             * @see java.io.Serializable#readObject(java.io.ObjectInputStream)
             */
            private void readObject( ObjectInputStream in )
                    throws IOException, ClassNotFoundException {
                // Field initializers of a Serializable class do not run on deserialization, so
                // allPaths would be null after a load without the rebuild below.
                in.defaultReadObject();
                // Core paths go in first, so a path present in both lists keeps its core position;
                // LinkedHashSet keeps the first occurrence.
                allPaths = new LinkedHashSet<String>();
                allPaths.addAll( corePaths );
                allPaths.addAll( contributedPaths );
            }
        }

        /**
         * Built-in symbol state for one language, tied to a dummy source file name and an output
         * file name inside the cache directory. Core symbols come from the preprocessor run and
         * contributed symbols from the delegates.
         */
        private static class SymbolsState implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * Name of the dummy source under resources/languageSettings in this plug-in's bundle.
             * Its extension selects the language the compiler preprocesses.
             */
            public final String sourceFileName;
            /**
             * File name, relative to the cache directory, that the preprocessor writes its macro
             * dump to.
             */
            public final String outputFileName;

            /**
             * Sorted by name, ignoring case, so the comparison with a fresh run does not depend on
             * the compiler's output order.
             */
            public final List<SymbolData> coreSymbols = new LinkedList<SymbolData>();
            public final List<SymbolData> contributedSymbols = new LinkedList<SymbolData>();

            /**
             * Null in a new State, so the first generated command always counts as changed. It is
             * updated only after a run produced a new output file, so a failed run is retried on
             * the next update.
             */
            public String lastCommandLine;
            /**
             * Modification time of the output file that was last parsed. An unchanged time means
             * the preprocessor did not rewrite the file.
             */
            public long lastOutputFileTimestamp;

            // (transient) combined set
            public transient volatile Set<SymbolData> allSymbols = new LinkedHashSet<SymbolData>();

            /**
             * Set whenever command line, timestamp or either symbol list changes.
             */
            public transient boolean isDirty;

            /**
             * Constructor
             * 
             * @param sourceFileName
             * @param outputFileName
             */
            private SymbolsState( String sourceFileName, String outputFileName ) {
                // Only the State field initializers call this, one instance per language.
                this.sourceFileName = sourceFileName;
                this.outputFileName = outputFileName;
            }

            /*
             * (non-Javadoc)
             * @see java.io.Serializable#readObject(java.io.ObjectInputStream)
             */
            private void readObject( ObjectInputStream in )
                    throws IOException, ClassNotFoundException {
                // Rebuilds the transient merged set after reading, core symbols first. Without it
                // allSymbols would be null.
                in.defaultReadObject();
                allSymbols = new LinkedHashSet<SymbolData>();
                allSymbols.addAll( coreSymbols );
                allSymbols.addAll( contributedSymbols );
            }
        }

        /**
         * Root object written to and read from the cache file, holding every persisted part.
         * Reading and writing always handle the whole graph, so all four parts share one file.
         */
        private static class State implements Serializable {

            private static final long serialVersionUID = 1L;

            /**
             * Shared by both languages: a change in a command file triggers both the include-path
             * and the symbol reparse.
             */
            public final CommandFilesState commandFilesState = new CommandFilesState();
            public final IncludePathsState includePathsState = new IncludePathsState();

            /**
             * C symbols; used for the GCC and assembly language IDs in getSettingEntries.
             */
            public final SymbolsState symbolsState_c = new SymbolsState( "dummy.c",
                    SYMBOLS_OUTPUT_FILE_NAME__C );

            /**
             * C++ symbols; used only for the GPP language IDs.
             */
            public final SymbolsState symbolsState_cpp = new SymbolsState( "dummy.cpp",
                    SYMBOLS_OUTPUT_FILE_NAME__CPP );

            /**
             * Constructor
             */
            private State() {
            }

            /**
             * Load state if available; otherwise, create new state.
             * 
             * @return A state instance
             */
            public static State load( IPath cacheDirPath ) {

                State instance = null;
                // The cache file lives in the directory given by getCacheDirPath, which that
                // method creates if missing.
                File cacheFile = cacheDirPath.append( CACHE_FILE_NAME ).toFile();

                // A missing cache file, as on first use of a project, gives an empty State, whose
                // null lastCommandLine forces a preprocessor run.
                if(cacheFile.isFile()) {

                    ObjectInputStream is = null;
                    try {
                        is = new ObjectInputStream( new BufferedInputStream( new FileInputStream(
                                cacheFile )));
                        // A file holding some other type causes a ClassCastException, which the
                        // generic catch below turns into a fresh State.
                        instance = (State) is.readObject();
                    }
                    catch( InvalidClassException e ) {
                        // incompatible cache file, nothing to log
                        instance = new State();
                    }
                    catch( Exception x ) {
                        // Failed to read cache file
                        instance = new State();
                        // Any other read failure also yields an empty State, so a corrupt cache
                        // only costs a recomputation; the error is logged.
                        ProjectCorePlugin.log( x );
                    }
                    finally {
                        // Closing the outer stream also closes the buffered and file streams it
                        // wraps.
                        if(is != null) {
                            try {
                                is.close();
                            }
                            catch( IOException e ) {
                                // ignore
                            }
                        }
                    }
                }
                else {
                    // No cache file yet; every part starts empty and clean.
                    instance = new State();
                }

                // Never null: each path above assigns a State.
                return instance;
            }

            /**
             * Persist to a file if there have been modifications.
             * 
             * @param cacheDirPath
             */
            public void store( IPath cacheDirPath ) {

                // Skips the write when nothing changed since the last successful store, so
                // repeated updates with no changes do no file I/O.
                if(isDirty()) {

                    ObjectOutputStream os = null;
                    try {
                        // Overwrites the cache file in full.
                        os = new ObjectOutputStream( new BufferedOutputStream(
                                new FileOutputStream( cacheDirPath.append( CACHE_FILE_NAME )
                                        .toFile() )));
                        // Serializes the whole graph; transient fields (the dirty flags and merged
                        // sets) are left out.
                        os.writeObject( this );

                        // The flags are cleared only after writeObject returned. If the write
                        // throws, they stay set and the next storeState tries again.
                        symbolsState_cpp.isDirty = false;
                        symbolsState_c.isDirty = false;
                        includePathsState.isDirty = false;
                        commandFilesState.isDirty = false;
                    }
                    catch( Exception x ) {
                        // Failure is logged and the in-memory state stays as it is;
                        // getSettingEntries keeps serving it.
                        ProjectCorePlugin.log( x );
                    }
                    finally {
                        if(os != null) {
                            try {
                                os.close();
                            }
                            catch( IOException e ) {
                                // ignore
                            }
                        }
                    }
                }
            }

            private boolean isDirty() {

                // Any single dirty part causes the whole State to be written.
                boolean rc = commandFilesState.isDirty || includePathsState.isDirty
                        || symbolsState_c.isDirty || symbolsState_cpp.isDirty;

                return rc;
            }
        }

        /**
         * One job per CompilerSettings. update() performs real work only when it is called from
         * this job, so every recomputation is serialized through it.
         */
        private class UpdateJob extends WorkspaceJob {

            /**
             * Constructor
             */
            public UpdateJob() {

                // The task name is shown only in progress reporting; setSystem(true) below keeps
                // the job out of the progress view as a system job.
                super( ProjectCoreMessages.languageSettingsProvider_task_refreshing );

                // setup
                setRule( ResourcesPlugin.getWorkspace().getRuleFactory().buildRule() ); // TODO is
                // this
                // needed?
                setSystem( true );
            }

            /*
             * (non-Javadoc)
             * @see
             * org.eclipse.core.resources.WorkspaceJob#runInWorkspace(org.eclipse.core.runtime.
             * IProgressMonitor)
             */
            @Override
            public IStatus runInWorkspace( IProgressMonitor monitor )
                    throws CoreException {

                // check preconditions
                if( !project.isAccessible()) {
                    // A closed or deleted project is skipped; the job ends cancelled without
                    // touching the state.
                    return Status.CANCEL_STATUS; // abort execution
                }

                // initialize progress monitor
                monitor.beginTask( ProjectCoreMessages.languageSettingsProvider_task_refreshing,
                        1 + project.getReferencingProjects().length );

                // The finally block below marks the monitor done on every exit, including
                // exceptions thrown by update or the index calls.
                try {

                    // update ourself
                    if(ProjectStateMonitor.INSTANCE.isLoaded( project )) {

                        // Because this job is the current job, update() runs synchronously here
                        // instead of rescheduling itself.
                        update(); // causes a determination as to whether re-indexing needs to occur

                        // if needed, reindex ourself
                        if(isReindexNeeded()) {

                            // Refreshes the project's core model in full before asking the index
                            // manager to rebuild, so the indexer sees the new settings.
                            ProjectStateMonitor
                                    .updateProjectCoreModel_fullAndSlow( project );

                            try {
                                // UPDATE_ALL re-indexes every file of the project. A CoreException
                                // abandons only this re-index; the referencing projects are still
                                // processed.
                                CCorePlugin.getIndexManager().update(
                                        new ICElement[] { CoreModel.getDefault().create( project ) },
                                        IIndexManager.UPDATE_ALL );
                            }
                            catch( CoreException e ) {
                                // abort
                            }
                        }

                        // if needed, reindex referencing projects
                        for( IProject referencingProject : project.getReferencingProjects() ) {
                            // Projects that reference this one may pick up its include paths, so
                            // each loaded one is checked too.
                            if(ProjectStateMonitor.INSTANCE.isLoaded( referencingProject )) {
                                // That project's settings belong to a different job, so update()
                                // there only schedules that project's own UpdateJob and does not
                                // run inline.
                                updateCompilerSettings( referencingProject, false ); // TODO should
                                // stall
                                // indexer or
                                // not?
                                CompilerSettings psi = getCompilerSettings( referencingProject );
                                // isReindexNeeded() reads and clears the flag, so a change
                                // reported once triggers a single re-index.
                                if(psi.isReindexNeeded()) {

                                    // Same refresh-then-reindex order as for this project above.
                                    ProjectStateMonitor
                                            .updateProjectCoreModel_fullAndSlow( referencingProject );

                                    try {
                                        CCorePlugin.getIndexManager().update(
                                                new ICElement[] { CoreModel.getDefault().create(
                                                        referencingProject ) },
                                                IIndexManager.UPDATE_ALL );
                                    }
                                    catch( CoreException e ) {
                                        // abort
                                    }
                                }
                            }
                        }
                    }
                }
                finally {
                    // Always reached, because beginTask ran before the try block.
                    monitor.done();
                }

                // OK even when a re-index failed; those CoreExceptions are swallowed above.
                return Status.OK_STATUS;
            }

        }

        /**
         * Fixed for the lifetime of this object; the registry maps the same project back to it.
         */
        public final IProject project;
        /**
         * Created once in the constructor and rescheduled by every update() made outside the job.
         */
        public final UpdateJob updateJob;
        /**
         * Loaded at construction and then changed in place; it is never replaced.
         */
        public final State state;

        /**
         * Read by IndexerSynchronizer to decide whether to postpone indexer setup. Set after the
         * first update that finds an active configuration, and reset by updateCompilerSettings
         * when the indexer is to be stalled.
         */
        public boolean isInitialized;

        // volatile, no need to persist this
        public boolean isCurrentlyUpdating;
        /**
         * Collects change results across updates until isReindexNeeded() consumes it, so a change
         * is not lost if the job reads the flag later.
         */
        public boolean isReindexNeeded;

        /**
         * Constructor
         * 
         * @param project
         */
        private CompilerSettings( IProject project ) {

            // assign
            this.project = project;
            // The job is created before the state is loaded. It only reads state when it runs, by
            // which time the constructor has finished.
            updateJob = new UpdateJob();

            // load state
            state = State.load( getCacheDirPath() );
        }

        /**
         * Recompute the state.
         */
        public void update() {

            // if disabled, no-op
            if(isDisabled)
                return;

            // check job state
            if(Job.getJobManager().currentJob() == updateJob) {
                // update (synchronously)
                synchronized( this ) {

                    // prevent re-entrance
                    if(isCurrentlyUpdating)
                        return;
                    // Checked and set under this object's lock, so a nested call to update() from
                    // within the update returns at once.
                    isCurrentlyUpdating = true;

                    // The finally below clears the guard even when a step throws, so later updates
                    // are not blocked.
                    try {
                        // A project that is not loaded is skipped, and isInitialized stays
                        // unchanged.
                        if(ProjectStateMonitor.INSTANCE.isLoaded( project )) {

                            // With no active build configuration nothing is recomputed and the
                            // indexer is not notified.
                            IConfiguration configuration = CTIProjectCoreUtils
                                    .getActiveBuildConfiguration( project );

                            // All steps below need this configuration; the command-file check runs
                            // first because both loaders depend on its result.
                            if(configuration != null) {

                                // sync up core model
                                ProjectStateMonitor.INSTANCE.updateProjectCoreModel( project, configuration );

                                // check if the command files have changed
                                boolean haveCommandFilesChanged = haveCommandFilesChanged( configuration );

                                // update state
                                isReindexNeeded = updateIncludePaths( configuration, haveCommandFilesChanged )
                                        || isReindexNeeded;
                                // Each call sits to the left of the OR with the flag, so it always
                                // runs. Swapping the operands would skip the recomputation
                                // whenever a reindex is already pending.
                                isReindexNeeded = updateSymbols( configuration, haveCommandFilesChanged )
                                        || isReindexNeeded;

                                // Runs after both loaders, so one write saves every dirty part;
                                // contributors then store their own state.
                                storeState();

                                // notify indexer
                                if( !isInitialized) {
                                    // Set before notifying, so when CDT asks postponeIndexerSetup
                                    // again it gets false.
                                    isInitialized = true;
                                    // Null until the CDT core bundle has started; in that case
                                    // only the flag is set.
                                    if(indexerSynchronizer != null) {
                                        // Tells CDT that the indexer setup it postponed for this
                                        // project may now proceed.
                                        indexerSynchronizer.notifyIndexerSetup( CoreModel
                                                .getDefault().create( project ));
                                    }
                                }
                            }
                        }
                    }
                    finally {
                        // Clears the guard set above so the next job run can update again.
                        isCurrentlyUpdating = false;
                    }
                }
            }
            else {
                // Any caller outside this project's job only schedules the job, which then calls
                // update() again as the current job and takes the branch above.
                updateJob.schedule();
            }
        }

        /**
         * Read-and-clear: returns the pending flag and resets it, so each recorded change leads to
         * one re-index.
         */
        private boolean isReindexNeeded() {

            boolean isNeeded = isReindexNeeded;
            isReindexNeeded = false;

            return isNeeded;
        }

        /**
         * Merges core and contributed include paths and reports whether the merged set changed.
         */
        private boolean updateIncludePaths(
                IConfiguration configuration,
                boolean haveCommandFilesChanged ) {

            boolean haveIncludePathsChanged = false;

            // Core paths are reparsed only when the command files changed; otherwise this returns
            // false and the persisted core list is kept.
            haveIncludePathsChanged = loadCoreIncludePaths( project, configuration,
                    haveCommandFilesChanged, state.includePathsState );

            // Filled fresh by every contributor on each call and used only when at least one of
            // them reports a change.
            List<String> contributedIncludePaths = new LinkedList<String>();

            boolean haveContributedIncludePathsChanged = false;
            for( IProjectCoreDelegateFactory delegate : CommonProjectCorePlugin.getDefault()
                    .getDelegateFactories() ) {
                ILanguageSettingsContributor contributor = delegate.getLanguageSettingsContributor();
                if(contributor == null)
                    continue;

                // The contributor call comes first in the OR, so every contributor is asked even
                // after an earlier one reported a change.
                haveContributedIncludePathsChanged = contributor.collectIncludePaths( project,
                        contributedIncludePaths )
                        || haveContributedIncludePathsChanged;
            }

            // If no contributor reports a change, the list just collected is discarded, even when
            // it differs from the stored one.
            if(haveContributedIncludePathsChanged) {

                state.includePathsState.contributedPaths.clear();
                state.includePathsState.contributedPaths.addAll( contributedIncludePaths );
                state.includePathsState.isDirty = true;

                haveIncludePathsChanged = true;
            }

            if(haveIncludePathsChanged) {
                // A new set is built and the volatile reference swapped, so getSettingEntries
                // iterates either the old or the new set, never one half filled. Core paths come
                // first; later duplicates are dropped.
                Set<String> allPaths = new LinkedHashSet<String>();
                allPaths.addAll( state.includePathsState.corePaths );
                allPaths.addAll( state.includePathsState.contributedPaths );
                state.includePathsState.allPaths = allPaths;

                if(ProjectCoreTracing.TRACE__LANGUAGE_SETTINGS) {
                    ProjectCoreTracing.trace( "Loading include-paths for ''{0}'' [{1}] - paths have changed!",
                            new Object[] { project.getName(), configuration.getName() } );
                }
            }

            // True when either the core or the contributed list was replaced.
            return haveIncludePathsChanged;
        }

        /**
         * Parses the include-path option out of every known command file, writes the result into
         * the given state when it differs, and returns whether it did. The file list comes from
         * state.commandFilesState, which haveCommandFilesChanged filled just before.
         */
        private boolean loadCoreIncludePaths(
                IProject project,
                IConfiguration configuration,
                boolean haveCommandFilesChanged,
                IncludePathsState /* OUT */out_includePathsState ) {

            boolean haveIncludePathsChanged = false;

            try {
                // No command-file change means no reparse; the persisted core paths from the last
                // run stay in effect.
                if(!haveCommandFilesChanged)
                    return haveIncludePathsChanged;

                ITool compilerTool = CTIProjectCoreUtils.getCompilerTool( configuration
                        .getToolChain() );
                // With no compiler tool in the tool chain nothing is parsed and the core paths are
                // left as they were.
                if(compilerTool == null)
                    return false;

                final IOption includePathOption = ProjectCoreUtils.getIncludePathOption( compilerTool );
                // A compiler without an include-path option likewise leaves the stored core paths
                // untouched.
                if(includePathOption != null) {
                    if(ProjectCoreTracing.TRACE__LANGUAGE_SETTINGS) {
                        ProjectCoreTracing.trace( "Loading include-paths for ''{0}'' [{1}]",
                                new Object[] { project.getName(), configuration.getName() } );
                    }

                    List<String> paths_new = new LinkedList<String>();

                    // visit command files
                    String line;
                    // Only files that existed at the last check are in this map, so no missing
                    // files are read here.
                    for( String commandFilePath : state.commandFilesState.pathsToTimestamps
                            .keySet() ) {

                        BufferedReader r = null;
                        try {
                            r = new BufferedReader( new FileReader( commandFilePath ));
                            line = r.readLine();
                            while(line != null) {
                                line = line.trim();
                                // Blank lines and lines beginning with '#' are skipped as
                                // comments.
                                if( (line.length() != 0) && !line.startsWith( "#" )) {

                                    // Each line is parsed on its own against the compiler tool's
                                    // option definitions, so one option cannot span lines.
                                    ToolArgumentParser parser = new ToolArgumentParser( line,
                                            compilerTool );
                                    // An exception from one line drops the rest of that line only;
                                    // earlier paths from it stay, and later lines and files are
                                    // still read.
                                    try {
                                        // NOTE: If there's a problem with the format of a command
                                        // file, an exception will be thrown and caught here.
                                        for( ToolArgumentParser.Arg arg : parser
                                                .findArguments( includePathOption, compilerTool )) {

                                            // extract and preprocess
                                            String path = CTIProjectCoreUtils.unquote( arg
                                                    .getValue() );
                                            // Quotes are stripped before macro expansion, so a
                                            // quoted path with build macros ends up as a plain
                                            // expanded path.
                                            path = CTIProjectCoreUtils.expandMacros( path,
                                                    includePathOption, compilerTool );

                                            // Duplicates are kept here; they collapse only in the
                                            // merged allPaths set.
                                            paths_new.add( path );
                                        }
                                    }
                                    catch( Exception e ) {
                                        // ignore
                                    }
                                }

                                // Reads the next line before the loop test; a null line ends this
                                // file.
                                line = r.readLine();
                            }
                        }
                        catch( Exception x ) {
                            // ignore unreadable command files
                        }
                        finally {
                            // Each reader is closed before the next command file is opened.
                            if(r != null) {
                                try {
                                    r.close();
                                }
                                catch( IOException e ) {
                                    // ignore
                                }
                            }
                        }
                    }

                    // write state data
                    haveIncludePathsChanged = !paths_new.equals( out_includePathsState.corePaths );
                    // Ordered list comparison: the same paths in a different order also count as a
                    // change.
                    if(haveIncludePathsChanged) {
                        out_includePathsState.corePaths.clear();
                        out_includePathsState.corePaths.addAll( paths_new );
                        out_includePathsState.isDirty = true;
                    }
                }
            }
            catch( Exception x ) {
                // An unexpected error is logged and the method returns the flag as it stood, which
                // is false unless the comparison above had already run.
                ProjectCorePlugin.log( x );
            }

            // False whenever the early exits above were taken.
            return haveIncludePathsChanged;
        }

        /**
         * Same pattern as updateIncludePaths, applied to the C and C++ symbol states. Contributed
         * symbols are copied into both languages.
         */
        private boolean updateSymbols(
                IConfiguration configuration,
                boolean haveCommandFilesChanged ) {

            // The project is taken from the configuration, but it is the same project this
            // CompilerSettings was created for.
            final IProject project = configuration.getOwner().getProject();

            boolean haveSymbolsChanged = false;
            // Each call sits to the left of the OR, so the C and the C++ preprocessor runs both
            // happen on every update.
            haveSymbolsChanged = loadCoreSymbols( project, configuration, haveCommandFilesChanged,
                    state.symbolsState_c )
                    || haveSymbolsChanged;
            haveSymbolsChanged = loadCoreSymbols( project, configuration, haveCommandFilesChanged,
                    state.symbolsState_cpp )
                    || haveSymbolsChanged;

            // If two contributors supply the same name, the later value replaces the earlier one,
            // and the key keeps its first position.
            Map<String, String> contributedSymbols = new LinkedHashMap<String, String>();
            boolean haveContributedSymbolsChanged = false;
            for( IProjectCoreDelegateFactory delegate : CommonProjectCorePlugin.getDefault()
                    .getDelegateFactories() ) {
                ILanguageSettingsContributor contributor = delegate.getLanguageSettingsContributor();
                if(contributor == null)
                    continue;

                // The contributor call stays to the left of the OR so every contributor is asked.
                haveContributedSymbolsChanged = contributor.collectSymbols( project,
                        contributedSymbols )
                        || haveContributedSymbolsChanged;
            }

            if(haveContributedSymbolsChanged) {

                // Contributed symbols are replaced in full, and only when some contributor
                // reported a change.
                state.symbolsState_c.contributedSymbols.clear();
                state.symbolsState_cpp.contributedSymbols.clear();

                for( Map.Entry<String, String> e : contributedSymbols.entrySet() ) {
                    // Contributed symbols always get flags 0, whatever the toolchain.
                    state.symbolsState_c.contributedSymbols.add( new SymbolData( e.getKey(), e
                            .getValue(), 0 ));

                    state.symbolsState_cpp.contributedSymbols.add( new SymbolData( e.getKey(), e
                            .getValue(), 0 ));
                }

                // Both languages are marked dirty even if the list content matches, because a
                // contributor reported a change.
                state.symbolsState_c.isDirty = true;
                state.symbolsState_cpp.isDirty = true;

                haveSymbolsChanged = true;
            }

            if(haveSymbolsChanged) {

                // Swapped in as new sets, like allPaths, so readers never see a set being filled.
                // Core symbols take precedence over an equal contributed one.
                Set<SymbolData> allSymbols_c = new LinkedHashSet<SymbolData>();
                allSymbols_c.addAll( state.symbolsState_c.coreSymbols );
                allSymbols_c.addAll( state.symbolsState_c.contributedSymbols );
                state.symbolsState_c.allSymbols = allSymbols_c;

                Set<SymbolData> allSymbols_cpp = new LinkedHashSet<SymbolData>();
                allSymbols_cpp.addAll( state.symbolsState_cpp.coreSymbols );
                allSymbols_cpp.addAll( state.symbolsState_cpp.contributedSymbols );
                state.symbolsState_cpp.allSymbols = allSymbols_cpp;

                if(ProjectCoreTracing.TRACE__LANGUAGE_SETTINGS) {
                    ProjectCoreTracing.trace( "Loading built-in symbols for ''{0}'' [{1}] - symbols have changed!",
                            new Object[] { project.getName(), configuration.getName() } );
                }
            }

            // True if either language's core or contributed symbols changed.
            return haveSymbolsChanged;
        }

        /**
         * Runs the compiler in macro-dump mode on a bundled dummy source and parses the resulting
         * #define lines into sorted core symbols. The run is skipped when neither the generated
         * command line nor the command files changed.
         */
        private boolean loadCoreSymbols(
                IProject project,
                IConfiguration configuration,
                boolean haveCommandFilesChanged,
                SymbolsState /* OUT */out_symbolsState ) {

            // generate an appropriate command line for detecting core symbols
            IPath outputFilePath = getCacheDirPath().append( out_symbolsState.outputFileName );
            // Relative bundle path; the generators resolve it to a real file through FileLocator.
            IPath sourceFilePath = Path.fromOSString( "resources/languageSettings" ) //$NON-NLS-1$
                    .append( out_symbolsState.sourceFileName );
            // The output path is passed in so the command writes straight into the cache
            // directory.
            String commandLine = generatePreprocessorCommand( configuration, outputFilePath,
                    sourceFilePath );
            // No usable command, for example no matching codegen tool, means the stored symbols
            // for this language are left unchanged.
            if(commandLine == null)
                return false;

            // check if the command line has changed
            boolean hasCommandChanged = !commandLine.equals( out_symbolsState.lastCommandLine );

            // Stays false on any path where the output was not parsed.
            boolean haveSymbolsChanged = false;

            try {
                // rerun the preprocessor if needed
                if(hasCommandChanged || haveCommandFilesChanged) {

                    // Splits the single command string into arguments for Runtime.exec, which does
                    // no shell parsing.
                    String[] command = ToolArgumentParser.tokenizeCommandForJavaExec( commandLine );

                    if(ProjectCoreTracing.TRACE__LANGUAGE_SETTINGS) {
                        ProjectCoreTracing.trace( "Loading built-in symbols for ''{0}'' [{1}]: {2}",
                                new Object[] { project.getName(), configuration.getName(),
                                        Arrays.toString( command ) } );
                    }

                    // NOTE: Supply the build directory as working directory, so that flags with
                    // relative paths (e.g. --cmd_file commonOptions.txt) can be resolved.
                    File workingDir = CTIProjectCoreUtils.getBuildDirectory( configuration ).toFile();
                    // A missing build directory is created so it can serve as the working
                    // directory, and the project is refreshed one level deep so the workspace
                    // knows about the new folder.
                    if( !workingDir.exists()) {
                        workingDir.mkdirs();
                        project.refreshLocal( IResource.DEPTH_ONE, null );
                    }

                    // A null environment makes the child inherit this process's environment.
                    Process proc = Runtime.getRuntime().exec( command, null, workingDir );
                    // Output and error streams are drained on their own threads so the child
                    // cannot block on a full pipe buffer; the error text is kept for the log check
                    // below.
                    CTIProjectCoreUtils.StreamReader sr_out = new CTIProjectCoreUtils.StreamReader(
                            proc.getInputStream() );
                    CTIProjectCoreUtils.StreamReader sr_err = new CTIProjectCoreUtils.StreamReader(
                            proc.getErrorStream() );
                    // An interrupt leaves the process and readers possibly unfinished, and the
                    // output file is examined anyway.
                    try {
                        sr_out.start();
                        sr_err.start();

                        // Waits for the process to exit before joining the readers, which end when
                        // the streams close.
                        proc.waitFor();

                        sr_out.join();
                        sr_err.join();
                    }
                    catch( InterruptedException e ) {
                        // ignore
                    }

                    File outputFile = outputFilePath.toFile();
                    // Parsed only when the file exists and its modification time differs from the
                    // last parsed one. A rerun that did not rewrite the file changes nothing, and
                    // lastCommandLine stays old so the next update runs again.
                    if(outputFile.isFile()
                            && (outputFile.lastModified() != out_symbolsState.lastOutputFileTimestamp)) {

                        // read command tool output

                        out_symbolsState.lastOutputFileTimestamp = outputFile.lastModified();
                        // Recorded only after a new output file appeared, so an unchanged command
                        // is trusted only after a successful run.
                        out_symbolsState.lastCommandLine = commandLine;
                        // Dirty even if the parsed symbols come out equal, because the timestamp
                        // and command line changed.
                        out_symbolsState.isDirty = true;

                        List<SymbolData> symbols_new = new LinkedList<SymbolData>();

                        BufferedReader in = null;
                        try {

                            // read and parse output
                            String line;
                            in = new BufferedReader( new FileReader( outputFile ));

                            // Looked up once per file; it decides both the default flags and
                            // whether comments are examined.
                            final ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain( configuration );
                            line = in.readLine();
                            while(line != null) {
                                // Only lines starting with #define are used; any other output line
                                // is ignored.
                                if(line.startsWith( "#define" )) {

                                    final String[] tokens = line.split( "\\s", 3 ); //$NON-NLS-1$
                                    // A line with a name but no value, such as "#define FOO", gets
                                    // value "1".
                                    if(tokens.length >= 2) {

                                        String name = tokens[1];
                                        String value = "1"; //$NON-NLS-1$
                                        // 1 marks the symbol as built-in
                                        int flags = toolChain == ICommonTypes.ToolChain.TI ? 0
                                                : 1;

                                        if(tokens.length == 3) {

                                            value = tokens[2];

                                            int i_comment = value.indexOf( "//" ); //$NON-NLS-1$
                                            if(i_comment == -1)
                                                i_comment = value.indexOf( "/*" ); //$NON-NLS-1$

                                            if(i_comment != -1) {

                                                String comment = value.substring( i_comment )
                                                        .trim();
                                                // The trimmed text before the comment becomes the
                                                // value; with nothing before it the value is empty.
                                                value = value.substring( 0, i_comment ).trim();

                                                if(toolChain == ICommonTypes.ToolChain.TI) {
                                                    if(comment.contains( "Predefined" )) //$NON-NLS-1$
                                                        flags = 1;
                                                }
                                            }
                                        }

                                        // Added in output order; the list is sorted after the
                                        // whole file is read.
                                        symbols_new.add( new SymbolData( name, value, flags ));
                                    }
                                }
                                line = in.readLine();
                            }
                        }
                        finally {
                            // Closed even if parsing throws; that exception then reaches the outer
                            // catch and is logged.
                            if(in != null)
                                in.close();
                        }
                        // Sorting makes the comparison below independent of the order in which the
                        // compiler printed the macros.
                        Collections.sort( symbols_new );

                        // write state data
                        haveSymbolsChanged = !symbols_new.equals( out_symbolsState.coreSymbols );
                        if(haveSymbolsChanged) {
                            out_symbolsState.coreSymbols.clear();
                            out_symbolsState.coreSymbols.addAll( symbols_new );
                            out_symbolsState.isDirty = true;
                        }
                    }
                    else {
                        // Reached when there is no output file or its timestamp did not change.
                        // Error output is logged only if it contains "ERROR:" or "error:"
                        // anywhere, across lines because of (?s).
                        String error = sr_err.getResult();
                        if(error.matches( "(?s).*(ERROR|error):.*" )) { //$NON-NLS-1$
                            ProjectCorePlugin.log( NLS.bind(
                                    ProjectCoreMessages.languageSettingsProvider_error_loadingSymbols,
                                    error ), null );
                        }
                    }
                }
            }
            catch( Exception e ) {
                // Exec, I/O or parse failures are logged; the method then returns whether symbols
                // had already been replaced.
                ProjectCorePlugin.log( e );
            }

            return haveSymbolsChanged;
        }

        /**
         * Chooses the generator by the configuration's toolchain: TI goes to the TI generator,
         * anything else to the GNU one, which itself returns null for toolchains other than GNU
         * and TICLANG.
         */
        private static String generatePreprocessorCommand(
                IConfiguration configuration,
                IPath symbolsOutputFilePath,
                IPath sourceFilePath ) {

            ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain( configuration );
            if(toolChain == ICommonTypes.ToolChain.TI) {
                return generateTIPreprocessorCommand( configuration, symbolsOutputFilePath,
                        sourceFilePath );
            }
            else {
                return generateGNUPreprocessorCommand( configuration, symbolsOutputFilePath,
                        sourceFilePath );
            }
        }

        /**
         * Builds the TI compiler command that writes the macro file. Each precondition that fails
         * returns null, so loadCoreSymbols skips the run.
         */
        private static String generateTIPreprocessorCommand(
                IConfiguration configuration,
                IPath symbolsOutputFilePath,
                IPath sourceFilePath ) {

            // get project information
            ISAFamily isaFamily = ProjectCoreUtils.getISAFamily( configuration );
            // Without an ISA family no codegen tool can be looked up.
            if(isaFamily == null)
                return null;
            final Version toolVersion = ProjectCoreUtils.getCodegenVersion(
                    configuration, true, true );
            if(toolVersion == null)
                return null;

            // get descriptor
            if(toolVersion.toolChain != ICommonTypes.ToolChain.TI)
                return null;
            // The descriptor is only tested for presence; the command itself is built from the
            // compiler tool below.
            CodegenToolDescriptor toolDescriptor = CodegenToolDiscoveryManager.INSTANCE
                    .getCodegenTool( isaFamily, toolVersion );
            if(toolDescriptor == null)
                return null;

            // get compiler
            ITool compilerTool = CTIProjectCoreUtils.getCompilerTool( configuration.getToolChain() );
            // The command line is generated from this tool's flags and pattern.
            if(compilerTool == null)
                return null;

            // generate command
            try {
                // get compiler flags
                List<String> flagList = ProjectCoreUtils.getExpandedToolFlags( compilerTool );

                // set the preprocessing output file to be the symbols file
                flagList.add( new StringBuilder( "--preproc_macros=\"" ).append( //$NON-NLS-1$
                        symbolsOutputFilePath ).append( '"' ).toString() );

                // clean up the command flags
                for( Iterator<String> i = flagList.iterator(); i.hasNext(); ) {
                    // Forced-include, include-path and define flags are dropped, so the dump holds
                    // the compiler's own macros plus those implied by the remaining options. The
                    // --preproc_macros flag added above matches none of these prefixes and stays.
                    String flag = i.next();
                    if( flag.startsWith( "--preinclude" ) ) { //$NON-NLS-1$
                        i.remove();
                    }
                    else if( flag.startsWith( "--include_path" ) //$NON-NLS-1$
                             || flag.startsWith( "--define" ) ) //$NON-NLS-1$
                    {
                        i.remove();
                    }
                }

                // use the tool's command-line pattern to generate the command-line
                IManagedCommandLineGenerator clg = compilerTool.getCommandLineGenerator();
                // No output or input names are passed; the input file is appended by hand below.
                IManagedCommandLineInfo mcli = clg.generateCommandLineInfo(
                        compilerTool,
                        compilerTool.getToolCommand(),
                        flagList.toArray( new String[flagList.size()] ),
                        null,
                        null,
                        null,
                        null,
                        compilerTool.getCommandLinePattern() );
                String commandLine = mcli.getCommandLine();
                // Build macros in the pattern are expanded against the tool's configuration. A
                // null result, or one that starts with an empty quoted executable such as `""
                // --opt`, gives null.
                commandLine = CTIProjectCoreUtils.expandMacros( commandLine, CTIProjectCoreUtils.getConfiguration(compilerTool));

                // if invalid or partial-path, no-op
                if(commandLine == null)
                    return null;
                else if( commandLine.startsWith( "\"\" " )) //$NON-NLS-1$
                    return null;

                // add input file
                URL inputFileURL = FileLocator.toFileURL( ProjectCorePlugin.getDefault().getBundle()
                        .getEntry( sourceFilePath.toString() ));
                // FileLocator.toFileURL yields a local file URL for the bundled dummy source. Its
                // path is normalized by Path and quoted before being appended as the last
                // argument.
                commandLine = new StringBuilder( commandLine ).append( ' ' ).append(
                        CTIProjectCoreUtils.quote( Path.fromOSString( inputFileURL.getPath() )
                                .toString() ) ).toString();

                return commandLine;
            }
            catch( Exception x ) {
                // Any failure during generation is logged and null is returned, so no preprocessor
                // run happens for this language.
                ProjectCorePlugin.log( x );
            }

            return null;
        }

        /**
         * GNU and TICLANG counterpart of the TI generator, with the same preconditions and steps
         * but GCC-style flags.
         */
        private static String generateGNUPreprocessorCommand(
                IConfiguration configuration,
                IPath symbolsOutputFilePath,
                IPath sourceFilePath ) {

            // get project information
            ISAFamily isaFamily = ProjectCoreUtils.getISAFamily( configuration );
            // Same null gates as the TI variant; any of them skips the symbol run.
            if(isaFamily == null)
                return null;
            final Version toolVersion = ProjectCoreUtils.getCodegenVersion(
                    configuration, true, true );
            if(toolVersion == null)
                return null;

            // get descriptor
            if( (toolVersion.toolChain != ICommonTypes.ToolChain.GNU)
                    && (toolVersion.toolChain != ICommonTypes.ToolChain.TICLANG))
                return null;
            // Present only as a gate; the command comes from the compiler tool.
            CodegenToolDescriptor toolDescriptor = CodegenToolDiscoveryManager.INSTANCE
                    .getCodegenTool( isaFamily, toolVersion );
            if(toolDescriptor == null)
                return null;

            // get compiler
            ITool compilerTool = CTIProjectCoreUtils.getCompilerTool( configuration.getToolChain() );
            if(compilerTool == null)
                return null;

            // generate command
            try {
                // get compiler flags
                List<String> flagList = ProjectCoreUtils.getExpandedToolFlags( compilerTool );

                // set the preprocessing output file to be the symbols file
                flagList.add( new StringBuilder(
                        "-E -P -dM -o \"" ).append( //$NON-NLS-1$
                        symbolsOutputFilePath ).append( '"' ).toString() );

                // clean up the command flags
                for( Iterator<String> i = flagList.iterator(); i.hasNext(); ) {
                    String flag = i.next();
                    // -include flags are removed first; the check is case-sensitive, so "-include"
                    // is not caught by the "-I" test below.
                    if( flag.startsWith( "-include" )) { //$NON-NLS-1$
                        i.remove();
                    }
                    else if( flag.startsWith( "-I")  //$NON-NLS-1$
                             || flag.startsWith( "-D") ) //$NON-NLS-1$
                    {
                        // Removes -I include paths and -D definitions. The added "-E -P -dM -o"
                        // string begins with "-E" and is kept.
                        i.remove();
                    }
                }

                // use the tool's command-line pattern to generate the command-line
                IManagedCommandLineGenerator clg = compilerTool.getCommandLineGenerator();
                // As in the TI variant, the inputs are left empty and the dummy source is appended
                // afterwards.
                IManagedCommandLineInfo mcli = clg.generateCommandLineInfo(
                        compilerTool,
                        compilerTool.getToolCommand(),
                        flagList.toArray( new String[flagList.size()] ),
                        null,
                        null,
                        null,
                        null,
                        compilerTool.getCommandLinePattern() );
                String commandLine = mcli.getCommandLine();
                // Same macro expansion and null or empty-executable checks as the TI variant.
                commandLine = CTIProjectCoreUtils.expandMacros( commandLine, CTIProjectCoreUtils.getConfiguration(compilerTool));

                // if invalid or partial-path, no-op
                if(commandLine == null)
                    return null;
                else if( commandLine.startsWith( "\"\" " )) //$NON-NLS-1$
                    return null;

                // add input file
                URL inputFileURL = FileLocator.toFileURL( ProjectCorePlugin.getDefault().getBundle()
                        .getEntry( sourceFilePath.toString() ));
                // The dummy source path is quoted and appended as the final argument.
                commandLine = new StringBuilder( commandLine ).append( ' ' ).append(
                        CTIProjectCoreUtils.quote( Path.fromOSString( inputFileURL.getPath() )
                                .toString() ) ).toString();

                return commandLine;
            }
            catch( Exception x ) {
                ProjectCorePlugin.log( x );
            }

            return null;
        }

        /**
         * Determine whether command files have changed since the last refresh.
         * 
         * @param configuration
         * @return true if any command file was added, removed or modified.
         */
        private boolean haveCommandFilesChanged(
                IConfiguration configuration ) {

            // Without a compiler tool or a command-file option this reports no change and leaves
            // the stored map as it is.
            ITool compilerTool = CTIProjectCoreUtils.getCompilerTool( configuration.getToolChain() );
            if(compilerTool == null)
                return false;

            final IOption cmdFileOption = ProjectCoreUtils.getCmdFileOption( compilerTool );
            if(cmdFileOption == null)
                return false;

            // get a combined list of all compiler options files, from compiler and system
            // configuration
            List<String> commandFilePathStrings = new LinkedList<String>();

            {
                // Copies the option's value into a new list before macro expansion, so the
                // option's own value object is not modified here.
                List<String> value = new LinkedList<String>( (List<String>) cmdFileOption
                        .getValue() );

                // Macros in the listed paths are expanded in the context of the option and
                // compiler tool.
                value = CTIProjectCoreUtils.expandMacros( value, cmdFileOption, compilerTool );
                commandFilePathStrings.addAll( value );
            }

            {
                // SysConfig scripts can produce their own compiler-options files, which are added
                // to the list of command files.
                ITool sysConfigTool = CTIProjectCoreUtils.getSysConfigTool( configuration
                        .getToolChain() );
                if(sysConfigTool != null) {
                    SysConfigOutputNameProvider onp = (SysConfigOutputNameProvider) sysConfigTool
                            .getPrimaryOutputType().getNameProvider();
                    // Each project file with the SysConfig script content type is asked for the
                    // options files it generates.
                    for( IFile syscfgFile : ProjectCoreUtils
                            .findAllFilesOfContentType(
                                    "com.ti.common.core.sysConfigScript", project )) //$NON-NLS-1$
                    {
                        for( IPath commandFilePath : onp.getCompilerOptionsFiles( sysConfigTool,
                                new IPath[] { syscfgFile.getLocation() }) ) {
                            // Stored as strings; they are quoted, resolved and checked for
                            // existence in the loop below like the others.
                            commandFilePathStrings.add( commandFilePath.toString() );
                        }
                    }
                }
            }

            // visit command file paths and check their timestamps
            Map<String, Long> pathsToTimestamps_new = new LinkedHashMap<String, Long>();
            File commandFile = null;
            boolean haveChanged = false;

            // A path listed twice ends up as one map entry, because put replaces the earlier one.
            for( String commandFilePathString : commandFilePathStrings ) {

                // construct an absolute pathway, if needed
                IPath commandFilePath = Path.fromOSString( CTIProjectCoreUtils
                        .unquote( commandFilePathString ));
                // Relative paths are resolved against the build directory, which is also the
                // working directory of the preprocessor run.
                if( !commandFilePath.isAbsolute()) {
                    commandFilePath = CTIProjectCoreUtils.getBuildDirectory( configuration ).append( commandFilePath );
                }

                // get file object, skipping files that don't exist
                commandFile = commandFilePath.toFile();
                // Missing files are left out of the new map, following NOTE (1) of
                // CommandFilesState.
                if( !commandFile.isFile())
                    continue;
                // The absolute path string becomes the key, so the same file always maps to the
                // same entry.
                commandFilePathString = commandFilePath.toString();

                // get file's timestamp
                Long commandFileTimestamp = commandFile.lastModified();

                // determine whether this entry has changed
                if( !haveChanged) {
                    // A path not seen before, or seen with a different timestamp, marks a change.
                    // Once one is found, the lookup is skipped for the remaining files.
                    Long lastCommandFileTimestamp = state.commandFilesState.pathsToTimestamps
                            .get( commandFilePathString );
                    if(lastCommandFileTimestamp == null) {
                        haveChanged = true;
                    }
                    else {
                        if( !lastCommandFileTimestamp.equals( commandFileTimestamp )) {
                            haveChanged = true;
                        }
                    }
                }

                // add this entry to the list, which will either replace the existing list or be
                // discarded
                pathsToTimestamps_new.put( commandFilePathString, commandFileTimestamp );
            }

            // Determine whether an entry may have been deleted. If so, we also consider this a
            // modification to the entire state.
            haveChanged = haveChanged
                    || (pathsToTimestamps_new.size() != state.commandFilesState.pathsToTimestamps
                            .size());

            // The size test catches removed files. For example, stored {a=100, b=200} and found
            // {a=100} gives no per-entry change but sizes 1 and 2, so the map is replaced.
            if(haveChanged) {
                // Only a detected change replaces the persisted map; otherwise the newly built map
                // is discarded.
                state.commandFilesState.pathsToTimestamps.clear();
                state.commandFilesState.pathsToTimestamps.putAll( pathsToTimestamps_new );
                state.commandFilesState.isDirty = true;
            }

            // Both loaders use this result to decide whether to reparse.
            return haveChanged;
        }

        /**
         * Writes the core state only if it is dirty, then asks every contributor to persist its
         * own state for this project.
         */
        private void storeState() {

            // store core state
            state.store( getCacheDirPath() );

            // store state of contributers
            for( IProjectCoreDelegateFactory delegate : CommonProjectCorePlugin.getDefault()
                    .getDelegateFactories() ) {

                ILanguageSettingsContributor contributor = delegate.getLanguageSettingsContributor();
                if(contributor == null)
                    continue;

                // Called on every update, whether or not any contributor reported a change.
                contributor.storeState( project );
            }
        }

        private IPath getCacheDirPath() {
            // Per-project working area reserved for this plug-in's identifier, which holds the
            // cache file and both symbol output files.
            IPath cacheDirPath = project.getWorkingLocation( "com.ti.ccstudio.project.core" ); //$NON-NLS-1$

            // if not found, then it doesn't exist, so create it
            File cacheDir = cacheDirPath.toFile();
            // Created on demand, so State.load, State.store and the preprocessor output can rely
            // on the directory existing.
            if( !cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            return cacheDirPath;
        }
    }

    /**
     * Separate files for each language, so the C and C++ runs do not overwrite each other's output
     * or timestamps.
     */
    private static final String SYMBOLS_OUTPUT_FILE_NAME__C = "symbols_c.txt"; //$NON-NLS-1$
    private static final String SYMBOLS_OUTPUT_FILE_NAME__CPP = "symbols_cpp.txt"; //$NON-NLS-1$

    /**
     * Single file holding the serialized State for the project.
     */
    private static final String CACHE_FILE_NAME = "compilerSettings.cache"; //$NON-NLS-1$

    /**
     * Names whose values SymbolData.equals and hashCode ignore. Filled once in the static block
     * below and only read afterwards.
     */
    private static final Set<String> SYMBOLS_IGNORED_FOR_EQUALS = new HashSet<String>();
    static {
        SYMBOLS_IGNORED_FOR_EQUALS.add( "__DATE__" ); //$NON-NLS-1$
        SYMBOLS_IGNORED_FOR_EQUALS.add( "__TIME__" ); //$NON-NLS-1$

    }

    /**
     * Replacement value used for ignored symbols in equals and hashCode.
     */
    private static final String STR_EMPTY = ""; //$NON-NLS-1$

    /**
     * First instance constructed; only that one registers listeners and the indexer participant.
     */
    private static CCSLanguageSettingsProvider instance;

    /**
     * Set once the CDT core bundle is active. While null, update() marks the project initialized
     * without notifying the indexer.
     */
    private static IndexerSynchronizer indexerSynchronizer; // initialized lazily

    /**
     * Once set by disable(), update() returns at once. getSettingEntries still serves whatever
     * State was loaded from the cache.
     */
    private static boolean isDisabled;

    /**
     * Holds back CDT indexer setup for projects until their CompilerSettings has completed a first
     * update.
     */
    private class IndexerSynchronizer extends IndexerSetupParticipant {

        /*
         * (non-Javadoc)
         * @see org.eclipse.cdt.core.index.IndexerSetupParticipant#postponeIndexerSetup(org.eclipse.
         * cdt.core.model.ICProject)
         */
        @Override
        public boolean postponeIndexerSetup( ICProject cProject ) {

            // only CCS projects are of interest
            IProject project = cProject.getProject();
            // Returning false lets the indexer set up at once for any project this provider does
            // not handle.
            if( !ProjectCoreUtils.isCCSProject( project ))
                return false;

            // May create the settings, loading their cache file, if the indexer asks before any
            // project event arrived.
            CompilerSettings cs = getCompilerSettings( project );
            // Postpones until update() sets isInitialized and calls notifyIndexerSetup.
            boolean postponeIndexerSetup = !cs.isInitialized;

            return postponeIndexerSetup;
        }
    }

    public static void disable() {
        // One-way switch; nothing resets it.
        isDisabled = true;
    }

    /**
     * Constructor
     */
    public CCSLanguageSettingsProvider() {

        // Later instances skip registration. Events reach only the first instance, and the static
        // state makes all instances report the same entries.
        if(instance == null) {

            // record reference of first instance
            instance = this;

            // register with project-state providers
            ProjectStateMonitor.INSTANCE.addListener( this );

            // initialize the indexer participant, lazily once the CDT Core bundle is active
            final Bundle cdtCoreBundle = CCorePlugin.getDefault().getBundle();
            // If CDT core is already active, the participant is registered at once; otherwise a
            // bundle listener waits for it.
            if(cdtCoreBundle.getState() == Bundle.ACTIVE) {
                CCorePlugin.getIndexManager().addIndexerSetupParticipant(
                        indexerSynchronizer = new IndexerSynchronizer() );
            }
            else {
                // register bundle listener to perform this work once "CDT Core" is ready
                cdtCoreBundle.getBundleContext().addBundleListener( new BundleListener() {

                    /*
                     * (non-Javadoc)
                     * @see
                     * org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent
                     * )
                     */
                    @Override
                    public void bundleChanged( BundleEvent e ) {
                        // Reacts only to the STARTED event of the CDT core bundle and ignores all
                        // others.
                        if((e.getBundle() == cdtCoreBundle) && (e.getType() == BundleEvent.STARTED)) {
                            // Guards against a second registration if the participant was already
                            // created.
                            if(indexerSynchronizer == null) {
                                IIndexManager indexManager = CCorePlugin.getIndexManager();
                                IndexerSynchronizer synchronizer = new IndexerSynchronizer();
                                indexerSynchronizer = synchronizer;
                                indexManager.addIndexerSetupParticipant( synchronizer );
                            }
                            // Removes itself after the first STARTED event, so this work runs
                            // once.
                            cdtCoreBundle.getBundleContext().removeBundleListener( this );
                        }
                    }
                } );
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider#getId()
     */
    @Override
    public String getId() {
        // Same ID constant as declared above.
        return ID;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider#getName()
     */
    @Override
    public String getName() {
        // Display name from the message bundle.
        return ProjectCoreMessages.languageSettingsProvider_name;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider#getSettingEntries(org.eclipse.cdt.core.settings.model.ICConfigurationDescription,
     * org.eclipse.core.resources.IResource, java.lang.String)
     */
    @Override
    public List<ICLanguageSettingEntry> getSettingEntries(
            ICConfigurationDescription cDescription,
            IResource resource,
            String languageId ) {

        // constrain language options
        boolean isGcc = ("com.ti.ccstudio.core.TIGCCLanguage".equals( languageId ) //$NON-NLS-1$
                || GCCLanguage.getDefault().getId().equals( languageId ));
        // Each language is recognized by the TI-specific or the standard CDT language ID.
        boolean isGpp = ("com.ti.ccstudio.core.TIGPPLanguage".equals( languageId ) //$NON-NLS-1$
                || GPPLanguage.getDefault().getId().equals( languageId ));
        boolean isAsm = "com.ti.ccstudio.core.TIASMLanguage".equals( languageId ) //$NON-NLS-1$
                || AssemblyLanguage.getDefault().getId().equals( languageId );
        // Any other language gets null from this provider.
        if( !(isGcc || isGpp || isAsm)) {
            return null;
        }

        // get the parameters if the configuration description is valid.
        IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription( cDescription );
        // Descriptions that are not managed-build configurations get null.
        if(configuration == null)
            return null;
        // The resource argument is not used: every file in the project gets the same entries.
        IProject project = configuration.getOwner().getProject();

        // get the CCS compiler settings
        CompilerSettings psi = getCompilerSettings( project );

        // visit include paths (16 marks the entry as resolved)
        List<ICLanguageSettingEntry> entries = new LinkedList<ICLanguageSettingEntry>();
        // Reads the current volatile set; the entries reflect the last completed update, or the
        // cached state if none has run yet.
        for( String path : psi.state.includePathsState.allPaths ) {
            // Each path becomes an include-path entry with flag 16, marked as resolved per the
            // comment above.
            entries.add( new CIncludePathEntry( Path.fromOSString( path ),
                    16 ));
        }

        // visit symbols
        for( CompilerSettings.SymbolData symbol : (isGpp ? psi.state.symbolsState_cpp.allSymbols
                : psi.state.symbolsState_c.allSymbols) ) {

            // Assembly and C both use the C symbols; only GPP uses the C++ set. The parsed flags
            // are ORed with 0x10, the same value given to include paths.
            entries.add( new CMacroEntry( symbol.name, symbol.value, symbol.flags
                    | 0x10 ));
        }

        // Returns CDT's pooled copy, so equal lists across calls share one instance.
        return LanguageSettingsStorage.getPooledList( entries );
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ti.ccstudio.project.core.internal.events.AProjectStateAdapter#onProjectUnloaded(org.
     * eclipse.core.resources.IProject)
     */
    @Override
    public void onProjectUnloaded( IProject project ) throws CoreException {

        // forget project
        synchronized( registry ) {
            // Only the in-memory entry is dropped. A later lookup creates new settings and reloads
            // the cache file from disk.
            registry.remove( project );
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * com.ti.ccstudio.project.core.internal.events.AProjectStateAdapter#onProjectLoaded(org.eclipse
     * .cdt.core.settings.model.ICProjectDescription)
     */
    @Override
    public void onProjectLoaded( ICProjectDescription project ) throws CoreException {
        // A newly loaded project stalls its indexer setup until the first update has run.
        updateCompilerSettings( project.getProject(), true );
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ti.ccstudio.project.core.internal.events.AProjectStateAdapter#onActiveConfigurationChanged
     * (org.eclipse.cdt.core.settings.model.ICProjectDescription,
     * org.eclipse.cdt.core.settings.model
     * .ICConfigurationDescription, org.eclipse.cdt.core.settings.model.ICConfigurationDescription)
     */
    @Override
    public void onActiveConfigurationChanged(
            ICProjectDescription project,
            ICConfigurationDescription newActiveConfiguration,
            ICConfigurationDescription previousActiveConfiguration )
            throws CoreException {

        // A configuration switch also stalls the indexer, because the settings may differ
        // entirely.
        updateCompilerSettings( project.getProject(), true );
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ti.ccstudio.project.core.internal.events.AProjectStateAdapter#onConfigurationModified
     * (org.eclipse.cdt.core.settings.model.ICProjectDescription,
     * org.eclipse.cdt.core.settings.model.ICConfigurationDescription)
     */
    @Override
    public void onConfigurationModified(
            ICProjectDescription project,
            ICConfigurationDescription configuration )
            throws CoreException {

        // A configuration edit updates without resetting isInitialized, so the indexer is not held
        // back.
        updateCompilerSettings( project.getProject(), false ); // TODO should stall indexer or not?
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ti.ccstudio.project.core.internal.events.AProjectStateAdapter#onProjectBuild_Pre(org.
     * eclipse.cdt.core.settings.model.ICProjectDescription, int)
     */
    @Override
    public void onProjectBuild_Pre( ICProjectDescription project, int buildKind )
            throws CoreException {

        // Refreshes before a build; command files may have been regenerated.
        updateCompilerSettings( project.getProject(), false ); // TODO should stall indexer or not?
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ti.ccstudio.project.core.internal.events.AProjectStateAdapter#onProjectBuild_Post(org.
     * eclipse.cdt.core.settings.model.ICProjectDescription, int)
     */
    @Override
    public void onProjectBuild_Post( ICProjectDescription project, int buildKind )
            throws CoreException {

        // Refreshes after a build, which may have produced new command or SysConfig files.
        updateCompilerSettings( project.getProject(), false ); // TODO should stall indexer or not?
    }

    /**
     * Common entry for all project events: fetches or creates the project's settings, optionally
     * resets isInitialized, and asks for an update.
     */
    private static void updateCompilerSettings(
            IProject project,
            boolean stallIndexer ) {

        // refresh correlated project-state
        CompilerSettings cs = getCompilerSettings( project );

        // reset the indexer's initialization state
        if(stallIndexer)
            cs.isInitialized = false;

        // From event threads this only schedules the project's UpdateJob; the work happens later
        // in that job.
        cs.update();
    }

    /**
     * Guarded by synchronizing on the map itself in both getCompilerSettings and
     * onProjectUnloaded.
     */
    private static final Map<IProject, CompilerSettings> registry = new HashMap<IProject, CompilerSettings>();

    private static CompilerSettings getCompilerSettings( IProject project ) {

        // Lookup and insertion happen under one lock, so concurrent callers for a project share
        // one CompilerSettings and one UpdateJob.
        synchronized( registry ) {
            CompilerSettings cs = registry.get( project );
            if(cs == null) {
                // The constructor loads the cache file while the lock is held, so other lookups
                // wait for that read.
                registry.put( project, cs = new CompilerSettings( project ) );
            }

            return cs;
        }
    }

}
