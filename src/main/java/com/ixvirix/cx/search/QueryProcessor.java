package com.ixvirix.cx.search;

import com.ixvirix.cx.Connector;
import com.ixvirix.cx.Entity;

import javax.xml.namespace.QName;

/**
 * Runs a query on a collection or workspace.
 */
public interface QueryProcessor {

	/**
	 * @return the results, {@code null} when the kind of context is not
	 *         handled
	 */
	public Results<Entity> search(Connector context, Query query, QName... names);

}
