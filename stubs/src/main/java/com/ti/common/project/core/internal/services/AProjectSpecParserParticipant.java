/* Stand-in for the platform plug-in's AProjectSpecParserParticipant (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.services;

import com.ti.common.project.core.services.IServiceCallback;

import org.w3c.dom.Node;

/** Handles product-specific parts of a project node in a project spec. */
public abstract class AProjectSpecParserParticipant {

	/**
	 * @param projectNode the project element of the spec
	 * @param cmd the creation command made from that element
	 * @return false when the spec is not acceptable; the reason went to the callback
	 */
	public abstract boolean processSpec(Node projectNode, IProjectCreationCommand cmd, IServiceCallback callback);
}
