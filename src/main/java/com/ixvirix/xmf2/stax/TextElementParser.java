package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.text.TextParser;

import javax.xml.stream.XMLStreamException;

/**
 * Parses the text of an element, through a text parser when one is given; with
 * a bean type, the text goes into a property of the new bean, which is the
 * result.
 */
public class TextElementParser extends DynamicParser {

	private TextParser parser;
	private String property;

	public TextElementParser() {
	}

	public TextElementParser(TextParser parser) {
		this.parser = parser;
	}

	/**
	 * The property is set from the raw text, since this constructor takes no text parser.
	 */
	public TextElementParser(Class<?> type, String property) {
		super(type);
		this.property = property;
	}

	@Override
	public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
			XMLStreamException {
		// Returns the new bean when a type is given; the property is set on it.
		Object instance = startTag(ctx, in, out);
		Object value = StaxUtils.getText(in);
		if (parser != null) {
			// The text parser gets the same out as this parser.
			value = parser.marshal(ctx, value, out);
		}
		if (property != null) {
			// The bean, not the text, becomes the value.
			BeanProperties.set(instance, property, value);
			value = instance;
		}
		// endTag receives the final value, bean or text.
		return endTag(ctx, in, out, value);
	}

}
