/*
 * Pairs one value of a facet field with the number of matches that carry it; its fields are set
 * once in the constructor.
 */
package com.ixvirix.cx.search;

public class FacetCount {

	private FacetField field;
	private Object value;
	private int count;

	public FacetCount(FacetField field, Object value, int count) {
		this.field = field;
		this.value = value;
		this.count = count;
	}

	public FacetField getField() {
		return field;
	}

	public Object getValue() {
		return value;
	}

	public int getCount() {
		return count;
	}

}
