package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.text.TextParser;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Parses an element into a bean: a new instance of its type, or without a
 * type the object it is given. Attribute parsers fill bean properties from the
 * element's attributes; each child element goes to the first parser registered
 * for its name, else to the first one registered for any name, else it is
 * skipped. Property parsers store their result in a bean property (adding it
 * when the property is a collection), other parsers work on the bean itself.
 */
public class DynamicParser extends StaxParser {

	/**
	 * A parsed value that builds the value stored in its place.
	 */
	public interface Builder {
		/**
		 * A bean implementing this is replaced by the result of build() when its element ends.
		 */
		public Object build();
	}

	private static class Attribute {
		/**
		 * A null namespace matches the local name in any namespace.
		 */
		String namespace;
		String localName;
		String property;
		Marshaller parser;
	}

	private static class Child {
		StaxParserFinder finder;
		String property;
	}

	private Class<?> type;
	private List<Attribute> attributes = new ArrayList<Attribute>();
	private List<Child> children = new ArrayList<Child>();
	/**
	 * Auxiliary parsers get the reader on the start tag and the bean as output.
	 */
	private List<Marshaller> auxiliaryParsers = new ArrayList<Marshaller>();

	public DynamicParser() {
	}

	public DynamicParser(Class<?> type) {
		this.type = type;
	}

	/**
	 * @param attribute
	 *            the local name, in any namespace
	 */
	public void addAttributeParser(String attribute, String property, boolean optional) {
		addAttributeParser(attribute, property, (TextParser) null);
	}

	public void addAttributeParser(String attribute, String property, TextParser parser) {
		addAttributeParser(null, attribute, property, parser);
	}

	public void addAttributeParser(QName attribute, String property, boolean optional) {
		addAttributeParser(attribute, property, (TextParser) null);
	}

	public void addAttributeParser(QName attribute, String property, TextParser parser) {
		addAttributeParser(attribute.getNamespaceURI(), attribute.getLocalPart(), property, parser);
	}

	private void addAttributeParser(String namespace, String localName, String property, TextParser parser) {
		Attribute entry = new Attribute();
		entry.namespace = namespace;
		entry.localName = localName;
		entry.property = property;
		// A null parser stores the raw attribute text.
		entry.parser = parser;
		attributes.add(entry);
	}

	public StaxParserFinder addTextParser(String property) {
		return addPropertyParser(new TextElementParser(), property);
	}

	public StaxParserFinder addTextParser(String property, boolean optional) {
		return addTextParser(property);
	}

	public void addTextParser(QName tag, String property) {
		// The returned finder is registered for child elements of that tag.
		addTextParser(property).tag(tag);
	}

	public StaxParserFinder addPropertyParser(Marshaller parser, String property) {
		Child child = new Child();
		child.finder = new StaxParserFinder(parser);
		child.property = property;
		children.add(child);
		return child.finder;
	}

	public void addPropertyParser(QName tag, Marshaller parser, String property) {
		addPropertyParser(parser, property).tag(tag);
	}

	/**
	 * Adds a parser of child elements that works on this parser's bean.
	 */
	public StaxParserFinder addParser(Marshaller parser) {
		// A null property means the result is not stored; the parser gets the bean as output.
		return addPropertyParser(parser, null);
	}

	public void addParser(Marshaller parser, QName tag) {
		addParser(parser).tag(tag);
	}

	/**
	 * Adds a parser run on this element's start tag with the bean.
	 */
	public void addAuxiliaryParser(StaxParser parser) {
		auxiliaryParsers.add(parser);
	}

	@Override
	public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
			XMLStreamException {
		// onTagStart may read the element through to its end tag, in which case no children are
		// read here.
		Object instance = startTag(ctx, in, out);
		if (in.isStartElement()) {
			// At this start tag the depth is d; a child's start tag makes it d + 1, and this
			// element's end tag drops it to d - 1, which ends the loop with the reader on that end
			// tag.
			int depth = in.getDepth();
			in.next();
			// hasNext stops the loop at the end of the stream.
			while (depth <= in.getDepth() && in.hasNext()) {
				parseOrConsume(ctx, in, instance);
			}
		}
		return endTag(ctx, in, out, instance);
	}

	/**
	 * Creates the bean, applies the attribute and auxiliary parsers and calls
	 * {@link #onTagStart}.
	 */
	protected Object startTag(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
			XMLStreamException {
		Object instance = out;
		// Without a type, the given object becomes the bean and may be null.
		if (type != null) {
			try {
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				instance = constructor.newInstance();
			} catch (Exception e) {
				throw new MarshalException("Cannot create " + type.getName(), e);
			}
		}
		for (Attribute attribute : attributes) {
			// A null namespace matches any namespace; otherwise the reader's namespace-qualified
			// lookup is used.
			String value = attribute.namespace == null ? in.getAttributeValue(attribute.localName) : in
					.getAttributeValue(attribute.namespace, attribute.localName);
			if (value != null) {
				// The parser gets the attribute text and the bean; a null result leaves the
				// property untouched.
				BeanProperties.set(instance, attribute.property,
						attribute.parser == null ? value : attribute.parser.marshal(ctx, value, instance));
			}
		}
		for (Marshaller parser : auxiliaryParsers) {
			parser.marshal(ctx, in, instance);
		}
		// Attributes come first, then auxiliary parsers, then onTagStart, so the later steps see
		// the attribute values already set.
		onTagStart(in, instance, out);
		return instance;
	}

	/**
	 * Called on the start tag; it may read the element through to its end tag.
	 * 
	 * @param instance
	 *            the bean
	 * @param output
	 *            the object this parser was given
	 */
	protected void onTagStart(ExtendedXMLStreamReader in, Object instance, Object output) throws XMLStreamException {
	}

	/**
	 * Parses the child element the reader is on, or moves past any other event.
	 */
	protected Object parseOrConsume(MarshalContext ctx, ExtendedXMLStreamReader in, Object out)
			throws MarshalException, XMLStreamException {
		if (!in.isStartElement()) {
			in.next();
			return null;
		}
		// Parsers registered for the child's name are tried before wildcard ones, whatever their
		// order of registration.
		Child child = findChild(ctx, in, out, false);
		if (child == null) {
			child = findChild(ctx, in, out, true);
		}
		// The depth of the child's start tag shows whether its parser moved the reader.
		int depth = in.getDepth();
		Object result = null;
		if (child != null) {
			// find is asked again; findChild already saw it return non-null for this event.
			result = child.finder.find(ctx, in, out).marshal(ctx, in, out);
			if (child.property != null) {
				// A null result leaves the property unchanged.
				BeanProperties.set(out, child.property, result);
			}
		}
		// If the child was skipped, or its parser left the reader on the child's start tag, its
		// whole subtree is skipped; the reader stops on the child's end tag, which the next call
		// consumes.
		if (in.isStartElement() && in.getDepth() == depth) {
			while (in.getDepth() >= depth) {
				in.next();
			}
		}
		return result;
	}

	private Child findChild(MarshalContext ctx, ExtendedXMLStreamReader in, Object out, boolean wildcard) {
		for (Child child : children) {
			// Registration order decides among parsers of the same kind.
			if (child.finder.isWildcard() == wildcard && child.finder.find(ctx, in, out) != null) {
				return child;
			}
		}
		return null;
	}

	/**
	 * @return the value, or what it builds when it is a {@link Builder}
	 */
	public Object endTag(MarshalContext ctx, ExtendedXMLStreamReader in, Object out, Object value)
			throws MarshalException, XMLStreamException {
		// Builders are built here, and other values pass through unchanged.
		return value instanceof Builder ? ((Builder) value).build() : value;
	}

}
