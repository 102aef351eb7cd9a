/*
 * Writes one attribute on the element the writer has open, from the text the wrapped text
 * formatter makes of the object, and returns the writer as format requires.
 */
package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.text.TextFormatter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Writes a value as an attribute of the open element.
 */
public class AttributeFormatter extends StaxFormatter {

	private TextFormatter formatter;
	private QName attribute;

	public AttributeFormatter(TextFormatter formatter, QName attribute) {
		this.formatter = formatter;
		this.attribute = attribute;
	}

	@Override
	public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
			XMLStreamException {
		// The text formatter gets the writer as its output, and this call must come before any
		// child content of the open element.
		writer.attribute(attribute, formatter.marshal(ctx, object, writer));
		return writer;
	}

}
