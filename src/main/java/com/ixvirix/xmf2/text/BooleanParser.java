/*
 * Converts text through Coerce.toBoolean; null input gives null.
 */
package com.ixvirix.xmf2.text;

import com.ixvirix.util.Coerce;

public class BooleanParser extends TextParser {

	@Override
	protected Object parse(String text) {
		return Coerce.toBoolean(text);
	}

}
