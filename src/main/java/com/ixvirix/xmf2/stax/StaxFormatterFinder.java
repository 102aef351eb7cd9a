package com.ixvirix.xmf2.stax;

import com.ixvirix.xmf2.DefaultFinder;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.Marshaller;

import javax.xml.stream.XMLStreamWriter;

/**
 * Finds its formatter for an input of its type written to an XML writer.
 */
public class StaxFormatterFinder extends DefaultFinder {

	public StaxFormatterFinder(Marshaller formatter) {
		marshaller(formatter);
	}

	public StaxFormatterFinder(Marshaller formatter, Class<?> inputType) {
		this(formatter);
		inputType(inputType);
	}

	@Override
	public Marshaller find(MarshalContext ctx, Object input, Object output) {
		// Declines any other output, so one input type can have other marshallers for other
		// outputs.
		return output instanceof XMLStreamWriter ? super.find(ctx, input, output) : null;
	}

}
