/*
 * Registers a formatter that writes an OWSException as a ServiceExceptionReport element wrapping a
 * ServiceException element. The nested formatter casts its input to OWSException and fills in the
 * code, locator and message.
 */
package com.ixvirix.cx.ows.xml;

import com.ixvirix.cx.ows.api.OWSException;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.stax.DynamicFormatter;
import com.ixvirix.xmf2.stax.StaxAdaptersModule;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Formats an {@link OWSException} as a service exception report.
 */
public class ExceptionModule extends StaxAdaptersModule {

	@Override
	public void configure(Configuration cfg) {
		super.configure(cfg);
		DynamicFormatter report = new DynamicFormatter(new QName("ServiceExceptionReport"));
		report.addFormatter(new DynamicFormatter(new QName("ServiceException")) {
			@Override
			protected void onAfterTagStart(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {
				OWSException exception = (OWSException) input;
				// Both attributes are written before the message text, since a StAX writer accepts
				// attributes only before any content of the element.
				writer.attribute("code", exception.getCode());
				writer.attribute("locator", exception.getLocator());
				writer.text(exception.getMessage());
			}
		});
		// Binds the report formatter to the OWSException class, so exceptions of that type are
		// written with it.
		addStaxFormatter(report, OWSException.class);
	}

}
