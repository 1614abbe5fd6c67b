/* Stand-in for Eclipse CDT's IndexerSetupParticipant (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.index;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.ICProject;

/** May hold back a project's indexer setup until {@link #notifyIndexerSetup} is called. */
public abstract class IndexerSetupParticipant {
	/** Receives the notifications of this participant (the index manager). */
	public interface Listener {
		void indexerSetupReady(IndexerSetupParticipant participant, ICProject project);
	}

	private final List<Listener> fListeners = new ArrayList<>();

	public boolean postponeIndexerSetup(ICProject project) {
		return false;
	}

	/** Tells the index manager that this participant no longer needs to postpone the project. */
	public final void notifyIndexerSetup(ICProject project) {
		Listener[] listeners;
		synchronized (fListeners) {
			listeners = fListeners.toArray(new Listener[0]);
		}
		for (Listener l : listeners)
			l.indexerSetupReady(this, project);
	}

	public final void addListener(Listener listener) {
		synchronized (fListeners) {
			fListeners.add(listener);
		}
	}
}
