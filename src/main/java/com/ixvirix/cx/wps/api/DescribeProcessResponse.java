/*
 * Holds the reply to a DescribeProcess request: language, service and version values plus the
 * process descriptions, all as mutable fields with no checks.
 */
package com.ixvirix.cx.wps.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The process descriptions a DescribeProcess request returns.
 */
public class DescribeProcessResponse {

	private String language;
	private String service;
	private String version;
	/**
	 * Starts empty and has no setter; descriptions are added through the list getDescriptions
	 * returns.
	 */
	private List<ProcessDescription> descriptions = new ArrayList<ProcessDescription>();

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

	public List<ProcessDescription> getDescriptions() {
		return descriptions;
	}

}
