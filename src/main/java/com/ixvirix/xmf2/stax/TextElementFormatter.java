/*
 * A DynamicFormatter whose only child entry writes the value's text inside the given tag. Since
 * the entry has no property, it receives the value or collection item itself, one element per
 * non-null item.
 */
package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Writes a value as an element holding its text.
 */
public class TextElementFormatter extends DynamicFormatter {

	public TextElementFormatter(QName tag) {
		super(tag);
		addFormatter(new StaxFormatter() {
			@Override
			public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer)
					throws MarshalException, XMLStreamException {
				writer.text(object);
				return writer;
			}
		});
	}

	public TextElementFormatter(String namespaceURI, String localPart, String prefix) {
		this(new QName(namespaceURI, localPart, prefix));
	}

}
