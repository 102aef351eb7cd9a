/*
 * Holds a DescribeProcess request as plain mutable fields: its language, service and version
 * values and the identifiers of the processes to describe.
 */
package com.ixvirix.cx.wps.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A WPS DescribeProcess request: the identifiers of the processes to describe.
 */
public class DescribeProcessRequest {

	private String language;
	private String service;
	private String version;
	/**
	 * Created empty and never replaced; there is no setter, so callers add to the list
	 * getIdentifiers returns.
	 */
	private List<String> identifiers = new ArrayList<String>();

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<String> getIdentifiers() {
		return identifiers;
	}

}
