/*
 * Tests that the OWS common module reads capabilities documents into ServiceMetadata beans and
 * writes their parts back. Each helper builds a fresh MarshalContext for OWSCommonModule; the
 * one-argument marshal reads a bean from a stream, and the two-argument form writes one. The main
 * test flattens a parsed document to one string with describe, then rebuilds a document from the
 * formatted sections. It parses that document and checks that the same string comes out, so
 * reading and writing must agree field by field.
 */
package com.ixvirix.cx.ows.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvirix.cx.ows.api.FilterCapabilities;
import com.ixvirix.cx.ows.api.Operation;
import com.ixvirix.cx.ows.api.OperationsMetadata;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.xmf2.MarshalContext;
import com.vividsolutions.jts.geom.Envelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class OWSCommonModuleTest {

	private static Object parse(InputStream in) {
		return new MarshalContext(OWSCommonModule.class).marshal(in);
	}

	private static String format(Object bean) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MarshalContext(OWSCommonModule.class).marshal(bean, out);
		// Strips the leading XML declaration so that formatted sections can be spliced inside
		// another root element.
		return out.toString("UTF-8").replaceFirst("<\\?xml[^>]*>", "");
	}

	/**
	 * Joins the title, the keywords, the first operation's name, its GET and POST URLs and first
	 * parameter values, and the count of parameters on OperationsMetadata itself. Then come the
	 * spatial and comparison operators and the logical-operator flag, with bars between the
	 * groups.
	 */
	private static String describe(ServiceMetadata capabilities) {
		OperationsMetadata operations = capabilities.getOperationsMetadata();
		Operation operation = operations.getOperations().get(0);
		FilterCapabilities filter = capabilities.getFilterCapabilities();
		return capabilities.getServiceIdentification().getTitle() + "|"
				+ capabilities.getServiceIdentification().getKeywords() + "|" + operation.getName() + " "
				+ operation.getGetURL() + " " + operation.getPostURL() + " "
				+ operation.getOWSParameters().get(0).getValues() + "|" + operations.getOWSParameters().size() + "|"
				+ filter.getSpatialOperators() + filter.getComparisonOperators() + filter.getSupportsLogicalOperators();
	}

	@Test
	public void parsesAndFormatsCapabilities() throws Exception {
		ServiceMetadata capabilities = (ServiceMetadata) parse(getClass().getResourceAsStream(
				"/ows/capabilities-1.1.xml"));
		assertEquals("1.1.0 7 WFS", capabilities.getVersion() + " " + capabilities.getUpdateSequence() + " "
				+ capabilities.getService());
		String expected = "Roads|[roads, transport]|GetFeature http://example.org/wfs? http://example.org/wfs "
				+ "[text/xml; subtype=gml/3.1.1, GML2]|1|[BBOX, Intersects][EqualTo, Like]true";
		assertEquals(expected, describe(capabilities));
		assertEquals("[gml:Envelope]", capabilities.getFilterCapabilities().getGeometryOperands().toString());
		assertEquals("public", capabilities.getServiceIdentification().getAccessConstraints());
		assertEquals("http://example.org/", capabilities.getServiceProvider().getProviderSite().toString());
		assertEquals("Ann Lee Springfield ann@example.org", capabilities.getServiceProvider().getServiceContact()
				.getIndividualName()
				+ " " + capabilities.getServiceProvider().getServiceContact().getCity() + " "
				+ capabilities.getServiceProvider().getServiceContact().getElectronicMailAddress());

		// Rewraps the four formatted sections in a Capabilities root in the OWS namespace.
		// Version, update sequence and service are not carried over, so only describe and the
		// contact details are checked afterwards.
		String document = "<Capabilities xmlns='http://www.opengis.net/ows'>"
				+ format(capabilities.getServiceIdentification()) + format(capabilities.getServiceProvider())
				+ format(capabilities.getOperationsMetadata()) + format(capabilities.getFilterCapabilities())
				+ "</Capabilities>";
		ServiceMetadata again = (ServiceMetadata) parse(new ByteArrayInputStream(document.getBytes("UTF-8")));
		assertEquals(expected, describe(again));
		assertEquals("ann@example.org", again.getServiceProvider().getServiceContact().getElectronicMailAddress());
		assertEquals("+1 555 0100 +1 555 0199", again.getServiceProvider().getServiceContact().getVoice() + " "
				+ again.getServiceProvider().getServiceContact().getFacsimile());
	}

	@Test
	public void parsesVersion10Capabilities() {
		ServiceMetadata capabilities = (ServiceMetadata) parse(getClass().getResourceAsStream(
				"/ows/capabilities-1.0.xml"));
		// Version 1.0 documents parse into the same beans; the asserted values show a missing
		// keyword list as empty and operator names kept as written.
		assertEquals("Old roads|[]|GetFeature http://example.org/old? http://example.org/old [GML2, GML3]|1|"
				+ "[BBOX, Intersect][Simple_Comparisons, Like]true", describe(capabilities));
		Operation describeFeatureType = capabilities.getOperationsMetadata().getOperationByName(
				"DescribeFeatureType");
		assertEquals("http://example.org/describe?", describeFeatureType.getGetURL().toString());
	}

	@Test
	public void parsesBoundingBox() throws Exception {
		String xml = "<ows:BoundingBox xmlns:ows='http://www.opengis.net/ows' crs='EPSG:4326'>"
				+ "<ows:LowerCorner>-10 20.5</ows:LowerCorner><ows:UpperCorner>30 40</ows:UpperCorner></ows:BoundingBox>";
		// The JTS Envelope constructor takes x1, x2, y1, y2, so the corners (-10, 20.5) and (30,
		// 40) give x from -10 to 30 and y from 20.5 to 40.
		assertEquals(new Envelope(-10, 30, 20.5, 40), parse(new ByteArrayInputStream(xml.getBytes())));
	}

	@Test
	public void skipsNullProperties() throws Exception {
		// An empty OperationsMetadata must come out with its attributes only and no children,
		// either self-closed or with an empty closing tag.
		assertTrue(format(new OperationsMetadata()).matches("<ows:OperationsMetadata [^>]*(/>|></ows:OperationsMetadata>)"));
	}

}
