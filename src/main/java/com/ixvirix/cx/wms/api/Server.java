package com.ixvirix.cx.wms.api;

import java.net.URI;

/**
 * A map server: the address of its GetMap requests, its service type, version
 * and title.
 */
public class Server {

	/**
	 * Every field is fixed at construction, since there are no setters.
	 */
	private URI uri;
	private String service;
	private String version;
	private String title;

	public Server(URI uri, String service, String version, String title) {
		this.uri = uri;
		this.service = service;
		this.version = version;
		this.title = title;
	}

	/**
	 * Base address that GetMap parameters are appended to. It may already carry a query.
	 */
	public URI getUri() {
		return uri;
	}

	public String getService() {
		return service;
	}

	public String getVersion() {
		return version;
	}

	public String getTitle() {
		return title;
	}

}
