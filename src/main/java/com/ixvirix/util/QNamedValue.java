/*
 * Pairs a qualified XML name with a value of any type; both are null until set.
 */
package com.ixvirix.util;

import javax.xml.namespace.QName;

/**
 * A value with a qualified name.
 */
public class QNamedValue {

	private QName name;
	private Object value;

	public QName getName() {
		return name;
	}

	public void setName(QName name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

}
