/*
 * Wraps an XMLStreamWriter, adding chainable shorthands that take QNames and plain objects, and
 * forwards every standard method unchanged to the wrapped writer. A caller opens an element with
 * element(name), adds attributes and text, and closes it with end(); element(name, text) writes a
 * whole element in one call. Objects become text through String.valueOf. The shorthands drop null
 * values, while the forwarded methods pass them through.
 */
package com.ixvirix.util.stax;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A writer with shorthands for elements, attributes and text; a {@code null}
 * text or attribute value writes nothing.
 */
public class ExtendedXMLStreamWriter implements XMLStreamWriter {

	/**
	 * The wrapped writer receives every event. This class keeps no state of its own, so open
	 * elements and namespace bindings live there.
	 */
	private XMLStreamWriter writer;

	public ExtendedXMLStreamWriter(XMLStreamWriter writer) {
		this.writer = writer;
	}

	/**
	 * A QName always has a non-null namespace URI, empty when none was given. The empty case
	 * writes an unprefixed element, and any other case writes the prefix, local part and URI.
	 */
	public void writeStartElement(QName name) throws XMLStreamException {
		if (name.getNamespaceURI().isEmpty()) {
			writer.writeStartElement(name.getLocalPart());
		} else {
			writer.writeStartElement(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI());
		}
	}

	/**
	 * Opens an element in no namespace and leaves it open; end() must close it.
	 */
	public ExtendedXMLStreamWriter element(String localName) throws XMLStreamException {
		writer.writeStartElement(localName);
		return this;
	}

	public ExtendedXMLStreamWriter element(QName name) throws XMLStreamException {
		writeStartElement(name);
		return this;
	}

	/**
	 * Writes a whole element holding the text, nothing when it is {@code null}.
	 */
	public ExtendedXMLStreamWriter element(String localName, Object text) throws XMLStreamException {
		// The one-argument QName has an empty namespace, so the element is written unprefixed.
		return element(new QName(localName), text);
	}

	public ExtendedXMLStreamWriter element(String namespaceURI, String localName, Object text) throws XMLStreamException {
		// Builds a QName with an empty prefix, so a non-empty URI is written with that empty
		// prefix and an empty URI is written unprefixed.
		return element(new QName(namespaceURI, localName), text);
	}

	/**
	 * A null text writes neither the start nor the end tag, so no empty element appears. Otherwise
	 * the value goes through text(); for example, 2.5 gives <name>2.5</name>.
	 */
	public ExtendedXMLStreamWriter element(QName name, Object text) throws XMLStreamException {
		if (text != null) {
			writeStartElement(name);
			text(text);
			writer.writeEndElement();
		}
		return this;
	}

	/**
	 * Closes the innermost open element, whichever shorthand or method opened it.
	 */
	public ExtendedXMLStreamWriter end() throws XMLStreamException {
		writer.writeEndElement();
		return this;
	}

	public void attribute(String localName, Object value) throws XMLStreamException {
		attribute(new QName(localName), value);
	}

	public void attribute(QName name, Object value) throws XMLStreamException {
		attribute(name.getPrefix(), name.getNamespaceURI(), name.getLocalPart(), value);
	}

	/**
	 * Follows the same rule as elements: an empty namespace URI writes an unprefixed attribute and
	 * any other URI a prefixed one. A null value writes nothing at all.
	 */
	public void attribute(String prefix, String namespaceURI, String localName, Object value) throws XMLStreamException {
		if (value == null) {
			return;
		}
		if (namespaceURI.isEmpty()) {
			writer.writeAttribute(localName, String.valueOf(value));
		} else {
			writer.writeAttribute(prefix, namespaceURI, localName, String.valueOf(value));
		}
	}

	/**
	 * String.valueOf turns any object into its toString text, and the writer escapes it as
	 * character data.
	 */
	public void text(Object text) throws XMLStreamException {
		if (text != null) {
			writer.writeCharacters(String.valueOf(text));
		}
	}

	/**
	 * From here on, every XMLStreamWriter method hands its arguments to the wrapped writer as they
	 * are, without the null checks of the shorthands.
	 */
	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		writer.writeStartElement(localName);
	}

	@Override
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		writer.writeStartElement(namespaceURI, localName);
	}

	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		writer.writeStartElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		writer.writeEmptyElement(namespaceURI, localName);
	}

	@Override
	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		writer.writeEmptyElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEmptyElement(String localName) throws XMLStreamException {
		writer.writeEmptyElement(localName);
	}

	@Override
	public void writeEndElement() throws XMLStreamException {
		writer.writeEndElement();
	}

	@Override
	public void writeEndDocument() throws XMLStreamException {
		writer.writeEndDocument();
	}

	@Override
	public void close() throws XMLStreamException {
		writer.close();
	}

	@Override
	public void flush() throws XMLStreamException {
		writer.flush();
	}

	@Override
	public void writeAttribute(String localName, String value) throws XMLStreamException {
		writer.writeAttribute(localName, value);
	}

	@Override
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		writer.writeAttribute(prefix, namespaceURI, localName, value);
	}

	@Override
	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		writer.writeAttribute(namespaceURI, localName, value);
	}

	@Override
	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		writer.writeNamespace(prefix, namespaceURI);
	}

	@Override
	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		writer.writeDefaultNamespace(namespaceURI);
	}

	@Override
	public void writeComment(String data) throws XMLStreamException {
		writer.writeComment(data);
	}

	@Override
	public void writeProcessingInstruction(String target) throws XMLStreamException {
		writer.writeProcessingInstruction(target);
	}

	@Override
	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		writer.writeProcessingInstruction(target, data);
	}

	@Override
	public void writeCData(String data) throws XMLStreamException {
		writer.writeCData(data);
	}

	@Override
	public void writeDTD(String dtd) throws XMLStreamException {
		writer.writeDTD(dtd);
	}

	@Override
	public void writeEntityRef(String name) throws XMLStreamException {
		writer.writeEntityRef(name);
	}

	/**
	 * Writes the XML declaration through the wrapped writer, which chooses its own default version
	 * and encoding.
	 */
	@Override
	public void writeStartDocument() throws XMLStreamException {
		writer.writeStartDocument();
	}

	@Override
	public void writeStartDocument(String version) throws XMLStreamException {
		writer.writeStartDocument(version);
	}

	@Override
	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		writer.writeStartDocument(encoding, version);
	}

	@Override
	public void writeCharacters(String text) throws XMLStreamException {
		writer.writeCharacters(text);
	}

	@Override
	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		writer.writeCharacters(text, start, len);
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		return writer.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		writer.setPrefix(prefix, uri);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		writer.setDefaultNamespace(uri);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		writer.setNamespaceContext(context);
	}

	/**
	 * Returns the wrapped writer's context, since bindings made through setPrefix or
	 * setNamespaceContext are held there.
	 */
	@Override
	public NamespaceContext getNamespaceContext() {
		return writer.getNamespaceContext();
	}

	/**
	 * Property lookup is also delegated; a name the wrapped writer does not know raises
	 * IllegalArgumentException.
	 */
	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		return writer.getProperty(name);
	}

}
