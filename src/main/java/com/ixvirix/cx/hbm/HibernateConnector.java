/*
 * Base for connector objects carrying a HibernateConnectorContext; close does nothing, and the
 * context stays null until setConnectorContext is called.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.Connector;

public class HibernateConnector implements Connector {
	private HibernateConnectorContext connectorContext;

	public void close() {
	}

	public HibernateConnectorContext getConnectorContext() {
		return connectorContext;
	}

	public void setConnectorContext(HibernateConnectorContext connectorContext) {
		this.connectorContext = connectorContext;
	}
}
