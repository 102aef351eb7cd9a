/*
 * Base for formatters that write to a StAX writer: marshal adapts the output, wrapping a plain
 * XMLStreamWriter, then delegates to format and turns an XMLStreamException into a
 * MarshalException.
 */
package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes an object to an XML writer.
 */
public abstract class StaxFormatter implements Marshaller {

	@Override
	public Object marshal(MarshalContext context, Object input, Object output) throws MarshalException {
		// An output that is neither kind of writer fails the cast here.
		ExtendedXMLStreamWriter writer = output instanceof ExtendedXMLStreamWriter ? (ExtendedXMLStreamWriter) output
				: new ExtendedXMLStreamWriter((XMLStreamWriter) output);
		try {
			return format(context, input, writer);
		} catch (XMLStreamException e) {
			throw new MarshalException("Cannot format " + input, e);
		}
	}

	/**
	 * @return the writer
	 */
	public abstract Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer)
			throws MarshalException, XMLStreamException;

}
