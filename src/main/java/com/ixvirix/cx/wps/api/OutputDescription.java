/*
 * Describes one output a process gives: identifier, title and abstract as text, plus an untyped
 * data object for the kind of value.
 */
package com.ixvirix.cx.wps.api;

/**
 * An output a process gives; its data describes the kind of value.
 */
public class OutputDescription {

	private String identifier;
	private String title;
	private String abstrct;
	/**
	 * Typed as Object, so nothing here checks which kind of description it holds; readers test its
	 * class.
	 */
	private Object data;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAbstrct() {
		return abstrct;
	}

	public void setAbstrct(String abstrct) {
		this.abstrct = abstrct;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

}
