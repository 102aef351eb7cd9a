package com.ixvirix.cx.wps.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A WPS Execute request: the process to run and its inputs.
 */
public class ExecuteRequest {

	private String identifier;
	/**
	 * One entry per wps:Input under DataInputs. The list is never null and is returned live.
	 */
	private List<Input> dataInputs = new ArrayList<Input>();

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public List<Input> getDataInputs() {
		return dataInputs;
	}

}
