package com.ixvirix.functor.core;

import com.ixvirix.functor.Functor;
import com.ixvirix.functor.FunctorContext;

import java.util.regex.Pattern;

/**
 * Matches a whole value against a pattern, ignoring case: {@code *} and
 * {@code %} match any run of characters, {@code _} one character, and a
 * backslash makes the next character plain.
 */
public class BinaryLike implements Functor {

	@Override
	public Object evaluate(FunctorContext context, Object... args) {
		if (args[0] == null || args[1] == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		String like = args[1].toString();
		for (int i = 0; i < like.length(); i++) {
			char c = like.charAt(i);
			// A trailing backslash has no next character and falls through to match itself.
			if (c == '\\' && i + 1 < like.length()) {
				regex.append(Pattern.quote(String.valueOf(like.charAt(++i))));
			} else if (c == '*' || c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				// Each other character is quoted, so regex characters such as . or + match only
				// themselves.
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets a wild card span line breaks; matches() anchors the pattern to the whole
		// value.
		Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		return pattern.matcher(args[0].toString()).matches();
	}

}
