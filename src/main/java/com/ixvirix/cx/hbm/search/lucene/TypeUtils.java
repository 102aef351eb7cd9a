package com.ixvirix.cx.hbm.search.lucene;

import com.ixvirix.cx.hbm.search.lucene.TypeSystem.Type;
import com.ixvirix.util.Coerce;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.DateTools.Resolution;

/**
 * Utility functions for dealing with types
 */
public class TypeUtils {
	
	/**
	 * Parse a string into a value object defined by the type flag
	 * 
	 * @param type the flage
	 * @param str the string
	 * @return the object
	 */
	public static Object parse(Type type, String str) {
		Object result = null;
		try {
			// A null type throws here inside the try and so also yields the raw string.
			switch (type) {
				case Bool : // boolean
					result = Coerce.toBoolean(str);
					break;
				case Date : // dates
					result = DateTools.stringToDate(str);
					break;
				case String : // string
					result = str;
					break;
				case Text : // string
					result = str;
					break;
				case Double : // floating point
					result = NumberUtils.SortableStr2double(str);
					break;
				case Float : // floating point
					result = NumberUtils.SortableStr2float(str);
					break;
				case Int : // integer
				case Short : // restricted integer
				case Uint : // unsigned integer
				case Ushort : // unsigned restricted integer
					// All integer kinds decode with the same int encoding that format writes.
					result = Coerce.toInteger(NumberUtils.SortableStr2int(str));
					break;
			}
		} catch (Exception e) {
			// Any failure falls back to the raw string, so callers can get a String for a numeric
			// or date type.
			e.printStackTrace();
			// well, if anything happens assume as string
			result = str;
		}
		return result;
	}

	/**
	 * Format a value object according to the type flag
	 * 
	 * @param type type flag
	 * @param o the value
	 * @return the string
	 */
	public static String format(Type type, Object o) {
		String result = null;
		// Unlike parse, nothing here is caught, so a failed coercion reaches the caller.
		switch (type) {
			case Bool : // boolean
				result = Coerce.toString(Coerce.toBoolean(o));
				break;
			case Date : // dates
				// Dates are cut to whole seconds, so parsing returns the time without
				// milliseconds.
				result = DateTools.dateToString(Coerce.toDate(o), Resolution.SECOND);
				break;
			case String : // string
			case Text : // string
				result = Coerce.toString(o);
				break;
			case Double : // floating point
				result = NumberUtils.double2sortableStr(Coerce.toDouble(o));
				break;
			case Float : // floating point
				result = NumberUtils.float2sortableStr(Coerce.toFloat(o));
				break;
			case Int : // integer
			case Short : // restricted integer
			case Uint : // unsigned integer
			case Ushort : // unsigned restricted integer
				result = NumberUtils.int2sortableStr(Coerce.toInteger(o));
				break;
		}
		return result;
	}
}
