/*
 * Marshals with the marshaller of the first case whose test passes, trying cases in the order they
 * were added and delegating with the same context, input and output. Adding an existing test again
 * replaces its marshaller but keeps its place in that order.
 */
package com.ixvirix.xmf2.util;

import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.MarshallerFinder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Marshals with the first case whose test passes.
 */
public class SwitchFormatter implements Marshaller {

	private Map<MarshallerFinder.Test, Marshaller> cases = new LinkedHashMap<MarshallerFinder.Test, Marshaller>();

	public void addCase(MarshallerFinder.Test test, Marshaller marshaller) {
		cases.put(test, marshaller);
	}

	@Override
	public Object marshal(MarshalContext context, Object input, Object output) throws MarshalException {
		for (Map.Entry<MarshallerFinder.Test, Marshaller> entry : cases.entrySet()) {
			if (entry.getKey().evaluate(context, input, output)) {
				return entry.getValue().marshal(context, input, output);
			}
		}
		// Reached when no case exists or every test returned false, so an empty formatter fails on
		// every input.
		throw new MarshalException("No case for " + input);
	}

}
