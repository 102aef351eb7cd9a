package com.ixvirix.cx;

/**
 * A connection to a data source component (workspace, collection, entity).
 */
public interface Connector {

	/**
	 * Releases the connector; an implementation may leave this empty.
	 */
	public void close();

}
