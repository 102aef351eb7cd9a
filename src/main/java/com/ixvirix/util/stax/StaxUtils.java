/*
 * Reads the current element from a StAX stream, either as joined text or as a standalone DOM
 * document. Both methods expect the reader on the element's start tag and leave it on the matching
 * end tag.
 */
package com.ixvirix.util.stax;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StaxUtils {

	/**
	 * Reads the text of the current element and of its children, trimmed; the
	 * reader is left on the element's end tag.
	 */
	public static String getText(XMLStreamReader in) throws XMLStreamException {
		StringBuilder text = new StringBuilder();
		// Counts the open elements, starting with the current one. For <a>x<b>y</b> z</a> it
		// appends x, y and ' z', giving 'xy z'.
		int open = 1;
		while (open > 0) {
			int event = in.next();
			if (event == XMLStreamReader.START_ELEMENT) {
				open++;
			} else if (event == XMLStreamReader.END_ELEMENT) {
				open--;
			} else if (event != XMLStreamReader.COMMENT && in.hasText()) {
				text.append(in.getText());
			}
		}
		return text.toString().trim();
	}

	/**
	 * Reads the current element into a new document; the reader is left on the
	 * element's end tag.
	 */
	public static Document readCurrentLevel(XMLStreamReader in) throws XMLStreamException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new XMLStreamException(e);
		}
		Node parent = document;
		while (true) {
			if (in.isStartElement()) {
				Element element = document.createElementNS(in.getNamespaceURI(), name(in.getPrefix(), in.getLocalName()));
				for (int i = 0; i < in.getNamespaceCount(); i++) {
					// Namespace declarations are copied as xmlns attributes so the detached
					// document keeps its prefixes bound.
					element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, name("xmlns", in.getNamespacePrefix(i)),
							in.getNamespaceURI(i));
				}
				for (int i = 0; i < in.getAttributeCount(); i++) {
					element.setAttributeNS(in.getAttributeNamespace(i), name(in.getAttributePrefix(i), in
							.getAttributeLocalName(i)), in.getAttributeValue(i));
				}
				// appendChild returns the new element, which becomes the parent of whatever
				// follows.
				parent = parent.appendChild(element);
			} else if (in.isEndElement()) {
				parent = parent.getParentNode();
				// Reaching the document again means the first start tag is closed, and returning
				// before next() leaves the reader on that end tag.
				if (parent == document) {
					return document;
				}
			} else if (in.getEventType() != XMLStreamReader.COMMENT && in.hasText()) {
				parent.appendChild(document.createTextNode(in.getText()));
			}
			in.next();
		}
	}

	/**
	 * A null or empty local name yields the prefix alone. So a default namespace declaration
	 * becomes xmlns, and a prefix p becomes xmlns:p.
	 */
	private static String name(String prefix, String localName) {
		if (localName == null || localName.isEmpty()) {
			return prefix;
		}
		return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
	}

}
