package com.ixvirix.geo.shape;

import com.ixvirix.util.Coerce;

import java.io.IOException;
import java.util.Date;

/**
 * A field of a dBase III file.
 */
public class DBFField {

	private String name;
	private char type;
	private int length;
	private int decimalCount;

	public DBFField(String name, char type, int length, int decimalCount) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.decimalCount = decimalCount;
	}

	public String getName() {
		return name;
	}

	public int getLength() {
		return length;
	}

	public Object getDefaultValue() {
		return null;
	}

	/**
	 * @return String for C, Double for F and N with decimals, Integer or Long
	 *         for N without, Boolean for L, Date for D
	 */
	public Class<?> getValueClass() {
		switch (type) {
		case 'F':
			return Double.class;
		case 'N':
			if (decimalCount > 0) {
				return Double.class;
			}
			// Up to 9 digits always fits an int (999,999,999 < 2^31-1); longer fields use Long.
			return length <= 9 ? Integer.class : Long.class;
		case 'L':
			return Boolean.class;
		case 'D':
			return Date.class;
		default:
			// C and every unknown type are read as text.
			return String.class;
		}
	}

	/**
	 * @return the value of the text, {@code null} when it is blank or an
	 *         overflow ({@code *}) or unknown ({@code ?}) mark
	 * @throws IOException
	 *             when the text is not of the field's type
	 */
	public Object parse(String text) throws IOException {
		String value = text == null ? "" : text.trim();
		// Matches empty text and text made only of * or ?, e.g. "****" for an overflowed number.
		if (value.matches("[*?]*")) {
			return null;
		}
		Object result = Coerce.toType(value, getValueClass());
		// Coerce gives null when conversion fails; here that becomes an IOException.
		if (result == null) {
			throw new IOException("Invalid value of field " + name + ": " + value);
		}
		return result;
	}

}
