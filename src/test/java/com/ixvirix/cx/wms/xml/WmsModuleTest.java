/*
 * Round-trips WMS capabilities, Web Map Context documents and feature info through a
 * MarshalContext bound to WmsModule. That context both writes beans to XML and parses XML back
 * into beans. The describe helpers flatten parsed beans into one string, with layer entries
 * separated by '|', so each test compares a whole structure with one assertEquals. Parsing
 * capabilities gives the parsed layers a Server and stores one under the wms.server property of
 * the context that did the parsing.
 */
package com.ixvirix.cx.wms.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvirix.cx.ows.api.Operation;
import com.ixvirix.cx.ows.api.OperationsMetadata;
import com.ixvirix.cx.ows.api.Parameter;
import com.ixvirix.cx.ows.api.ResponsibleParty;
import com.ixvirix.cx.ows.api.ServiceIdentification;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.ows.api.ServiceProvider;
import com.ixvirix.cx.wms.api.GetFeatureInfoResponse;
import com.ixvirix.cx.wms.api.Layer;
import com.ixvirix.cx.wms.api.Server;
import com.ixvirix.cx.wms.api.ViewContext;
import com.ixvirix.xmf2.MarshalContext;
import com.vividsolutions.jts.geom.Envelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class WmsModuleTest {

	private static InputStream stream(String xml) throws Exception {
		return new ByteArrayInputStream(xml.getBytes("UTF-8"));
	}

	/**
	 * Marshalling a bean writes XML. The declaration is stripped so assertions can match the root
	 * element directly.
	 */
	private static String format(Object bean) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MarshalContext(WmsModule.class).marshal(bean, out);
		return out.toString("UTF-8").replaceFirst("<\\?xml[^>]*>", "");
	}

	/**
	 * A missing server prints as null, and an Envelope prints as Env[minx : maxx, miny : maxy].
	 */
	private static String describe(Layer layer) {
		Server server = layer.getServer();
		return "|" + (server == null ? null : server.getUri() + " " + server.getService() + " " + server.getVersion()
				+ " " + server.getTitle()) + " " + layer.getName() + " " + layer.getTitle() + " " + layer.getSrs() + " " + layer.getBoundingBox() + " "
				+ layer.isQueryable() + " " + layer.isHidden() + " " + layer.isProxied() + " " + layer.getOpacity();
	}

	@SuppressWarnings("unchecked")
	private static String describe(ServiceMetadata capabilities) {
		ServiceIdentification service = capabilities.getServiceIdentification();
		String result = capabilities.getVersion() + " " + service.getServiceType() + " " + service.getTitle() + " "
				+ service.getKeywords();
		OperationsMetadata operations = capabilities.getOperationsMetadata();
		for (Operation operation : operations.getOperations()) {
			result += "|" + operation.getName() + " " + operation.getGetURL() + " " + operation.getPostURL() + " "
					+ operation.getOWSParameter("Format").getValues();
		}
		for (Parameter parameter : operations.getOWSParameters()) {
			result += "|" + parameter.getName() + parameter.getValues();
		}
		// Contents is untyped, hence the cast and the unchecked suppression.
		for (Layer layer : (List<Layer>) capabilities.getContents()) {
			result += describe(layer);
		}
		return result;
	}

	private static String describe(ViewContext context) {
		String result = context.getId() + " " + context.getVersion() + " " + context.getWindow() + " "
				+ context.getBoundingBox() + " " + context.getTitle() + " " + context.getAbstract() + " "
				+ context.getKeywords();
		for (Layer layer : context.getLayers()) {
			result += describe(layer);
		}
		return result;
	}

	@Test
	public void formatsCapabilitiesThatParseBack() throws Exception {
		ServiceMetadata capabilities = new ServiceMetadata();
		capabilities.setVersion("1.1.1");
		ServiceIdentification service = new ServiceIdentification("OGC:WMS", "1.1.1");
		service.setTitle("Parcels");
		service.getKeywords().add("town");
		capabilities.setServiceIdentification(service);
		ResponsibleParty contact = new ResponsibleParty();
		contact.setPositionName("GIS officer");
		contact.setRole("pointOfContact");
		capabilities.setServiceProvider(new ServiceProvider());
		capabilities.getServiceProvider().setServiceContact(contact);
		OperationsMetadata operations = new OperationsMetadata();
		Operation getMap = new Operation();
		getMap.setName("GetMap");
		getMap.setGetURL(new URL("http://example.org/wms?"));
		getMap.setPostURL(new URL("http://example.org/wms"));
		getMap.getOWSParameters().add(new Parameter("Format"));
		getMap.getOWSParameter("Format").getValues().addAll(Arrays.asList("image/png", "image/gif"));
		operations.getOperations().add(getMap);
		operations.getOWSParameters().add(new Parameter("Exception"));
		operations.getOWSParameter("Exception").getValues().add("application/vnd.ogc.se_xml");
		capabilities.setOperationsMetadata(operations);
		Layer layer = new Layer(null, "parcels", "Parcels");
		layer.setSrs("EPSG:4326");
		layer.setBoundingBox(new Envelope(-1, 1, 50, 51));
		layer.setQueryable(true);
		layer.setProxied(true);
		layer.setOpacity(0.5);
		capabilities.setContents(Arrays.asList(layer));

		String xml = format(capabilities);
		// The contact has only a position, yet empty ContactPersonPrimary and ContactAddress
		// elements are still written.
		assertEquals("<ContactInformation><ContactPersonPrimary></ContactPersonPrimary>"
				+ "<ContactPosition>GIS officer</ContactPosition><ContactAddress></ContactAddress></ContactInformation>",
				xml.replaceFirst(".*(<ContactInformation>.*</ContactInformation>).*", "$1"));
		// The non-greedy .*? stops at the first <Layer>. This checks that the Exception formats
		// come right after the request section and before the layers.
		assertEquals("</Request><Exception>application/vnd.ogc.se_xml</Exception><Layer>", xml.replaceFirst(
				".*(</Request>.*?<Layer>).*", "$1"));
		// On parsing, the layer gains a Server built from the GetMap GetURL, the capabilities
		// version and the service title, with a null service type. queryable, proxied and opacity
		// 0.5 survive the round trip, and hidden stays false.
		ServiceMetadata again = (ServiceMetadata) new MarshalContext(WmsModule.class).marshal(stream(xml));
		assertEquals("1.1.1 OGC:WMS Parcels [town]|GetMap http://example.org/wms? http://example.org/wms "
				+ "[image/png, image/gif]|Exception[application/vnd.ogc.se_xml]"
				+ "|http://example.org/wms? null 1.1.1 Parcels parcels Parcels EPSG:4326 Env[-1.0 : 1.0, 50.0 : 51.0] true false "
				+ "true 0.5", describe(again));
	}

	@Test
	public void parsesCapabilitiesOfAnotherServer() throws Exception {
		MarshalContext context = new MarshalContext(WmsModule.class);
		// Reads a capabilities document from the test classpath. In it, roads is queryable, while
		// rivers is not and keeps its own SRS.
		ServiceMetadata capabilities = (ServiceMetadata) context.marshal(getClass().getResourceAsStream(
				"/wms/capabilities-1.1.1.xml"));
		// roads inherits the SRS and bounding box of the enclosing layer, rivers has its own
		assertEquals("1.1.1 OGC:WMS County basemap [roads, rivers]"
				+ "|GetCapabilities http://maps.example.net/wms? null [application/vnd.ogc.wms_xml]"
				+ "|GetMap http://maps.example.net/wms?map=county& http://maps.example.net/wms [image/png, image/jpeg]"
				+ "|Exception[application/vnd.ogc.se_xml]"
				+ "|http://maps.example.net/wms?map=county& null 1.1.1 County basemap roads Roads EPSG:4326 "
				+ "Env[-2.5 : -1.0, 51.0 : 52.25] true false false 1.0"
				+ "|http://maps.example.net/wms?map=county& null 1.1.1 County basemap rivers Rivers EPSG:27700 Env[-2.0 : -1.5, 51.5 : 52.0] false false false 1.0", describe(capabilities));
		assertEquals("GetMap", capabilities.getOperationsMetadata().getOperationByName("GetMap").getName());
		// The context that parsed the document keeps the server. Its URI comes from the GetMap
		// GetURL, not from the GetCapabilities one.
		Server server = (Server) context.getProperty("wms.server");
		assertEquals("http://maps.example.net/wms?map=county& 1.1.1 County basemap", server.getUri() + " "
				+ server.getVersion() + " " + server.getTitle());
	}

	@Test
	public void parsesAndFormatsViewContext() throws Exception {
		// Each layer in a view context carries its own server, with service, version and title
		// taken from the file, so the two layers point at different servers. The second layer is
		// hidden and has no SRS or bounding box.
		ViewContext context = (ViewContext) new MarshalContext(WmsModule.class).marshal(getClass()
				.getResourceAsStream("/wms/context.xml"));
		String expected = "county 1.1.0 java.awt.Rectangle[x=0,y=0,width=800,height=600] "
				+ "Env[-2.5 : -1.0, 51.0 : 52.25] County view Roads over rivers [roads, rivers]"
				+ "|http://maps.example.net/wms? OGC:WMS 1.1.1 null rivers Rivers EPSG:4326 null true false false 1.0"
				+ "|http://survey.example.se/ows?map=lake& OGC:WMS 1.1.0 Survey roads Roads null null false true false 1.0";
		assertEquals(expected, describe(context));
		// Formatting and parsing again must give the same description, so nothing read from the
		// file is lost on output.
		ViewContext again = (ViewContext) new MarshalContext(WmsModule.class).marshal(stream(format(context)));
		assertEquals(expected, describe(again));
	}

	@Test
	public void leavesOutMissingOptionalElements() throws Exception {
		// Keywords given as one comma-separated string are split and trimmed, and the empty entry
		// between two commas is dropped: a, b,,c becomes [a, b, c].
		ViewContext context = (ViewContext) new MarshalContext(WmsModule.class).marshal(stream(
				"<ViewContext xmlns='http://www.opengis.net/context' id='k'><General><Keywords>a, b,,c</Keywords>"
						+ "</General></ViewContext>"));
		// Version, window, bounding box, title and abstract are absent, so they print as null.
		assertEquals("k null null null null null [a, b, c]", describe(context));
		// Absent values produce no elements, and keywords are written back as a KeywordList. An
		// empty LayerList is still written, and the output uses the wmc prefix.
		assertEquals("<wmc:ViewContext xmlns:wmc=\"http://www.opengis.net/context\" id=\"k\"><wmc:General>"
				+ "<wmc:KeywordList><wmc:Keyword>a</wmc:Keyword><wmc:Keyword>b</wmc:Keyword><wmc:Keyword>c</wmc:Keyword>"
				+ "</wmc:KeywordList></wmc:General><wmc:LayerList></wmc:LayerList></wmc:ViewContext>", format(context));

		MarshalContext marshalContext = new MarshalContext(WmsModule.class);
		// A fresh context is used so the wms.server property below reflects only this minimal
		// document.
		ServiceMetadata capabilities = (ServiceMetadata) marshalContext.marshal(stream("<WMT_MS_Capabilities "
				+ "version='1.1.1'><Service><Title>T</Title></Service><Capability><Request/></Capability>"
				+ "</WMT_MS_Capabilities>"));
		// No operations, parameters or layers are printed, and the service type is null because
		// Service gives only a Title.
		assertEquals("1.1.1 null T []", describe(capabilities));
		// This document has no GetMap operation and no layers, and no server is recorded.
		assertNull(marshalContext.getProperty("wms.server"));
	}

	@Test
	public void formatsFeatureInfo() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the f prefix and its namespace on the parsed element, so they
		// can be written back as they were.
		factory.setNamespaceAware(true);
		String feature = "<f:road xmlns:f=\"urn:f\" fid=\"r1\"><f:name>A1</f:name></f:road>";
		GetFeatureInfoResponse response = new GetFeatureInfoResponse();
		response.getFeatures().add(factory.newDocumentBuilder().parse(new InputSource(new StringReader(feature)))
				.getDocumentElement());
		// The feature element is written verbatim inside the response root, prefix and namespace
		// declaration included.
		assertEquals("<GetFeatureInfoResponse>" + feature + "</GetFeatureInfoResponse>", format(response));
	}

}
