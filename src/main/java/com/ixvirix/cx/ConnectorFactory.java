package com.ixvirix.cx;

/**
 * Opens connectors (workspaces, collections, entities) from specs.
 */
public interface ConnectorFactory {

	/**
	 * Tells whether this factory opens connectors for the spec.
	 */
	public boolean accepts(ConnectionSpec spec);

	/**
	 * @return the connector, {@code null} when the spec is not accepted or
	 *         nothing is found
	 */
	public Connector getConnector(ConnectorSession session, ConnectionSpec spec);

}
