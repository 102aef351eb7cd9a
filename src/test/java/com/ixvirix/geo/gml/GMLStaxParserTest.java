/*
 * Checks that the GML module reads GML 2 and GML 3 geometry encodings and envelopes into objects,
 * judged by their toString text. Each result must also be formatted, parsed back and give the same
 * text.
 */
package com.ixvirix.geo.gml;

import static org.junit.Assert.assertEquals;

import com.ixvirix.xmf2.MarshalContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class GMLStaxParserTest {

	private static Object parse(String xml) throws Exception {
		return new MarshalContext(GMLStaxModule.class).marshal(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private static Object parseGml(String content) throws Exception {
		// Adds the gml namespace declaration by replacing the first '>' in the content. The
		// content must therefore start with a gml element whose start tag has no attributes
		// containing '>'.
		Object result = parse(content.replaceFirst(">", " xmlns:gml='http://www.opengis.net/gml'>"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MarshalContext(GMLStaxModule.class).marshal(result, out);
		// Only the toString texts are compared, so the formatter may write a different encoding
		// than the one that was read.
		assertEquals("formatted back", result.toString(), parse(out.toString("UTF-8")).toString());
		return result;
	}

	@Test
	public void parsesGml2AndGml3GeometriesAndFormatsThemBack() throws Exception {
		// The GML 2 innerBoundaryIs ring given as coordinates and the GML 3 interior ring given as
		// posList both become holes, listed after the shell in document order.
		assertEquals("POLYGON ((0 0, 9 0, 9 9, 0 0), (1 1, 2 1, 2 2, 1 1), (5 1, 6 1, 6 2, 5 1))", parseGml("<gml:Polygon>"
				+ "<gml:outerBoundaryIs><gml:LinearRing><gml:coordinates>0,0 9,0 9,9 0,0</gml:coordinates></gml:LinearRing>"
				+ "</gml:outerBoundaryIs><gml:innerBoundaryIs><gml:LinearRing><gml:coordinates>1,1 2,1 2,2 1,1"
				+ "</gml:coordinates></gml:LinearRing></gml:innerBoundaryIs><gml:interior><gml:LinearRing>"
				+ "<gml:posList>5 1 6 1 6 2 5 1</gml:posList></gml:LinearRing></gml:interior></gml:Polygon>").toString());
		// The coord form with X and Y and the pos form both produce points.
		assertEquals("MULTIPOINT ((1 2), (3 4))", parseGml("<gml:MultiPoint><gml:pointMember><gml:Point><gml:coord>"
				+ "<gml:X>1</gml:X><gml:Y>2</gml:Y></gml:coord></gml:Point></gml:pointMember><gml:pointMember>"
				+ "<gml:Point><gml:pos>3 4</gml:pos></gml:Point></gml:pointMember></gml:MultiPoint>").toString());
		// With srsDimension 3, the posList is read in groups of three, 0 0 5 and 1 1 5, and the
		// text shows only x and y.
		assertEquals("MULTILINESTRING ((0 0, 1 1), (2 2, 3 3))", parseGml("<gml:MultiLineString><gml:lineStringMember>"
				+ "<gml:LineString><gml:posList srsDimension='3'>0 0 5 1 1 5</gml:posList></gml:LineString>"
				+ "</gml:lineStringMember><gml:lineStringMember><gml:LineString><gml:coordinates>2,2 3,3"
				+ "</gml:coordinates></gml:LineString></gml:lineStringMember></gml:MultiLineString>").toString());
		assertEquals("MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0)), ((5 5, 6 5, 6 6, 5 5)))", parseGml("<gml:MultiPolygon>"
				+ "<gml:polygonMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>0 0 1 0 1 1 0 0"
				+ "</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:polygonMember><gml:polygonMember>"
				+ "<gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>5 5 6 5 6 6 5 5</gml:posList></gml:LinearRing>"
				+ "</gml:exterior></gml:Polygon></gml:polygonMember></gml:MultiPolygon>").toString());
		// An Envelope with corners and a GML 2 Box with coordinates 1,2 3,4 give the same extent:
		// x from 1.0 to 3.0 and y from 2.0 to 4.0.
		assertEquals("Env[1.0 : 3.0, 2.0 : 4.0]", parseGml("<gml:Envelope><gml:lowerCorner>1 2</gml:lowerCorner>"
				+ "<gml:upperCorner>3 4</gml:upperCorner></gml:Envelope>").toString());
		assertEquals("Env[1.0 : 3.0, 2.0 : 4.0]", parseGml("<gml:Box><gml:coordinates>1,2 3,4</gml:coordinates></gml:Box>")
				.toString());
	}

}
