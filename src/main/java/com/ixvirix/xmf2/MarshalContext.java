package com.ixvirix.xmf2;

import com.ixvirix.xmf2.util.CompositeModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Marshals objects with the marshallers of a module and the modules it
 * requires. An {@code InputStream} input is parsed as XML, an
 * {@code OutputStream} output receives the formatted XML.
 */
public class MarshalContext {

	/**
	 * Each context has its own configuration, so modules are created anew for each context.
	 */
	private Configuration configuration = new Configuration();
	private Map<String, Object> properties = new HashMap<String, Object>();

	public MarshalContext(Class<? extends CompositeModule> module) {
		configuration.require(module);
	}

	public Object marshal(Object input) {
		// A null output lets finders choose a marshaller from the input alone.
		return marshal(input, null);
	}

	/**
	 * @return the result of the marshaller found for them, {@code null} for a
	 *         {@code null} input
	 */
	public Object marshal(Object input, Object output) {
		// Null returns before any finder is asked, so no marshaller ever receives a null input.
		if (input == null) {
			return null;
		}
		Marshaller marshaller = configuration.find(this, input, output);
		if (marshaller == null) {
			// The message names the output type as "null" when there is no output.
			throw new MarshalException("No marshaller for " + input.getClass().getName() + " to "
					+ (output == null ? null : output.getClass().getName()));
		}
		return marshaller.marshal(this, input, output);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Properties are shared by all marshallers called through this context.
	 */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

}
