package com.ixvirix.cx;

import java.util.ArrayList;
import java.util.List;

/**
 * The connector factories a session opens connectors with.
 */
public class ConnectorService {

	private List<ConnectorFactory> factories = new ArrayList<ConnectorFactory>();

	/**
	 * The list is returned live, and factories are added to it directly.
	 */
	public List<ConnectorFactory> getFactories() {
		return factories;
	}

}
