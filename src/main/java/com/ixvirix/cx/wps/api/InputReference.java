package com.ixvirix.cx.wps.api;

/**
 * An input given by reference: the resource at href, fetched with the body
 * when there is one.
 */
public class InputReference {

	private String schema;
	private String href;
	/**
	 * Parsed by BodyParser into a DOM element or into text. Only schema and href are written back.
	 */
	private Object body;

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

}
