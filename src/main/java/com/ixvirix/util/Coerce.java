package com.ixvirix.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Converts values between types. Nothing here throws: a value that cannot be
 * converted gives {@code null}, or the default where one is given.
 */
public class Coerce {

	/**
	 * XXX writes offsets as +01:00, or Z for UTC.
	 */
	private static final String ISO_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	private static final String[] DATE_FORMATS = { ISO_DATE_TIME, "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd" };

	/**
	 * @return the text of the value; dates in ISO 8601
	 */
	public static String toString(Object value) {
		if (value instanceof Calendar) {
			value = ((Calendar) value).getTime();
		}
		if (value instanceof Date) {
			// A new format on each call, as SimpleDateFormat is not thread-safe; it uses the JVM's
			// default time zone.
			return new SimpleDateFormat(ISO_DATE_TIME).format((Date) value);
		}
		return value == null ? null : value.toString();
	}

	public static String toString(Object value, String defaultValue) {
		String result = toString(value);
		return result == null ? defaultValue : result;
	}

	public static Integer toInteger(Object value) {
		Long result = toLong(value);
		// intValue wraps large values: 4294967297 gives 1.
		return result == null ? null : result.intValue();
	}

	public static int toInteger(Object value, int defaultValue) {
		Integer result = toInteger(value);
		return result == null ? defaultValue : result;
	}

	private static Long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return Long.valueOf(value.toString().trim());
		} catch (RuntimeException e) {
			// Decimal text is truncated toward zero: "2.7" gives 2 and "1e3" gives 1000.
			Double result = toDouble(value);
			return result == null ? null : result.longValue();
		}
	}

	public static Double toDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			// Also accepts "NaN" and "Infinity".
			return Double.valueOf(value.toString().trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static double toDouble(Object value, double defaultValue) {
		Double result = toDouble(value);
		return result == null ? defaultValue : result;
	}

	public static Float toFloat(Object value) {
		Double result = toDouble(value);
		return result == null ? null : result.floatValue();
	}

	/**
	 * @return true for true, a non-zero number or true/t/yes/y/1/on; false for
	 *         false, zero or false/f/no/n/0/off; {@code null} otherwise
	 */
	public static Boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof Number) {
			// NaN is not 0, so it gives true.
			return ((Number) value).doubleValue() != 0;
		} else if (value != null) {
			String text = value.toString().trim().toLowerCase();
			if (text.matches("true|t|yes|y|1|on")) {
				return true;
			} else if (text.matches("false|f|no|n|0|off")) {
				return false;
			}
		}
		return null;
	}

	public static boolean toBoolean(Object value, boolean defaultValue) {
		Boolean result = toBoolean(value);
		return result == null ? defaultValue : result;
	}

	/**
	 * @return a date, a calendar's time, a number of milliseconds or a text in
	 *         ISO 8601, {@code yyyy-MM-dd HH:mm:ss} or {@code yyyyMMdd} form
	 */
	public static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		} else if (value instanceof Calendar) {
			return ((Calendar) value).getTime();
		} else if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		} else if (value != null) {
			String text = value.toString().trim();
			for (String format : DATE_FORMATS) {
				SimpleDateFormat parser = new SimpleDateFormat(format);
				// Strict parsing rejects out-of-range fields such as month 13 instead of rolling
				// them over.
				parser.setLenient(false);
				ParsePosition position = new ParsePosition(0);
				Date result = parser.parse(text, position);
				// The whole text must be consumed, not just a prefix.
				if (result != null && position.getIndex() == text.length()) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * @return the value converted to a known type (text, number, boolean,
	 *         date, enum), {@code null} when that fails; the value itself for
	 *         any other type or no type
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object toType(Object value, Class<?> type) {
		// Null, no type and a value already of the type return the value unchanged.
		if (value == null || type == null || type.isInstance(value)) {
			return value;
		} else if (type == String.class) {
			return toString(value);
		} else if (type == Integer.class || type == int.class) {
			return toInteger(value);
		} else if (type == Long.class || type == long.class) {
			return toLong(value);
		} else if (type == Double.class || type == double.class) {
			return toDouble(value);
		} else if (type == Float.class || type == float.class) {
			return toFloat(value);
		} else if (type == Boolean.class || type == boolean.class) {
			return toBoolean(value);
		} else if (type == Date.class) {
			return toDate(value);
		} else if (type.isEnum()) {
			try {
				// Matches a constant's exact name, case-sensitive.
				return Enum.valueOf((Class<Enum>) type, value.toString().trim());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		// Other target types get the value back unconverted.
		return value;
	}

}
