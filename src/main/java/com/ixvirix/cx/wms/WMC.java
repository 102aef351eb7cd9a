/*
 * Names the elements and attributes used to read and write Web Map Context documents. Most names
 * are in the context namespace under the wmc prefix; the exceptions are the xlink href attribute
 * and LatLonBoundingBox.
 */
package com.ixvirix.cx.wms;

import javax.xml.namespace.QName;

/**
 * Names of the Web Map Context document.
 */
public interface WMC {

	public static final String NAMESPACE = "http://www.opengis.net/context";

	public static final String PREFIX = "wmc";

	/**
	 * This is the href attribute in the xlink namespace. LayerFormatter writes it on
	 * OnlineResource with the server's URI, and RequestOperationParser reads it into the Get and
	 * Post URLs.
	 */
	public static final QName XLINK_HREF = new QName("http://www.w3.org/1999/xlink", "href", "xlink");

	/**
	 * Unlike the other names here, this one has no namespace and no prefix.
	 */
	public static final QName LAT_LON_BOUNDING_BOX = new QName("LatLonBoundingBox");

	public static final QName VIEW_CONTEXT = new QName(NAMESPACE, "ViewContext", PREFIX);

	public static final QName GENERAL = new QName(NAMESPACE, "General", PREFIX);

	public static final QName WINDOW = new QName(NAMESPACE, "Window", PREFIX);

	public static final QName BOUNDING_BOX = new QName(NAMESPACE, "BoundingBox", PREFIX);

	public static final QName TITLE = new QName(NAMESPACE, "Title", PREFIX);

	public static final QName ABSTRACT = new QName(NAMESPACE, "Abstract", PREFIX);

	/**
	 * This is the list element that wraps the Keyword elements. It is not the same as KEYWORDS
	 * below.
	 */
	public static final QName KEYWORD_LIST = new QName(NAMESPACE, "KeywordList", PREFIX);

	public static final QName KEYWORD = new QName(NAMESPACE, "Keyword", PREFIX);

	/** Keywords separated by commas */
	public static final QName KEYWORDS = new QName(NAMESPACE, "Keywords", PREFIX);

	public static final QName LAYER_LIST = new QName(NAMESPACE, "LayerList", PREFIX);

	public static final QName LAYER = new QName(NAMESPACE, "Layer", PREFIX);

	public static final QName SERVER = new QName(NAMESPACE, "Server", PREFIX);

	public static final QName ONLINE_RESOURCE = new QName(NAMESPACE, "OnlineResource", PREFIX);

	public static final QName NAME = new QName(NAMESPACE, "Name", PREFIX);

	public static final QName SRS = new QName(NAMESPACE, "SRS", PREFIX);

}
