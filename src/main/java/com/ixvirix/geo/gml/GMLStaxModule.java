/*
 * Registers a GML parser for geometry, Box and Envelope elements in the GML namespace, and a
 * formatter for JTS geometries and envelopes. The formatter writes GML 2. An envelope becomes a
 * Box with two corner coordinates. A polygon gets outerBoundaryIs and innerBoundaryIs rings, a
 * collection gets one member element per part, and any other geometry gets a single coordinates
 * element. formatGeometry recurses through rings and members.
 */
package com.ixvirix.geo.gml;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxAdaptersModule;
import com.ixvirix.xmf2.stax.StaxFormatter;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.Polygon;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Parses GML geometries into JTS geometries and envelopes, and formats JTS
 * geometries and envelopes as GML 2.
 */
public class GMLStaxModule extends StaxAdaptersModule {

	public static final String NAMESPACE = "http://www.opengis.net/gml";

	@Override
	public void configure(Configuration cfg) {
		super.configure(cfg);
		addStaxParser(new GMLStaxParser()).localPart("Point", "LineString", "LinearRing", "Polygon", "MultiPoint",
				"MultiLineString", "MultiPolygon", "Box", "Envelope").namespace(NAMESPACE);
		addStaxFormatter(new GMLStaxFormatter()).inputType(Geometry.class, Envelope.class);
	}

	static class GMLStaxFormatter extends StaxFormatter {

		@Override
		public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer)
				throws MarshalException, XMLStreamException {
			if (object instanceof Envelope) {
				Envelope envelope = (Envelope) object;
				writer.element(gml("Box"));
				// The minimum corner comes first, then the maximum corner; for x 0..10 and y 5..20
				// the text is "0.0,5.0 10.0,20.0", with no z because these coordinates have a NaN
				// z.
				coordinates(writer, new Coordinate(envelope.getMinX(), envelope.getMinY()), new Coordinate(envelope
						.getMaxX(), envelope.getMaxY()));
				writer.end();
			} else {
				formatGeometry(writer, (Geometry) object);
			}
			// The writer itself is returned.
			return writer;
		}

		private void formatGeometry(ExtendedXMLStreamWriter writer, Geometry geometry) throws XMLStreamException {
			String type = geometry.getGeometryType();
			// The element is named after the JTS type name, such as Polygon or MultiLineString.
			writer.element(gml(type));
			if (geometry instanceof Polygon) {
				Polygon polygon = (Polygon) geometry;
				writer.element(gml("outerBoundaryIs"));
				formatGeometry(writer, polygon.getExteriorRing());
				writer.end();
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					writer.element(gml("innerBoundaryIs"));
					formatGeometry(writer, polygon.getInteriorRingN(i));
					writer.end();
				}
			} else if (geometry instanceof GeometryCollection) {
				// Drops the five-letter "Multi" prefix and lower-cases the next letter, so
				// MultiLineString gives "lineStringMember".
				String member = Character.toLowerCase(type.charAt(5)) + type.substring(6) + "Member";
				for (int i = 0; i < geometry.getNumGeometries(); i++) {
					writer.element(gml(member));
					formatGeometry(writer, geometry.getGeometryN(i));
					writer.end();
				}
			} else {
				coordinates(writer, geometry.getCoordinates());
			}
			writer.end();
		}

		private void coordinates(ExtendedXMLStreamWriter writer, Coordinate... coordinates) throws XMLStreamException {
			StringBuilder text = new StringBuilder();
			for (Coordinate c : coordinates) {
				// Tuples are separated by spaces and values by commas, and z is added only when it
				// is not NaN, for example "1.0,2.0 3.0,4.0,5.0".
				text.append(text.length() == 0 ? "" : " ").append(c.x).append(',').append(c.y);
				if (!Double.isNaN(c.z)) {
					text.append(',').append(c.z);
				}
			}
			writer.element(gml("coordinates"), text);
		}

		private static QName gml(String localPart) {
			return new QName(NAMESPACE, localPart, "gml");
		}

	}

}
