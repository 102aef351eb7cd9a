package com.ixvirix.xmf2.util;

import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;

/**
 * Hands the input on to the marshaller the context finds for it.
 */
public class ContextDelegatingMarshaller implements Marshaller {

	@Override
	public Object marshal(MarshalContext context, Object input, Object output) throws MarshalException {
		// The context picks the marshaller from this input and output.
		return context.marshal(input, output);
	}

}
