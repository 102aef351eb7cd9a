package com.ixvirix.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	/**
	 * Whitespace-only text counts as not empty here.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * @return the trimmed parts of the text between the separators, none for
	 *         an empty text
	 */
	public static String[] split(String s, char separator) {
		List<String> result = new ArrayList<String>();
		if (isNotEmpty(s)) {
			// The separator is quoted so that '.' or '|' match literally; limit -1 keeps trailing
			// empty parts, so "a, b,," gives "a", "b", "", "".
			for (String part : s.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1)) {
				result.add(part.trim());
			}
		}
		return result.toArray(new String[0]);
	}

}
