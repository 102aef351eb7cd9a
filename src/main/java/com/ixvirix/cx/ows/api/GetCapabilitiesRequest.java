/*
 * Carries the parameters of a capabilities request as plain fields, with single values as strings
 * and repeated values as lists.
 */
package com.ixvirix.cx.ows.api;

import java.util.ArrayList;
import java.util.List;

public class GetCapabilitiesRequest {

	private String outputFormat;
	private String version;
	private String service;
	private String language;
	/**
	 * These lists are returned live and have no setters, so they are filled through their getters.
	 * They start empty and are never null.
	 */
	private List<String> versions = new ArrayList<String>();
	private List<String> sections = new ArrayList<String>();
	private List<String> formats = new ArrayList<String>();

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public List<String> getVersions() {
		return versions;
	}

	public List<String> getSections() {
		return sections;
	}

	public List<String> getFormats() {
		return formats;
	}

}
