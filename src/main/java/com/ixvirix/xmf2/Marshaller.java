package com.ixvirix.xmf2;

/**
 * Turns an input into another form: parses an XML element into an object,
 * formats an object to an XML writer, or converts text or objects.
 */
public interface Marshaller {

	/**
	 * The context lets a marshaller hand nested values to other marshallers; output may be null.
	 */
	public Object marshal(MarshalContext context, Object input, Object output) throws MarshalException;

}
