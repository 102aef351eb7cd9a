package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses the element a reader is on. A parser starts on its element's start
 * tag and returns on its end tag.
 */
public abstract class StaxParser implements Marshaller {

	@Override
	public Object marshal(MarshalContext context, Object input, Object output) throws MarshalException {
		// A plain XMLStreamReader is wrapped; any other input fails the cast.
		ExtendedXMLStreamReader in = input instanceof ExtendedXMLStreamReader ? (ExtendedXMLStreamReader) input
				: new ExtendedXMLStreamReader((XMLStreamReader) input);
		try {
			return parse(context, in, output);
		} catch (XMLStreamException e) {
			// Names the reader's current element when the error arose, which may lie below the
			// element this parser started on.
			throw new MarshalException("Cannot parse " + in.getName(), e);
		}
	}

	/**
	 * @param out
	 *            the object the parent parser fills
	 * @return the parsed value
	 */
	public abstract Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
			XMLStreamException;

}
