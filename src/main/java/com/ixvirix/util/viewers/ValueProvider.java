package com.ixvirix.util.viewers;

import javax.xml.namespace.QName;

/**
 * Reads a named property of an object.
 */
public interface ValueProvider {

	/**
	 * The element may be any object, and the property is named by a qualified name.
	 */
	public Object getValue(Object element, QName property);

}
