/*
 * Names a field to sort on and whether the order is descending; both are fixed at construction.
 */
package com.ixvirix.cx.search;

import javax.xml.namespace.QName;

public class SortField {

	private QName field;
	private boolean reverse;

	/**
	 * @param reverse
	 *            {@code true} sorts descending
	 */
	public SortField(QName field, boolean reverse) {
		this.field = field;
		this.reverse = reverse;
	}

	public QName getField() {
		return field;
	}

	public boolean isReverse() {
		return reverse;
	}

}
