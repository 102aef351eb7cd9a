package com.ixvirix.xmf2.text;

import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;

/**
 * Converts a text into a value; this one keeps the text.
 */
public class TextParser implements Marshaller {

	@Override
	public Object marshal(MarshalContext context, Object input, Object output) throws MarshalException {
		// Null stays null without calling parse, so subclasses always get non-null text.
		return input == null ? null : parse(input.toString());
	}

	protected Object parse(String text) {
		return text;
	}

}
