/*
 * Replays a DOM tree onto a StAX writer by recursion: format picks the start node, formatNode
 * writes one node by its type, and formatChildren walks its children in document order. Node types
 * not in the switch, such as processing instructions, are skipped along with their subtrees.
 */
package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes a DOM node: a document's element, an element with its namespace
 * declarations, attributes and content, text, CDATA and comments.
 */
public class StaxNodeFormatter extends StaxFormatter {

	@Override
	public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
			XMLStreamException {
		// For a document only the root element is written, so nodes outside the root are dropped;
		// any other object must be a Node.
		formatNode(object instanceof Document ? ((Document) object).getDocumentElement() : (Node) object, writer);
		return writer;
	}

	private void formatNode(Node node, ExtendedXMLStreamWriter writer) throws XMLStreamException {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			// A node built without namespace support has a null namespace URI and is written under
			// its full node name.
			if (node.getNamespaceURI() == null) {
				writer.writeStartElement(node.getNodeName());
			} else {
				writer.writeStartElement(prefix(node), node.getLocalName(), node.getNamespaceURI());
			}
			for (int i = 0; i < node.getAttributes().getLength(); i++) {
				Node attribute = node.getAttributes().item(i);
				// xmlns attributes become namespace declarations: for xmlns the prefix is null and
				// the empty prefix is used, while for xmlns:a the local name a is the prefix.
				if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())) {
					writer.writeNamespace(attribute.getPrefix() == null ? "" : attribute.getLocalName(),
							attribute.getNodeValue());
				} else if (attribute.getNamespaceURI() == null) {
					writer.writeAttribute(attribute.getNodeName(), attribute.getNodeValue());
				} else {
					writer.writeAttribute(prefix(attribute), attribute.getNamespaceURI(), attribute.getLocalName(),
							attribute.getNodeValue());
				}
			}
			formatChildren(node, writer);
			writer.writeEndElement();
			break;
		case Node.TEXT_NODE:
			writer.writeCharacters(node.getNodeValue());
			break;
		case Node.CDATA_SECTION_NODE:
			writer.writeCData(node.getNodeValue());
			break;
		case Node.COMMENT_NODE:
			writer.writeComment(node.getNodeValue());
			break;
		// A fragment has no markup of its own, so only its children are written.
		case Node.DOCUMENT_FRAGMENT_NODE:
			formatChildren(node, writer);
		}
	}

	private void formatChildren(Node node, ExtendedXMLStreamWriter writer) throws XMLStreamException {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			formatNode(child, writer);
		}
	}

	/**
	 * Maps a null DOM prefix to the empty prefix StAX uses for none.
	 */
	private static String prefix(Node node) {
		return node.getPrefix() == null ? "" : node.getPrefix();
	}

}
