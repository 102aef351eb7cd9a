/*
 * Reads the reader's current element into a DOM document and returns the root element, or, when
 * built with element false, its first child element, else its text.
 */
package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses an element into DOM: the element itself, or its content (its first
 * child element, else its text).
 */
public class StaxNodeParser extends StaxParser {

	private boolean element;

	public StaxNodeParser(boolean element) {
		this.element = element;
	}

	@Override
	public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
			XMLStreamException {
		Element root = StaxUtils.readCurrentLevel(in).getDocumentElement();
		if (element) {
			return root;
		}
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				return child;
			}
		}
		// getTextContent joins the text of all descendants; after trimming, an element holding
		// only whitespace yields the empty string.
		return root.getTextContent().trim();
	}

}
