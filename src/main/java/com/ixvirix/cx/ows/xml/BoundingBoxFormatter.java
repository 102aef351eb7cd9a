/*
 * Writes a JTS envelope as an ows:BoundingBox element in the OWS 1.1 namespace, with LowerCorner
 * and UpperCorner children.
 */
package com.ixvirix.cx.ows.xml;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxFormatter;
import com.vividsolutions.jts.geom.Envelope;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Formats an envelope as an OWS 1.1 bounding box with its lower and upper
 * corners ("x y").
 */
public class BoundingBoxFormatter extends StaxFormatter {

	private static final String OWS = "http://www.opengis.net/ows/1.1";

	@Override
	public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
			XMLStreamException {
		Envelope envelope = (Envelope) object;
		writer.element(new QName(OWS, "BoundingBox", "ows"));
		// Each corner is x and y joined by a space, using Java's default double text, so minX 1
		// and minY 2 give "1.0 2.0".
		writer.element(new QName(OWS, "LowerCorner", "ows"), envelope.getMinX() + " " + envelope.getMinY());
		writer.element(new QName(OWS, "UpperCorner", "ows"), envelope.getMaxX() + " " + envelope.getMaxY());
		// Closes the BoundingBox element opened above, and returns what end returns.
		return writer.end();
	}

}
