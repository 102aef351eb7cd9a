package com.ixvirix.cx.wfs.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A WFS request. Each of its {@code namespaces} (a prefix and a URI) is
 * declared on the request when it is written.
 */
public abstract class WfsRequest {

	private String version;
	private String service;
	private String outputFormat;
	/**
	 * Each QName is used only as a prefix and URI pair. Entries with an empty prefix are not
	 * declared.
	 */
	private List<QName> namespaces = new ArrayList<QName>();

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

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public List<QName> getNamespaces() {
		return namespaces;
	}

}
