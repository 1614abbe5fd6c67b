/* Stand-in for Eclipse CDT's IIndexManager (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.runtime.CoreException;

public interface IIndexManager {
	/** Update everything below the given elements. */
	int UPDATE_ALL = 0x1;

	/** Requests an index update for the projects of the given elements. */
	void update(ICElement[] tuSelection, int options) throws CoreException;

	void addIndexerSetupParticipant(IndexerSetupParticipant participant);

	/** True while some participant holds back the indexer setup of the project. */
	boolean isIndexerSetupPostponed(ICProject project);
}
