package com.ixvirix.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMUtils {

	/**
	 * @return the child elements with the local name, in any namespace
	 */
	public static List<Element> getChildren(Element parent, String localName) {
		List<Element> result = new ArrayList<Element>();
		// Only direct children are scanned, in document order; deeper descendants are never
		// returned.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Elements built without namespace support have a null local name, so they never
			// match.
			if (node instanceof Element && localName.equals(node.getLocalName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/**
	 * @return the trimmed text of the first child element with the local name,
	 *         null when there is none
	 */
	public static String getChildText(Element parent, String localName) {
		List<Element> children = getChildren(parent, localName);
		// The text includes that of nested elements; an element without text gives an empty
		// string, not null.
		return children.isEmpty() ? null : children.get(0).getTextContent().trim();
	}

}
