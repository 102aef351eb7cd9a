/*
 * Formats a value as text, joining the non-null items of a collection with a comma and a space.
 */
package com.ixvirix.xmf2.text;

import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;

import java.util.Collection;

/**
 * Joins the items of a collection with ", ".
 */
public class StringCollectionFormatter extends TextFormatter {

	@Override
	public Object marshal(MarshalContext context, Object input, Object output) throws MarshalException {
		if (!(input instanceof Collection)) {
			// A null value gives the empty string.
			return input == null ? "" : super.marshal(context, input, output);
		}
		StringBuilder result = new StringBuilder();
		for (Object item : (Collection<?>) input) {
			if (item != null) {
				// The separator depends on the text written so far, not on the item's position, so
				// leading items with empty text add no separators.
				result.append(result.length() > 0 ? ", " : "").append(super.marshal(context, item, output));
			}
		}
		return result.toString();
	}

}
