/*
 * Tests that WcsModule reads and writes capabilities, GetCoverage and DescribeCoverage documents
 * in both WCS 1.0.0 and 1.1.0, choosing element names from the version. Parsed beans are flattened
 * by the two describe overloads. Each round trip parses a document, formats the bean, parses the
 * output and compares descriptions, so it checks field values rather than exact text. Only the
 * DescribeCoverage response is compared as text, after body strips the XML declaration.
 */
package com.ixvirix.cx.wcs.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.wcs.api.Contents;
import com.ixvirix.cx.wcs.api.CoverageSummary;
import com.ixvirix.cx.wcs.api.DescribeCoverageRequest;
import com.ixvirix.cx.wcs.api.DescribeCoverageResponse;
import com.ixvirix.cx.wcs.api.GetCoverageRequest;
import com.ixvirix.xmf2.MarshalContext;
import com.vividsolutions.jts.geom.Envelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class WcsModuleTest {

	/**
	 * Namespace declarations spliced into each root tag. The leading space separates them from the
	 * version attribute, and here the ows prefix is bound to the OWS 1.1 namespace.
	 */
	private static final String WCS = " xmlns='http://www.opengis.net/wcs' xmlns:gml='http://www.opengis.net/gml'"
			+ " xmlns:ows='http://www.opengis.net/ows/1.1' xmlns:xlink='http://www.w3.org/1999/xlink'";

	private static Object parse(String document) throws Exception {
		return new MarshalContext(WcsModule.class).marshal(new ByteArrayInputStream(document.getBytes("UTF-8")));
	}

	/**
	 * Unlike the OWS and WFS tests, this keeps the XML declaration; body removes it where exact
	 * text is compared.
	 */
	private static String format(Object bean) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MarshalContext(WcsModule.class).marshal(bean, out);
		return out.toString("UTF-8");
	}

	/**
	 * Reports the version and the first operation's name, then the first coverage summary's
	 * identifier, title, abstract, keywords, formats, CRS list and WGS84 box; getContents is cast
	 * to the WCS Contents type.
	 */
	private static String describe(ServiceMetadata capabilities) {
		CoverageSummary coverage = ((Contents) capabilities.getContents()).getSummaries().get(0);
		return capabilities.getVersion() + " " + capabilities.getOperationsMetadata().getOperations().get(0).getName()
				+ " " + coverage.getIdentifier() + " " + coverage.getTitle() + " " + coverage.getAbstract() + " "
				+ coverage.getKeywords() + coverage.getSupportedFormats() + coverage.getSupportedCRS() + " "
				+ coverage.getWgs84BoundingBox();
	}

	@Test
	public void parsesAndFormatsCapabilitiesOfBothVersions() throws Exception {
		// In the 1.0.0 form, name becomes the identifier, label the title and description the
		// abstract, and the two gml:pos values are the lower and upper corners.
		ServiceMetadata version10 = (ServiceMetadata) parse("<WCS_Capabilities version='1.0.0'" + WCS + "><Capability>"
				+ "<Request><GetCoverage><DCPType><HTTP><Get><OnlineResource xlink:href='http://example.org/wcs'/>"
				+ "</Get></HTTP></DCPType></GetCoverage></Request></Capability><ContentMetadata><CoverageOfferingBrief>"
				+ "<description>Terrain</description><name>dem</name><label>DEM</label><lonLatEnvelope>"
				+ "<gml:pos>-10 40</gml:pos><gml:pos>5 52</gml:pos></lonLatEnvelope><keywords><keyword>height</keyword>"
				+ "</keywords></CoverageOfferingBrief></ContentMetadata></WCS_Capabilities>");
		String expected = "GetCoverage dem DEM Terrain [height]";
		// The 1.0.0 brief lists no formats or CRS, hence the empty [][]. JTS prints the envelope
		// as the x range then the y range, so -10 40 and 5 52 give Env[-10.0 : 5.0, 40.0 : 52.0].
		assertEquals("1.0.0 " + expected + "[][] Env[-10.0 : 5.0, 40.0 : 52.0]", describe(version10));
		String document = format(version10);
		// The writer must pick the 1.0.0 layout from the parsed version, nesting operations under
		// Request.
		assertTrue(document, document.contains("<wcs:Request><wcs:GetCoverage>"));
		assertEquals(describe(version10), describe((ServiceMetadata) parse(document)));

		ServiceMetadata version11 = (ServiceMetadata) parse("<Capabilities version='1.1.0'" + WCS + "><ows:OperationsMetadata>"
				+ "<ows:Operation name='GetCoverage'><ows:DCP><ows:HTTP><ows:Get xlink:href='http://example.org/wcs'/>"
				+ "</ows:HTTP></ows:DCP></ows:Operation></ows:OperationsMetadata><Contents><CoverageSummary>"
				+ "<ows:Title>DEM</ows:Title><ows:Abstract>Terrain</ows:Abstract><ows:Keywords><ows:Keyword>height"
				+ "</ows:Keyword></ows:Keywords><ows:WGS84BoundingBox><ows:LowerCorner>-10 40</ows:LowerCorner>"
				+ "<ows:UpperCorner>5 52</ows:UpperCorner></ows:WGS84BoundingBox><Identifier>dem</Identifier>"
				+ "<SupportedCRS>EPSG:4326</SupportedCRS><SupportedFormat>image/tiff</SupportedFormat></CoverageSummary>"
				+ "</Contents></Capabilities>");
		// The 1.1.0 form yields the same description apart from its formats and CRS lists.
		assertEquals("1.1.0 " + expected + "[image/tiff][EPSG:4326] Env[-10.0 : 5.0, 40.0 : 52.0]", describe(version11));
		document = format(version11);
		assertTrue(document, document.contains("<wcs:Capabilities "));
		assertEquals(describe(version11), describe((ServiceMetadata) parse(document)));
	}

	private static String describe(GetCoverageRequest request) {
		return request.getVersion() + " " + request.getService() + " " + request.getCoverage() + " "
				+ request.getBoundingBox() + " " + request.getWidth() + "x" + request.getHeight() + "x"
				+ request.getDepth() + " " + request.getOutputFormat() + " " + request.getRequestCRS();
	}

	@Test
	public void roundTripsGetCoverageOfBothVersions() throws Exception {
		// The 1.0.0 request gives the grid size as gml:high after a low of 0 0, so the width is
		// 300 and the height 240; with only two values the depth stays null.
		GetCoverageRequest version10 = (GetCoverageRequest) parse("<GetCoverage service='WCS' version='1.0.0'" + WCS
				+ "><sourceCoverage>dem</sourceCoverage><domainSubset><spatialSubset><gml:Envelope><gml:pos>-10 40"
				+ "</gml:pos><gml:pos>5 52</gml:pos></gml:Envelope><gml:Grid><gml:limits><gml:GridEnvelope><gml:low>0 0"
				+ "</gml:low><gml:high>300 240</gml:high></gml:GridEnvelope></gml:limits></gml:Grid></spatialSubset>"
				+ "</domainSubset><output><crs>EPSG:4326</crs><format>GeoTIFF</format></output></GetCoverage>");
		assertEquals("1.0.0 WCS dem Env[-10.0 : 5.0, 40.0 : 52.0] 300x240xnull GeoTIFF EPSG:4326", describe(version10));
		assertEquals(describe(version10), describe((GetCoverageRequest) parse(format(version10))));

		// The 1.1.0 request has no gml:low and takes a third high value, 3, as the depth. It reads
		// the format from the Output attribute and, lacking a crs, leaves the request CRS null.
		GetCoverageRequest version11 = (GetCoverageRequest) parse("<GetCoverage service='WCS' version='1.1.0'" + WCS
				+ "><ows:Identifier>dem</ows:Identifier><DomainSubset><ows:BoundingBox><ows:LowerCorner>-10 40"
				+ "</ows:LowerCorner><ows:UpperCorner>5 52</ows:UpperCorner></ows:BoundingBox><gml:Grid><gml:limits>"
				+ "<gml:GridEnvelope><gml:high>300 240 3</gml:high></gml:GridEnvelope></gml:limits></gml:Grid>"
				+ "</DomainSubset><Output format='image/tiff'/></GetCoverage>");
		assertEquals("1.1.0 WCS dem Env[-10.0 : 5.0, 40.0 : 52.0] 300x240x3 image/tiff null", describe(version11));
		assertEquals(describe(version11), describe((GetCoverageRequest) parse(format(version11))));
	}

	@Test
	public void roundTripsDescribeCoverageAndFormatsItsResponse() throws Exception {
		// Each pair gives a version and the coverage list in that version's syntax: Coverage
		// elements in 1.0.0 and ows:Identifier elements in 1.1.0.
		for (String[] form : new String[][] { { "1.0.0", "<Coverage>dem</Coverage><Coverage>slope</Coverage>" },
				{ "1.1.0", "<ows:Identifier>dem</ows:Identifier><ows:Identifier>slope</ows:Identifier>" } }) {
			DescribeCoverageRequest request = (DescribeCoverageRequest) parse("<DescribeCoverage service='WCS'"
					+ " version='" + form[0] + "'" + WCS + ">" + form[1] + "</DescribeCoverage>");
			DescribeCoverageRequest again = (DescribeCoverageRequest) parse(format(request));
			assertEquals(form[0] + " WCS [dem, slope]", again.getVersion() + " " + again.getService() + " "
					+ again.getCoverages());
		}

		// This response is built in code; its version alone picks the root and child element names
		// and whether the box is written as gml:pos pairs or as an OWS WGS84BoundingBox.
		DescribeCoverageResponse response = new DescribeCoverageResponse();
		CoverageSummary coverage = new CoverageSummary();
		coverage.setIdentifier("dem");
		coverage.getSupportedFormats().add("image/tiff");
		coverage.setWgs84BoundingBox(new Envelope(-10, 5, 40, 52));
		response.getCoverages().add(coverage);
		response.setVersion("1.0.0");
		// Envelope(-10, 5, 40, 52) is written as the corners -10.0 40.0 and 5.0 52.0, and in 1.0.0
		// the identifier goes into name.
		assertEquals("<wcs:CoverageDescription xmlns:wcs=\"http://www.opengis.net/wcs\" version=\"1.0.0\">"
				+ "<wcs:CoverageOffering><wcs:name>dem</wcs:name><wcs:lonLatEnvelope><gml:pos xmlns:gml="
				+ "\"http://www.opengis.net/gml\">-10.0 40.0</gml:pos><gml:pos xmlns:gml=\"http://www.opengis.net/gml\">"
				+ "5.0 52.0</gml:pos></wcs:lonLatEnvelope><wcs:supportedFormats><wcs:formats>image/tiff</wcs:formats>"
				+ "</wcs:supportedFormats></wcs:CoverageOffering></wcs:CoverageDescription>", body(format(response)));
		response.setVersion("1.1.0");
		assertEquals("<wcs:CoverageDescriptions xmlns:wcs=\"http://www.opengis.net/wcs\" version=\"1.1.0\">"
				+ "<wcs:CoverageDescription><wcs:Identifier>dem</wcs:Identifier><wcs:Domain><wcs:SpatialDomain>"
				+ "<ows:WGS84BoundingBox xmlns:ows=\"http://www.opengis.net/ows\"><ows:LowerCorner>-10.0 40.0"
				+ "</ows:LowerCorner><ows:UpperCorner>5.0 52.0</ows:UpperCorner></ows:WGS84BoundingBox>"
				+ "</wcs:SpatialDomain></wcs:Domain><wcs:SupportedFormat>image/tiff</wcs:SupportedFormat>"
				+ "</wcs:CoverageDescription></wcs:CoverageDescriptions>", body(format(response)));
	}

	private static String body(String document) {
		return document.replaceFirst("<\\?xml[^>]*>", "");
	}

}
