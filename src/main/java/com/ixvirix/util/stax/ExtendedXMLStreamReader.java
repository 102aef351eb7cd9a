package com.ixvirix.util.stax;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * A reader that counts the depth of the elements it reads.
 */
public class ExtendedXMLStreamReader extends StreamReaderDelegate {

	private int depth;

	public ExtendedXMLStreamReader(XMLStreamReader reader) {
		super(reader);
		// A reader already on a start tag counts that element as open, so its content reads at
		// depth 1.
		depth = reader.isStartElement() ? 1 : 0;
	}

	/**
	 * @return the number of elements open after the current event: an element's
	 *         start tag and content are at its level, its end tag one below
	 */
	public int getDepth() {
		return depth;
	}

	@Override
	public int next() throws XMLStreamException {
		int event = super.next();
		// Only events read through this method change the depth; methods that advance the wrapped
		// reader directly, such as getElementText, bypass the count.
		if (event == START_ELEMENT) {
			depth++;
		} else if (event == END_ELEMENT) {
			depth--;
		}
		return event;
	}

	/**
	 * Skips white space, comments and processing instructions through
	 * {@link #next()}, so that the depth is counted.
	 */
	@Override
	public int nextTag() throws XMLStreamException {
		int event = next();
		// isWhiteSpace also holds for all-space character events, which are skipped like comments.
		while (isWhiteSpace() || event == COMMENT || event == PROCESSING_INSTRUCTION) {
			event = next();
		}
		if (event != START_ELEMENT && event != END_ELEMENT) {
			throw new XMLStreamException("Expected a start or end tag", getLocation());
		}
		return event;
	}

	/**
	 * @return the value of the attribute of that local name in any namespace,
	 *         {@code null} if there is none
	 */
	public String getAttributeValue(String localName) {
		for (int i = 0; i < getAttributeCount(); i++) {
			// When several namespaces use the local name, the first attribute in reader order
			// wins.
			if (getAttributeLocalName(i).equals(localName)) {
				return getAttributeValue(i);
			}
		}
		return null;
	}

}
