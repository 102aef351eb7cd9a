/*
 * Converts any value to text through Coerce.toString, ignoring context and output; attribute and
 * collection formatting build on it.
 */
package com.ixvirix.xmf2.text;

import com.ixvirix.util.Coerce;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;

/**
 * Converts a value into its text.
 */
public class TextFormatter implements Marshaller {

	@Override
	public Object marshal(MarshalContext context, Object input, Object output) throws MarshalException {
		return Coerce.toString(input);
	}

}
