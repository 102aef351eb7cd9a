package com.ixvirix.geo.gml;

import com.ixvirix.geo.stream.GeometryBuilder;
import com.ixvirix.geo.stream.GeometryBuilder.Kind;
import com.ixvirix.geo.stream.JTSGeometryBuilder;
import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxParser;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * Parses a GML 2 or 3 geometry (Point, LineString, LinearRing, Polygon and
 * their Multi forms) into a JTS geometry, and a Box or Envelope into a JTS
 * envelope. Coordinates are read from {@code coordinates}, {@code coord},
 * {@code pos}, {@code posList}, {@code lowerCorner} and {@code upperCorner}.
 */
public class GMLStaxParser extends StaxParser {

	@Override
	public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
			XMLStreamException {
		GeometryBuilder<Geometry> builder = new JTSGeometryBuilder();
		Kind kind = kind(in.getLocalName());
		builder.start(kind == null ? Kind.LineString : kind);
		readContent(in, builder);
		builder.end();
		Geometry result = builder.getGeometry();
		return kind == null ? result.getEnvelopeInternal() : result;
	}

	private static Kind kind(String localName) {
		for (Kind kind : Kind.values()) {
			if (kind.name().equals(localName)) {
				return kind;
			}
		}
		return null;
	}

	/**
	 * Reads the children of the current element up to its end tag: member
	 * geometries, coordinates, and the elements that hold them.
	 */
	private void readContent(ExtendedXMLStreamReader in, GeometryBuilder<Geometry> builder) throws XMLStreamException {
		// Loops while the reader stays at or below the depth of the element it started on, so
		// nested elements are consumed by the recursive calls.
		int depth = in.getDepth();
		in.next();
		while (depth <= in.getDepth() && in.hasNext()) {
			if (in.isStartElement()) {
				String name = in.getLocalName();
				Kind kind = kind(name);
				if (kind != null) {
					// A nested geometry element opens a member of the geometry being built, and
					// its own content fills it.
					builder.start(kind);
					readContent(in, builder);
					builder.end();
				} else if (name.equals("coordinates")) {
					// Each tuple sets its own dimension: "1,2 3,4,5" gives a 2D and then a 3D
					// coordinate. An empty tuple has one value and adds nothing.
					for (String tuple : StaxUtils.getText(in).split("\\s+")) {
						String[] values = tuple.split(",");
						coordinates(builder, values, values.length);
					}
				} else if (name.equals("posList")) {
					String dimension = in.getAttributeValue("srsDimension");
					// The flat list is grouped by srsDimension, which defaults to 2, so "1 2 3 4"
					// gives (1,2) and (3,4).
					coordinates(builder, StaxUtils.getText(in).split("\\s+"), dimension == null ? 2 : Integer
							.parseInt(dimension));
				} else if (name.equals("pos") || name.endsWith("Corner")) {
					String[] values = StaxUtils.getText(in).split("\\s+");
					coordinates(builder, values, values.length);
				} else if (name.equals("coord")) {
					List<String> values = new ArrayList<String>();
					// The X, Y and optional Z children are read in document order up to the end
					// tag of coord.
					while (in.next() != XMLStreamConstants.END_ELEMENT) {
						if (in.isStartElement()) {
							values.add(StaxUtils.getText(in));
						}
					}
					coordinates(builder, values.toArray(new String[0]), values.size());
				} else {
					// Wrappers such as outerBoundaryIs or pointMember are descended into, so their
					// geometries attach to the current one.
					readContent(in, builder);
				}
			}
			in.next();
		}
	}

	private static void coordinates(GeometryBuilder<Geometry> builder, String[] values, int dimension) {
		// Stops when fewer than two values remain. With 5 values and dimension 2, (0,1) and (2,3)
		// are used and the last value is ignored.
		for (int i = 0; i + 1 < values.length; i += dimension) {
			builder.coordinate(Double.parseDouble(values[i]), Double.parseDouble(values[i + 1]),
					dimension > 2 ? Double.parseDouble(values[i + 2]) : Double.NaN);
		}
	}

}
