package com.ixvirix.cx.ows;

import javax.xml.namespace.QName;

/**
 * Names of the OGC Web Services Common schema.
 */
public interface OWS {

	public static final String NAMESPACE = "http://www.opengis.net/ows";

	/**
	 * Only the local parts of these names are used when bounding boxes are parsed.
	 */
	public static final QName LOWER_CORNER = new QName(NAMESPACE, "LowerCorner", "ows");

	public static final QName UPPER_CORNER = new QName(NAMESPACE, "UpperCorner", "ows");

}
