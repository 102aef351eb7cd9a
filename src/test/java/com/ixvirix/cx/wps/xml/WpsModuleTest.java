/*
 * Checks that the WPS XML module reads Execute, Capabilities, GetCapabilities, DescribeProcess and
 * ProcessDescriptions documents into beans and writes them back. Each test parses a literal
 * document with parse and flattens the resulting bean to one string, either through a describe
 * helper or by concatenating getters inline. It then formats the bean with format, parses that
 * output again and expects the same string, so reading and writing must agree. Each call builds
 * its own MarshalContext from WpsModule, so parse and format share no state.
 */
package com.ixvirix.cx.wps.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvirix.cx.ows.api.GetCapabilitiesRequest;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.wps.WPS;
import com.ixvirix.cx.wps.api.BoundingBoxData;
import com.ixvirix.cx.wps.api.ComplexData;
import com.ixvirix.cx.wps.api.DescribeProcessRequest;
import com.ixvirix.cx.wps.api.DescribeProcessResponse;
import com.ixvirix.cx.wps.api.ExecuteRequest;
import com.ixvirix.cx.wps.api.Input;
import com.ixvirix.cx.wps.api.InputReference;
import com.ixvirix.cx.wps.api.LiteralData;
import com.ixvirix.cx.wps.api.ProcessBrief;
import com.ixvirix.cx.wps.api.ProcessDescription;
import com.ixvirix.cx.wps.api.ProcessOfferings;
import com.ixvirix.xmf2.MarshalContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.w3c.dom.Element;

public class WpsModuleTest {

	/**
	 * These namespace declarations are appended inside each root start tag so the wps, ows, xlink
	 * and gml prefixes in the literals resolve. The string starts with a space so it can follow
	 * the element name directly.
	 */
	private static final String NS = " xmlns:wps='http://www.opengis.net/wps/1.0.0' xmlns:ows='http://www.opengis.net/ows/1.1'"
			+ " xmlns:xlink='http://www.w3.org/1999/xlink' xmlns:gml='http://www.opengis.net/gml'";

	private static Object parse(String document) throws Exception {
		// The document is encoded as UTF-8 bytes. The marshaller picks the bean type from the root
		// element, which is why callers cast the Object it returns.
		return new MarshalContext(WpsModule.class).marshal(new ByteArrayInputStream(document.getBytes("UTF-8")));
	}

	private static String format(Object bean) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MarshalContext(WpsModule.class).marshal(bean, out);
		// Decodes with the same UTF-8 charset that parse encodes with, so the output of format can
		// go straight back into parse.
		return out.toString("UTF-8");
	}

	/**
	 * The data argument is raw XML placed after the identifier, such as an optional ows:Abstract
	 * followed by wps:Data or wps:Reference.
	 */
	private static String input(String identifier, String data) {
		return "<wps:Input><ows:Identifier>" + identifier + "</ows:Identifier>" + data + "</wps:Input>";
	}

	/**
	 * Relies on the input order of the Execute test: index 0 must hold a LiteralData, 1 a
	 * BoundingBoxData and 2 an InputReference. Any other order fails with a ClassCastException.
	 */
	private static String describe(ExecuteRequest request) {
		LiteralData literal = (LiteralData) request.getDataInputs().get(0).getData();
		InputReference reference = (InputReference) request.getDataInputs().get(2).getData();
		// The value and its uom are joined with no space between them, so 12.5 and m print as
		// 12.5m.
		return request.getIdentifier() + " " + request.getDataInputs().get(0).getAbstrct() + " " + literal.getValue()
				+ literal.getUom() + " " + literal.getDataType() + " "
				+ ((BoundingBoxData) request.getDataInputs().get(1).getData()).getEnvelope() + " "
				+ reference.getHref() + " " + reference.getSchema();
	}

	@Test
	public void parsesEachKindOfExecuteInputAndFormatsTheRequest() throws Exception {
		// Four inputs, each using a different form: a literal with uom and dataType, a bounding
		// box, a reference with a body, and complex data holding GML.
		ExecuteRequest request = (ExecuteRequest) parse("<wps:Execute" + NS + "><ows:Identifier>buffer</ows:Identifier>"
				+ "<wps:DataInputs>" + input("distance", "<ows:Abstract>How far</ows:Abstract><wps:Data><wps:LiteralData"
				+ " uom='m' dataType='xs:double'>12.5</wps:LiteralData></wps:Data>")
				+ input("extent", "<wps:Data><ows:BoundingBox><ows:LowerCorner>-10 40</ows:LowerCorner><ows:UpperCorner>"
						+ "5 52</ows:UpperCorner></ows:BoundingBox></wps:Data>")
				+ input("roads", "<wps:Reference xlink:href='http://example.org/wfs' schema='roads.xsd'><wps:Body>"
						+ "<GetFeature/></wps:Body></wps:Reference>")
				+ input("geometry", "<wps:Data><wps:ComplexData><gml:Point><gml:coordinates>1,2</gml:coordinates>"
						+ "</gml:Point></wps:ComplexData></wps:Data>") + "</wps:DataInputs></wps:Execute>");
		// The envelope text is grouped by axis. The lower corner -10 40 and upper corner 5 52 give
		// an x range of -10.0 : 5.0 and a y range of 40.0 : 52.0.
		String expected = "buffer How far 12.5m xs:double Env[-10.0 : 5.0, 40.0 : 52.0] http://example.org/wfs roads.xsd";
		assertEquals(expected, describe(request));
		Input geometry = request.getDataInputs().get(3);
		// The gml:Point inside ComplexData, with coordinates 1,2, is read into a geometry whose
		// text form is POINT (1 2).
		assertEquals("POINT (1 2)", ((ComplexData) geometry.getData()).getData().toString());
		// The reference body is kept as a DOM Element, here the unqualified GetFeature.
		assertEquals("GetFeature", ((Element) ((InputReference) request.getDataInputs().get(2).getData()).getBody())
				.getTagName());
		// Formats and reparses the request, then repeats both checks. This shows that literal,
		// bounding box, reference and complex inputs all survive the round trip.
		request = (ExecuteRequest) parse(format(request));
		assertEquals(expected, describe(request));
		assertEquals("POINT (1 2)", ((ComplexData) request.getDataInputs().get(3).getData()).getData().toString());
	}

	@Test
	public void roundTripsCapabilitiesAndTheirRequest() throws Exception {
		ServiceMetadata capabilities = (ServiceMetadata) parse("<wps:Capabilities" + NS + "><ows:ServiceIdentification>"
				+ "<ows:Title>Buffers</ows:Title></ows:ServiceIdentification><wps:ProcessOfferings><wps:Process>"
				+ "<ows:Identifier>buffer</ows:Identifier><ows:Abstract>Buffers a geometry</ows:Abstract>"
				+ "<wps:processVersion>2</wps:processVersion></wps:Process></wps:ProcessOfferings><wps:Languages>"
				+ "<wps:Default><ows:Language>en</ows:Language></wps:Default><wps:Supported><ows:Language>fr"
				+ "</ows:Language></wps:Supported></wps:Languages></wps:Capabilities>");
		// Adds a WSDL section that the parsed document lacked, to show that a section set in code
		// is also written out.
		capabilities.setSection(WPS.WSDL, "http://example.org/wps?WSDL");
		String document = format(capabilities);
		// The whole document is the assertion message, so a failure shows the output. The WSDL
		// element must declare its own xlink namespace and carry the URL as xlink:href.
		assertTrue(document, document.contains("<wps:WSDL xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href="
				+ "\"http://example.org/wps?WSDL\">"));
		// Runs the same checks on the bean in memory and on its formatted and reparsed copy.
		for (ServiceMetadata parsed : new ServiceMetadata[] { capabilities, (ServiceMetadata) parse(document) }) {
			ProcessBrief brief = ((ProcessOfferings) parsed.getSection(WPS.PROCESS_OFFERINGS)).getProcesses().get(0);
			// The languages section prints as [en, fr], with the default language listed before
			// the supported one.
			assertEquals("Buffers buffer Buffers a geometry 2 [en, fr]", parsed.getServiceIdentification().getTitle()
					+ " " + brief.getIdentifier() + " " + brief.getAbstrct() + " " + brief.getProcessVersion() + " "
					+ parsed.getSection(WPS.LANGUAGES));
		}

		// Parses, formats and parses again in one expression; only the final bean is checked.
		GetCapabilitiesRequest request = (GetCapabilitiesRequest) parse(format(parse("<wps:GetCapabilities service='WPS'"
				+ NS + "><wps:AcceptVersions><ows:Version>1.0.0</ows:Version></wps:AcceptVersions><wps:Sections>"
				+ "<ows:Section>Contents</ows:Section></wps:Sections></wps:GetCapabilities>")));
		// The service comes from the attribute, while the versions and sections come from their
		// child lists.
		assertEquals("WPS [1.0.0] [Contents]", request.getService() + " " + request.getVersions() + " "
				+ request.getSections());
	}

	/**
	 * Uses the first description only. Its first input must be LiteralData and its first output
	 * ComplexData; for the second input only the class name is shown.
	 */
	private static String describe(DescribeProcessResponse response) {
		ProcessDescription process = response.getDescriptions().get(0);
		LiteralData literal = (LiteralData) process.getDataInputs().get(0).getData();
		ComplexData complex = (ComplexData) process.getProcessOutputs().get(0).getData();
		return response.getLanguage() + " " + process.getIdentifier() + " " + process.getProcessVersion() + " "
				+ process.isStoreSupported() + " " + literal.getDataType() + " " + literal.getUom() + " "
				+ process.getDataInputs().get(1).getData().getClass().getSimpleName() + " " + complex.getMimeType()
				+ " " + complex.getSchema();
	}

	@Test
	public void roundTripsDescribeProcessAndItsResponse() throws Exception {
		// The two ows:Identifier children become a two-element identifier list in document order.
		DescribeProcessRequest request = (DescribeProcessRequest) parse(format(parse("<wps:DescribeProcess service='WPS'"
				+ NS + "><ows:Identifier>buffer</ows:Identifier><ows:Identifier>clip</ows:Identifier>"
				+ "</wps:DescribeProcess>")));
		assertEquals("WPS [buffer, clip]", request.getService() + " " + request.getIdentifiers());

		// In this response the ProcessDescription and its descendants are unqualified. The
		// processVersion attribute is wps-qualified, while storeSupported is unqualified.
		DescribeProcessResponse response = (DescribeProcessResponse) parse("<wps:ProcessDescriptions xml:lang='en'" + NS
				+ "><ProcessDescription wps:processVersion='2' storeSupported='true'><ows:Identifier>buffer"
				+ "</ows:Identifier><DataInputs><Input><LiteralData><ows:DataType>double</ows:DataType><UOMs><Default>"
				+ "<ows:UOM>m</ows:UOM></Default></UOMs></LiteralData></Input><Input><SupportedCRSs/></Input>"
				+ "</DataInputs><ProcessOutputs><Output><ComplexOutput><Default><Format><MimeType>text/xml</MimeType>"
				+ "<Schema>gml.xsd</Schema></Format></Default></ComplexOutput></Output></ProcessOutputs>"
				+ "</ProcessDescription></wps:ProcessDescriptions>");
		// The second input, which has only SupportedCRSs, comes out as BoundingBoxData. The uom m
		// comes from the default of UOMs, and the mime type and schema come from the default
		// output format.
		String expected = "en buffer 2 true double m BoundingBoxData text/xml gml.xsd";
		assertEquals(expected, describe(response));
		assertEquals(expected, describe((DescribeProcessResponse) parse(format(response))));
	}

}
