package com.ixvirix.cx.wps.api;

/**
 * A complex value, such as a geometry, or the formats a process accepts for one.
 */
public class ComplexData {

	/**
	 * In an Execute input, the payload as the context parsed it. In a description it is null and
	 * only the format fields are set.
	 */
	private Object data;
	private String mimeType;
	private String encoding;
	private String schema;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

}
