/*
 * Describes one facet: an id, the qualified name of the field whose values are counted, a sort
 * order and an optional title.
 */
package com.ixvirix.cx.search;

import javax.xml.namespace.QName;

public class FacetField {

	/**
	 * Lexical is the only sort order there is.
	 */
	public enum Sort {
		Lexical
	}

	private String id;
	private QName field;
	private Sort sort;
	private String title;

	public FacetField(String id, QName field, Sort sort) {
		this.id = id;
		this.field = field;
		this.sort = sort;
	}

	public QName getField() {
		return field;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
