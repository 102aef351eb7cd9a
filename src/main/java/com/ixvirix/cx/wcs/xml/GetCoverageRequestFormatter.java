/*
 * Writes a GetCoverageRequest as a WCS GetCoverage element, choosing the 1.1 or 1.0 layout from
 * the version. It also holds the namespace helpers, corner names, version test and envelope writer
 * that DescribeCoverageResponseFormatter imports. Every element opened is closed with end in
 * reverse order. The version branches therefore must open and close matching elements.
 */
package com.ixvirix.cx.wcs.xml;

import com.ixvirix.cx.wcs.api.GetCoverageRequest;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxFormatter;
import com.vividsolutions.jts.geom.Envelope;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Writes a GetCoverage request in the WCS 1.1 form when its version starts
 * with 1.1, else in the 1.0.0 form.
 */
public class GetCoverageRequestFormatter extends StaxFormatter {

	/**
	 * 1.0 envelopes use gml:pos for both corners, and 1.1 envelopes use ows:LowerCorner and
	 * ows:UpperCorner from the ows helper below.
	 */
	static final QName GML_POS = new QName("http://www.opengis.net/gml", "pos", "gml");
	static final QName LOWER_CORNER = ows("LowerCorner");
	static final QName UPPER_CORNER = ows("UpperCorner");

	@Override
	public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
			XMLStreamException {
		GetCoverageRequest request = (GetCoverageRequest) object;
		boolean v11 = isVersion11(request.getVersion());
		writer.element(wcs("GetCoverage"));
		writer.attribute("service", request.getService());
		writer.attribute("version", request.getVersion());
		// 1.1 names the coverage in Identifier and the domain in DomainSubset. 1.0 uses
		// sourceCoverage and domainSubset, with a spatialSubset nested inside.
		writer.element(wcs(v11 ? "Identifier" : "sourceCoverage"), request.getCoverage());
		writer.element(wcs(v11 ? "DomainSubset" : "domainSubset"));
		if (!v11) {
			writer.element(wcs("spatialSubset"));
		}
		Envelope box = request.getBoundingBox();
		// The envelope is written only when a box is set: as ows:BoundingBox in 1.1 and as
		// gml:Envelope in 1.0.
		if (box != null && v11) {
			envelope(writer, ows("BoundingBox"), LOWER_CORNER, UPPER_CORNER, box);
		} else if (box != null) {
			envelope(writer, gml("Envelope"), GML_POS, GML_POS, box);
		}
		if (request.getWidth() != null) {
			// Every dimension starts at 0, and height and depth each add one dimension when set,
			// in that order. Width 100, no height and depth 10 give low "0 0" and high "100 10",
			// so a depth without a height takes the second place.
			String low = "0", high = String.valueOf(request.getWidth());
			for (Integer size : new Integer[] { request.getHeight(), request.getDepth() }) {
				if (size != null) {
					low += " 0";
					high += " " + size;
				}
			}
			// The grid is written only when width is set; the three ends close GridEnvelope,
			// limits and Grid.
			writer.element(gml("Grid")).element(gml("limits")).element(gml("GridEnvelope"));
			writer.element(gml("low"), low).element(gml("high"), high);
			writer.end().end().end();
		}
		// Closes spatialSubset, which only the 1.0 layout opened.
		if (!v11) {
			writer.end();
		}
		// Closes DomainSubset or domainSubset.
		writer.end();
		if (v11) {
			writer.element(wcs("Output"));
			// In 1.1 the format is an attribute of Output, and the request CRS is not written.
			writer.attribute("format", request.getOutputFormat());
		} else {
			writer.element(wcs("output"));
			writer.element(wcs("crs"), request.getRequestCRS()).element(wcs("format"), request.getOutputFormat());
		}
		// Closes Output or output, then the GetCoverage root.
		writer.end().end();
		return writer;
	}

	static boolean isVersion11(String version) {
		// Null gives false, so requests and responses without a version take the 1.0 layout.
		return version != null && version.startsWith("1.1");
	}

	/**
	 * Writes an envelope as an element holding its lower and upper corners.
	 */
	static void envelope(ExtendedXMLStreamWriter writer, QName tag, QName lower, QName upper, Envelope envelope)
			throws XMLStreamException {
		writer.element(tag);
		// Each corner is x and y joined by a space in Java's double text: minX 5 and minY 50 give
		// "5.0 50.0".
		writer.element(lower, envelope.getMinX() + " " + envelope.getMinY());
		writer.element(upper, envelope.getMaxX() + " " + envelope.getMaxY());
		writer.end();
	}

	/**
	 * Names used by both layouts and by the response formatter share this WCS namespace and the
	 * wcs prefix.
	 */
	static QName wcs(String localPart) {
		return new QName("http://www.opengis.net/wcs", localPart, "wcs");
	}

	static QName ows(String localPart) {
		return new QName("http://www.opengis.net/ows", localPart, "ows");
	}

	private static QName gml(String localPart) {
		return new QName("http://www.opengis.net/gml", localPart, "gml");
	}

}
