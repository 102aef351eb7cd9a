package com.ixvirix.cx.ows.xml;

import com.ixvirix.util.Coerce;
import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxParser;
import com.vividsolutions.jts.geom.Envelope;

import javax.xml.stream.XMLStreamException;

/**
 * Parses the minx, miny, maxx and maxy attributes of a bounding box element
 * into an envelope.
 */
public class LatLonBoundingBoxParser extends StaxParser {

	@Override
	public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
			XMLStreamException {
		return new Envelope(Coerce.toDouble(in.getAttributeValue("minx")), Coerce.toDouble(in
				.getAttributeValue("maxx")), Coerce.toDouble(in.getAttributeValue("miny")), Coerce.toDouble(in
				.getAttributeValue("maxy")));
	}

}
