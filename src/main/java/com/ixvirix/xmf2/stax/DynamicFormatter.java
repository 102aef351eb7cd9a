/*
 * Writes a bean as an element built from registered entries, each pairing a formatter finder with
 * an optional bean property name. Registration appends to two ordered lists, attributes and
 * children. format unrolls collections, and formatObject opens the tag when there is one, runs
 * every attribute entry, then every child entry, and closes the tag, calling four overridable
 * hooks around these steps. The shared write loop resolves each entry's value and asks the entry's
 * finder for a formatter.
 */
package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.text.TextFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Writes a bean as an element (none without a tag): its attribute formatters,
 * then its child formatters in order. A property formatter gets the value of
 * a bean property and is skipped when it is {@code null}; other formatters get
 * the bean, when it is of their input type. A collection is written item by
 * item.
 */
public class DynamicFormatter extends StaxFormatter {

	/**
	 * One registered entry: the finder wraps the formatter, and property names the bean property
	 * to format, or is null to format the bean itself.
	 */
	private static class Child {
		StaxFormatterFinder finder;
		String property;
	}

	/**
	 * When null, formatObject writes no start or end tag.
	 */
	protected QName tagName;
	private List<Child> attributes = new ArrayList<Child>();
	private List<Child> children = new ArrayList<Child>();

	public DynamicFormatter() {
	}

	public DynamicFormatter(QName tag) {
		tagName = tag;
	}

	public DynamicFormatter(String namespaceURI, String localPart, String prefix) {
		this(new QName(namespaceURI, localPart, prefix));
	}

	/**
	 * A formatter whose local name is set by {@link #setTag} before each tag.
	 */
	public DynamicFormatter(String namespaceURI, String prefix) {
		// Until setTag replaces it, only this tag's namespace and prefix carry meaning;
		// PropertyNamedElementFormatter reads just those two parts.
		this(namespaceURI, "", prefix);
	}

	public QName getTag() {
		return tagName;
	}

	public void setTag(QName tag) {
		tagName = tag;
	}

	public void addAttributeFormatter(String property, String attribute) {
		addAttributeFormatter(property, attribute, new TextFormatter());
	}

	public void addAttributeFormatter(String property, String attribute, TextFormatter formatter) {
		addAttributeFormatter(new AttributeFormatter(formatter, new QName(attribute)), property);
	}

	public void addAttributeFormatter(String property, QName attribute) {
		addAttributeFormatter(new AttributeFormatter(new TextFormatter(), attribute), property);
	}

	public void addAttributeFormatter(AttributeFormatter formatter, String property) {
		Child attribute = new Child();
		attribute.finder = new StaxFormatterFinder(formatter);
		attribute.property = property;
		attributes.add(attribute);
	}

	public void addPropertyFormatter(Marshaller formatter, String property) {
		addFormatter(formatter);
		// addFormatter appends at the end, so the last child is the entry just created.
		children.get(children.size() - 1).property = property;
	}

	public void addTextPropertyFormatter(QName tag, String property) {
		addPropertyFormatter(new TextElementFormatter(tag), property);
	}

	public StaxFormatterFinder addFormatter(Marshaller formatter) {
		Child child = new Child();
		child.finder = new StaxFormatterFinder(formatter);
		children.add(child);
		return child.finder;
	}

	@Override
	public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
			XMLStreamException {
		// Each non-null item is formatted as a separate bean, so a list of three beans gives three
		// sibling elements; null items and a null object write nothing.
		if (object instanceof Collection) {
			for (Object item : (Collection<?>) object) {
				if (item != null) {
					formatObject(ctx, item, writer);
				}
			}
		} else if (object != null) {
			formatObject(ctx, object, writer);
		}
		return writer;
	}

	protected void formatObject(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer)
			throws MarshalException, XMLStreamException {
		onBeforeTagStart(writer, object);
		boolean tag = tagName != null;
		if (tag) {
			writer.writeStartElement(tagName);
		}
		onAfterTagStart(writer, object);
		// Attributes go first because StAX accepts them only directly after a start element,
		// before any content.
		writeAttributes(ctx, writer, object);
		write(ctx, writer, object, children);
		onBeforeTagEnd(writer, object);
		if (tag) {
			writer.writeEndElement();
		}
		onAfterTagEnd(writer, object);
	}

	protected void writeAttributes(MarshalContext ctx, ExtendedXMLStreamWriter writer, Object object)
			throws MarshalException, XMLStreamException {
		write(ctx, writer, object, attributes);
	}

	private void write(MarshalContext ctx, ExtendedXMLStreamWriter writer, Object object, List<Child> children) {
		for (Child child : children) {
			// BeanProperties.get yields null for a property that is unknown or has no getter, so
			// such an entry writes nothing instead of failing.
			Object value = child.property == null ? object : BeanProperties.get(object, child.property);
			// A null value never reaches the finder, and a null formatter from the finder skips
			// the entry.
			Marshaller formatter = value == null ? null : child.finder.find(ctx, value, writer);
			if (formatter != null) {
				formatter.marshal(ctx, value, writer);
			}
		}
	}

	/**
	 * Empty hooks for subclasses; all four run for every bean even without a tag, the first two
	 * before attributes are written and the last two after the children.
	 */
	protected void onBeforeTagStart(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {
	}

	protected void onAfterTagStart(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {
	}

	protected void onBeforeTagEnd(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {
	}

	protected void onAfterTagEnd(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {
	}

}
