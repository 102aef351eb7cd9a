package com.ixvirix.cx.wps.api;

import com.ixvirix.util.Coerce;

/**
 * A literal value with its unit of measure and data type.
 */
public class LiteralData {

	/**
	 * The text of a LiteralData element. In a description, a non-null value becomes the single
	 * allowed value and null allows any value.
	 */
	private Object value;
	private String uom;
	private String dataType;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getUom() {
		return uom;
	}

	public void setUom(String uom) {
		this.uom = uom;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return the value as text, which a LiteralData element holds
	 */
	@Override
	public String toString() {
		return Coerce.toString(value, "");
	}

}
