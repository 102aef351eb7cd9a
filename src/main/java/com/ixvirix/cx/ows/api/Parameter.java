/*
 * A named parameter with its list of values. The no-argument constructor leaves the name null.
 */
package com.ixvirix.cx.ows.api;

import java.util.ArrayList;
import java.util.List;

public class Parameter {

	private String name;
	/**
	 * The values list is returned live and is never null.
	 */
	private List<String> values = new ArrayList<String>();

	public Parameter() {
	}

	public Parameter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getValues() {
		return values;
	}

}
