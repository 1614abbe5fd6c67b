/* Stand-in for Eclipse CDT's PDOMManager (not available here): tracks index update requests and setup participants; no indexer runs here. */
package org.eclipse.cdt.internal.core.pdom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.index.IndexerSetupParticipant;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;

public class PDOMManager implements IIndexManager, IndexerSetupParticipant.Listener {
	private final List<IndexerSetupParticipant> fParticipants = new ArrayList<>();
	/** Projects whose update waits for the participants, with the requested options. */
	private final Map<ICProject, Integer> fPostponed = new LinkedHashMap<>();
	/** Projects whose update has been handed on (set up and requested). */
	private final Set<ICProject> fUpdated = new LinkedHashSet<>();

	@Override
	public synchronized void update(ICElement[] tuSelection, int options) {
		for (ICElement element : tuSelection) {
			ICProject project = element == null ? null : element.getCProject();
			if (project == null)
				continue;
			if (isIndexerSetupPostponed(project))
				fPostponed.merge(project, options, (a, b) -> a | b);
			else
				fUpdated.add(project);
		}
	}

	@Override
	public synchronized void addIndexerSetupParticipant(IndexerSetupParticipant participant) {
		if (!fParticipants.contains(participant)) {
			fParticipants.add(participant);
			participant.addListener(this);
		}
	}

	@Override
	public synchronized boolean isIndexerSetupPostponed(ICProject project) {
		for (IndexerSetupParticipant participant : fParticipants)
			if (participant.postponeIndexerSetup(project))
				return true;
		return false;
	}

	@Override
	public synchronized void indexerSetupReady(IndexerSetupParticipant participant, ICProject project) {
		if (fPostponed.containsKey(project) && !isIndexerSetupPostponed(project)) {
			fPostponed.remove(project);
			fUpdated.add(project);
		}
	}
}
