/*
 * Describes one service operation: its name, its GET and POST endpoint URLs, and its named
 * parameters.
 */
package com.ixvirix.cx.ows.api;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Operation {

	private String name;
	private URL getURL;
	private URL postURL;
	private List<Parameter> OWSParameters = new ArrayList<Parameter>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public URL getGetURL() {
		return getURL;
	}

	public void setGetURL(URL getURL) {
		this.getURL = getURL;
	}

	public URL getPostURL() {
		return postURL;
	}

	public void setPostURL(URL postURL) {
		this.postURL = postURL;
	}

	public List<Parameter> getOWSParameters() {
		return OWSParameters;
	}

	/**
	 * @return the parameter of that name, {@code null} if there is none
	 */
	public Parameter getOWSParameter(String name) {
		// Scans in list order and returns the first match, so with duplicate names the earlier
		// parameter wins, and a null argument matches nothing.
		for (Parameter parameter : OWSParameters) {
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}

}
