package com.ixvirix.cx.wfs.api;

import org.w3c.dom.Element;

/**
 * A DescribeFeatureType response: the XML schema of the feature types.
 */
public class DescribeFeatureResponse {

	/**
	 * The whole schema element as read, not just its content. The formatter writes this element in
	 * place of the response.
	 */
	private Element schema;

	public Element getSchema() {
		return schema;
	}

	public void setSchema(Element schema) {
		this.schema = schema;
	}

}
