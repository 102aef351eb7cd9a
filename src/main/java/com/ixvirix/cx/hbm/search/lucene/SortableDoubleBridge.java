package com.ixvirix.cx.hbm.search.lucene;

import com.ixvirix.util.Coerce;

import org.hibernate.search.bridge.builtin.StringBridge;

/**
 * Bridge that sorts doubles lexigraphically
 */
public class SortableDoubleBridge extends StringBridge {

	/**
	 * Convet a lexigraphically sortable string to a number
	 */
	@Override
	public Object stringToObject(String stringValue) {
		// Reverses objectToString, so the stored value must have been written with
		// double2sortableStr.
		return Coerce.toDouble(NumberUtils.SortableStr2double(stringValue));
	}

	/**
	 * Convert a number to a lexigraphically sortable string
	 */
	@Override
	public String objectToString(Object object) {
		return NumberUtils.double2sortableStr(Coerce.toDouble(object));
	}
}
