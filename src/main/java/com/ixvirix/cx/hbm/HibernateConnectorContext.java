/*
 * Gives connector objects their connector session and the matching JPA entity manager.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.ConnectorSession;

import javax.persistence.EntityManager;

public interface HibernateConnectorContext {
	public ConnectorSession getConnectorSession();
	public EntityManager getEntityManager();
}
