/*
 * Connects streams to the marshalling configuration. Reading an InputStream builds a StAX reader,
 * moves it to the root start tag and hands it back to the context, so a registered StAX parser
 * handles the root. Writing to an OutputStream wraps a UTF-8 StAX writer and lets the context pick
 * a formatter for the input. The protected helpers register parser and formatter finders for
 * subclasses.
 */
package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.DefaultFinder;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.util.CompositeModule;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * A module of StAX parsers and formatters. It parses an {@code InputStream} by
 * the parser of its root element, and formats an object to an
 * {@code OutputStream} as a UTF-8 document.
 */
public class StaxAdaptersModule extends CompositeModule {

	@Override
	public void configure(Configuration cfg) {
		super.configure(cfg);
		// Chosen by input type alone, whatever the output is.
		addFinder(new DefaultFinder().inputType(InputStream.class).marshaller(StaxAdaptersModule::read));
		// Chosen by the output alone, so any input marshalled into an OutputStream goes through
		// write.
		addFinder(new DefaultFinder().test((ctx, input, output) -> output instanceof OutputStream).marshaller(
				StaxAdaptersModule::write));
	}

	private static Object read(MarshalContext context, Object input, Object output) {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			ExtendedXMLStreamReader in = new ExtendedXMLStreamReader(factory.createXMLStreamReader((InputStream) input));
			// Skips the prolog events, because parser finders only match when the reader is on a
			// start element.
			while (!in.isStartElement()) {
				in.next();
			}
			try {
				// The reader itself is the input, so finders match on the root element's name; the
				// reader is closed even when parsing throws.
				return context.marshal(in, output);
			} finally {
				in.close();
			}
		} catch (XMLStreamException e) {
			throw new MarshalException("Cannot read XML", e);
		}
	}

	private static Object write(MarshalContext context, Object input, Object output) {
		try {
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			// Repairing lets formatters write namespaced names without declaring each namespace
			// first.
			factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, true);
			ExtendedXMLStreamWriter writer = new ExtendedXMLStreamWriter(factory.createXMLStreamWriter(
					(OutputStream) output, "UTF-8"));
			writer.writeStartDocument("UTF-8", "1.0");
			context.marshal(input, writer);
			writer.writeEndDocument();
			// Only flushes: the output stream stays open for the caller.
			writer.flush();
			return output;
		} catch (XMLStreamException e) {
			throw new MarshalException("Cannot write XML", e);
		}
	}

	protected StaxParserFinder addStaxParser(Marshaller parser) {
		StaxParserFinder result = new StaxParserFinder(parser);
		addFinder(result);
		return result;
	}

	protected void addStaxParser(Marshaller parser, QName tag) {
		addStaxParser(parser).tag(tag);
	}

	protected StaxFormatterFinder addStaxFormatter(Marshaller formatter) {
		StaxFormatterFinder result = new StaxFormatterFinder(formatter);
		addFinder(result);
		return result;
	}

	protected void addStaxFormatter(Marshaller formatter, Class<?> inputType) {
		addStaxFormatter(formatter).inputType(inputType);
	}

}
