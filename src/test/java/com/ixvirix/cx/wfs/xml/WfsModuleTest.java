/*
 * Tests WfsModule on WFS documents: serving GetFeature from a shapefile and from a
 * Hibernate-backed collection, formatting capabilities for 1.0.0 and 1.1.0, and exact text round
 * trips of requests, schema and transactions. getFeature plays the server. It parses the request,
 * checks that the requested type matches the collection and runs the request filter as a Query. It
 * then writes a FeatureCollection with the match count, the union of the returned geometries'
 * envelopes and each entity as a feature member.
 */
package com.ixvirix.cx.wfs.xml;

import static org.junit.Assert.assertEquals;

import com.ixvirix.cx.Collection;
import com.ixvirix.cx.ConnectionSpec;
import com.ixvirix.cx.ConnectorService;
import com.ixvirix.cx.ConnectorSession;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.hbm.HibernateCollection;
import com.ixvirix.cx.hbm.HibernateConnectorFactory;
import com.ixvirix.cx.hbm.model.Road;
import com.ixvirix.cx.ows.api.Operation;
import com.ixvirix.cx.ows.api.OperationsMetadata;
import com.ixvirix.cx.ows.api.Parameter;
import com.ixvirix.cx.ows.api.ServiceIdentification;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.Results;
import com.ixvirix.cx.shp.SHPCollection;
import com.ixvirix.cx.wfs.api.DescribeFeatureRequest;
import com.ixvirix.cx.wfs.api.FeatureType;
import com.ixvirix.cx.wfs.api.GetFeatureRequest;
import com.ixvirix.cx.wfs.api.GetFeatureResponse;
import com.ixvirix.cx.wfs.api.TransactionRequest;
import com.ixvirix.cx.wfs.api.UpdateTransaction;
import com.ixvirix.functor.expr.ConstantExpr;
import com.ixvirix.xmf2.MarshalContext;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.Arrays;

import javax.xml.namespace.QName;

import org.junit.Test;

public class WfsModuleTest {

	/**
	 * Namespace declarations in the double-quoted form the formatter writes, so they can be
	 * spliced into expected output as well as into input.
	 */
	private static final String WFS = "xmlns:wfs=\"http://www.opengis.net/wfs\"";
	private static final String GML = "xmlns:gml=\"http://www.opengis.net/gml\"";
	private static final String OGC = "xmlns:ogc=\"http://www.opengis.net/ogc\"";

	private static Object parse(String xml) throws Exception {
		return new MarshalContext(WfsModule.class).marshal(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private static String format(Object bean) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MarshalContext(WfsModule.class).marshal(bean, out);
		return out.toString("UTF-8").replaceFirst("<\\?xml[^>]*>", "");
	}

	/**
	 * Builds a 1.0.0 GetFeature with one Query whose typeName is used verbatim; the t prefix is
	 * declared as urn:test, so t:Parcel or t:Road resolve to that namespace.
	 */
	private static String getFeatureRequest(String typeName, String filter) {
		return "<wfs:GetFeature service='WFS' version='1.0.0' " + WFS + " " + OGC + " xmlns:t='urn:test'>"
				+ "<wfs:Query typeName='" + typeName + "'><ogc:Filter>" + filter + "</ogc:Filter></wfs:Query>"
				+ "</wfs:GetFeature>";
	}

	/**
	 * Serves a GetFeature request from the collection, as a WFS back end does.
	 */
	private static String getFeature(String request, Collection collection) throws Exception {
		GetFeatureRequest parsed = (GetFeatureRequest) parse(request);
		// The parsed type name is a namespaced QName, so t:Parcel must equal the collection's
		// {urn:test}Parcel.
		assertEquals(collection.getEntityType().getName(), parsed.getTypeNames().get(0));
		Query query = new Query();
		query.setFilter(parsed.getConstraint());
		Results<Entity> results = collection.search(query);
		GetFeatureResponse response = new GetFeatureResponse();
		response.setMatched(results.getResultSize());
		// An empty JTS Envelope is null, so the first expandToInclude takes the first geometry's
		// envelope as it is, and each later one widens it.
		response.setBounds(new Envelope());
		for (Entity entity : results) {
			response.getFeatures().add(entity);
			// The geometry is looked up through the entity type's geometry attribute name, for
			// example area for parcels.
			Geometry geometry = (Geometry) entity.getValue(entity.getEntityType().getGeometryAttribute());
			response.getBounds().expandToInclude(geometry.getEnvelopeInternal());
		}
		return format(response);
	}

	@Test
	public void servesGetFeatureFromShapefile() throws Exception {
		String request = getFeatureRequest("t:Parcel", "<ogc:PropertyIsEqualTo><ogc:PropertyName>t:owner"
				+ "</ogc:PropertyName><ogc:Literal>Smith</ogc:Literal></ogc:PropertyIsEqualTo>");
		SHPCollection parcels = new SHPCollection(new File(getClass().getResource("/shp/parcels.shp").toURI()));
		// The response is fully formatted inside getFeature, so the shapefile can be closed right
		// after.
		String document = getFeature(request, parcels);
		parcels.close();
		String ring = "<gml:LinearRing><gml:coordinates>%s</gml:coordinates></gml:LinearRing>";
		// Only pid 7 has owner Smith, so the asserted match count is 1, and its 10 by 10 shell
		// gives the bounds 0,0 to 10,10.
		assertEquals("<wfs:FeatureCollection " + WFS + " featuresMatched=\"1\"><gml:boundedBy " + GML + "><gml:Box>"
				+ "<gml:coordinates dec=\".\" cs=\",\" ts=\" \">0.0,0.0 10.0,10.0</gml:coordinates></gml:Box>"
				+ "</gml:boundedBy><gml:featureMember " + GML + "><feature:Parcel xmlns:feature=\"urn:test\" fid=\"7\">"
				+ "<pid>7</pid><feature:owner>Smith</feature:owner><area><gml:Polygon><gml:outerBoundaryIs>"
				+ String.format(ring, "0.0,0.0 0.0,10.0 10.0,10.0 10.0,0.0 0.0,0.0") + "</gml:outerBoundaryIs>"
				+ "<gml:innerBoundaryIs>" + String.format(ring, "2.0,2.0 4.0,2.0 4.0,4.0 2.0,4.0 2.0,2.0")
				+ "</gml:innerBoundaryIs></gml:Polygon></area></feature:Parcel></gml:featureMember>"
				+ "</wfs:FeatureCollection>", document);
		// Reading the response and writing it again must give identical text.
		assertEquals("parsed and formatted back", document, format(parse(document)));
	}

	@Test
	public void servesGetFeatureFromHibernateCollection() throws Exception {
		HibernateConnectorFactory factory = new HibernateConnectorFactory();
		ConnectorService service = new ConnectorService();
		service.getFactories().add(factory);
		// The typeName parameter selects the Road entity by the {urn:test}Road name set in its
		// @QualifiedName.
		ConnectionSpec spec = new ConnectionSpec("hbm", "collection", "classpath:hbm/hibernate.cfg.xml");
		spec.getParameters().put("typeName", "{urn:test}Road");
		ConnectorSession session = new ConnectorSession(service);
		HibernateCollection roads = (HibernateCollection) factory.getConnector(session, spec);
		// Both roads are inserted in a first session, which is closed before a second session
		// serves the request.
		roads.insert(roads.createEntityInstance(road("Main", 2, "LINESTRING (1 1, 5 5)")));
		roads.insert(roads.createEntityInstance(road("Ring", 4, "LINESTRING (21 21, 25 25)")));
		session.close();
		session = new ConnectorSession(service);
		// lanes > 3 keeps Ring, with 4 lanes, and drops Main, with 2.
		String request = getFeatureRequest("t:Road", "<ogc:PropertyIsGreaterThan><ogc:PropertyName>lanes"
				+ "</ogc:PropertyName><ogc:Literal>3</ogc:Literal></ogc:PropertyIsGreaterThan>");
		String document = getFeature(request, (HibernateCollection) factory.getConnector(session, spec));
		session.close();
		factory.destroy();
		// The regex cuts everything up to the featureMember start tag and from its end tag on,
		// leaving one feature. Ring's generated id shows as fid 2, and properties left null, such
		// as kind, town and project, are absent.
		assertEquals("<feature:Road xmlns:feature=\"urn:test\" fid=\"2\"><id>2</id><geom><gml:LineString>"
				+ "<gml:coordinates>21.0,21.0 25.0,25.0</gml:coordinates></gml:LineString></geom><lanes>4</lanes>"
				+ "<name>Ring</name></feature:Road>", document.replaceAll(".*<gml:featureMember[^>]*>|</gml:f.*", ""));
	}

	/**
	 * WKTReader.read throws a ParseException on malformed WKT, which the calling test lets
	 * propagate.
	 */
	private static Road road(String name, Integer lanes, String wkt) throws Exception {
		Road road = new Road();
		road.setName(name);
		road.setLanes(lanes);
		road.setGeom(new WKTReader().read(wkt));
		return road;
	}

	@Test
	public void formatsCapabilitiesByVersionAndParsesThem() throws Exception {
		// A capabilities bean built in code, with one GetFeature operation carrying a ResultFormat
		// parameter of GML2 and one feature type as its contents.
		ServiceMetadata capabilities = new ServiceMetadata();
		capabilities.setService("WFS");
		capabilities.setVersion("1.0.0");
		capabilities.setServiceIdentification(new ServiceIdentification());
		capabilities.getServiceIdentification().setTitle("Roads");
		Operation operation = new Operation();
		operation.setName("GetFeature");
		operation.setGetURL(new URL("http://example.org/wfs?"));
		operation.getOWSParameters().add(new Parameter("ResultFormat"));
		operation.getOWSParameters().get(0).getValues().add("GML2");
		capabilities.setOperationsMetadata(new OperationsMetadata());
		capabilities.getOperationsMetadata().getOperations().add(operation);
		FeatureType type = new FeatureType();
		type.setName(new QName("urn:test", "Road", "t"));
		type.setTitle("Roads");
		type.setSRS("EPSG:4326");
		type.getKeywords().addAll(Arrays.asList("road", "street"));
		type.setLatLonBoundingBox(new Envelope(1, 5, 2, 6));
		capabilities.setContents(Arrays.asList(type));

		// Feature type part shared by both versions: keywords are joined with a comma and a space,
		// and Envelope(1, 5, 2, 6) is written as minx 1, maxx 5, miny 2, maxy 6.
		String featureTypes = "<wfs:FeatureTypeList><wfs:FeatureType><wfs:Name>t:Road</wfs:Name><wfs:Title>Roads"
				+ "</wfs:Title><wfs:SRS>EPSG:4326</wfs:SRS><wfs:Keywords>road, street</wfs:Keywords>"
				+ "<wfs:LatLongBoundingBox minx=\"1.0\" maxx=\"5.0\" miny=\"2.0\" maxy=\"6.0\"></wfs:LatLongBoundingBox>"
				+ "</wfs:FeatureType></wfs:FeatureTypeList></wfs:WFS_Capabilities>";
		String document = format(capabilities);
		// Version 1.0.0 writes the WFS_Capabilities layout. It keeps an empty Keywords element
		// when no keywords are set, writes the GET URL as an xlink:href and puts each parameter
		// value as an empty element inside ResultFormat.
		assertEquals("<wfs:WFS_Capabilities " + WFS + " version=\"1.0.0\" service=\"WFS\"><wfs:Service><wfs:Title>"
				+ "Roads</wfs:Title><wfs:Keywords></wfs:Keywords></wfs:Service><wfs:Capability><wfs:Request>"
				+ "<wfs:GetFeature><wfs:DCPType><wfs:HTTP><wfs:Get><wfs:OnlineResource "
				+ "xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\"http://example.org/wfs?\">"
				+ "</wfs:OnlineResource></wfs:Get></wfs:HTTP></wfs:DCPType><wfs:ResultFormat><wfs:GML2/>"
				+ "</wfs:ResultFormat></wfs:GetFeature></wfs:Request></wfs:Capability>" + featureTypes, document);
		ServiceMetadata parsed = (ServiceMetadata) parse(document);
		Operation getFeature = parsed.getOperationsMetadata().getOperationByName("GetFeature");
		assertEquals("1.0.0 Roads http://example.org/wfs? [GML2]", parsed.getVersion() + " "
				+ parsed.getServiceIdentification().getTitle() + " " + getFeature.getGetURL() + " "
				+ getFeature.getOWSParameter("ResultFormat").getValues());

		// Only the version changes. The same bean is then written with OWS ServiceIdentification
		// and OperationsMetadata sections but an unchanged feature type list.
		capabilities.setVersion("1.1.0");
		document = format(capabilities);
		assertEquals(true, document.contains("1.1.0\" service=\"WFS\"><ows:ServiceIdentification")
				&& document.endsWith("</ows:Operation></ows:OperationsMetadata>" + featureTypes));
	}

	@Test
	public void parsesAndFormatsRequestsAndSchema() throws Exception {
		// Each document must survive parse and format unchanged, so attribute order, prefixes and
		// empty elements are written exactly as the formatter emits them.
		String[] documents = {
				"<wfs:GetCapabilities " + WFS + " version=\"1.1.0\" service=\"WFS\"><wfs:AcceptVersion><wfs:Version>"
						+ "1.1.0</wfs:Version></wfs:AcceptVersion><wfs:Sections></wfs:Sections><wfs:AcceptFormat>"
						+ "</wfs:AcceptFormat></wfs:GetCapabilities>",
				"<wfs:GetFeature " + WFS + " maxFeatures=\"5\" version=\"1.1.0\" service=\"WFS\" outputFormat=\"GML2\">"
						+ "<wfs:Query xmlns:t=\"urn:test\" typeName=\"t:Road\"><wfs:PropertyName>t:name</wfs:PropertyName>"
						+ "<ogc:Filter " + OGC + "><ogc:BBOX><ogc:PropertyName>geom</ogc:PropertyName><gml:Box " + GML
						+ "><gml:coordinates>0.0,0.0 9.0,9.0</gml:coordinates></gml:Box></ogc:BBOX></ogc:Filter>"
						+ "</wfs:Query></wfs:GetFeature>",
				"<wfs:DescribeFeatureType " + WFS + " outputFormat=\"XMLSCHEMA\" version=\"1.0.0\" service=\"WFS\">"
						+ "<wfs:TypeName>Road</wfs:TypeName></wfs:DescribeFeatureType>",
				"<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:t=\"urn:test\" targetNamespace="
						+ "\"urn:test\"><xsd:element name=\"Road\" type=\"t:RoadType\"></xsd:element></xsd:schema>" };
		for (String document : documents) {
			assertEquals(document, format(parse(document)));
		}
	}

	@Test
	public void parsesEachPrefixedTypeNameOfTheFormattedRequests() throws Exception {
		GetFeatureRequest getFeature = new GetFeatureRequest();
		getFeature.getTypeNames().add(new QName("urn:test", "Road", "t"));
		getFeature.getTypeNames().add(new QName("urn:test", "River", "t"));
		DescribeFeatureRequest describe = new DescribeFeatureRequest();
		describe.getTypeNames().add(new QName("urn:test", "Road", "t"));
		// Formatting must declare the prefix of each type name, or parsing the output could not
		// turn t:Road and t:River back into {urn:test} names.
		assertEquals("[{urn:test}Road, {urn:test}River] [{urn:test}Road]", ((GetFeatureRequest) parse(format(getFeature)))
				.getTypeNames() + " " + ((DescribeFeatureRequest) parse(format(describe))).getTypeNames());
	}

	@Test
	public void parsesTransaction() throws Exception {
		// The insert holds two Road features, one of them empty; the update sets t:name to Oak for
		// feature id 3, and the delete matches name equal to Main.
		TransactionRequest transaction = (TransactionRequest) parse("<wfs:Transaction verboseResponse='true' " + WFS
				+ " " + OGC + " " + GML + " xmlns:t='urn:test'><wfs:Insert handle='i1'><t:Road><t:name>Elm</t:name>"
				+ "</t:Road><t:Road/></wfs:Insert><wfs:Update typeName='t:Road'><wfs:Property><wfs:Name>t:name"
				+ "</wfs:Name><wfs:Value>Oak</wfs:Value></wfs:Property><ogc:Filter><ogc:FeatureId fid='3'/></ogc:Filter></wfs:Update><wfs:Delete typeName='t:Road'>"
				+ "<ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>name</ogc:PropertyName><ogc:Literal>Main"
				+ "</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter></wfs:Delete></wfs:Transaction>");
		UpdateTransaction update = transaction.getUpdates().get(0);
		// In both constraints the literal is the second term, at index 1, of the parsed filter
		// expression, read through literal.
		assertEquals("true i1 [[t:Road: null], [t:Road: null]] {urn:test}Road {urn:test}name=Oak "
				+ "3 {urn:test}Road Main", transaction.getVerboseResponse() + " "
				+ transaction.getInserts().get(0).getHandle() + " " + transaction.getInserts().get(0).getContent() + " "
				+ update.getTypeName() + " " + update.getProperties().get(0).getName() + "="
				+ update.getProperties().get(0).getValue() + " " + literal(update.getConstraint().getTerms().get(1))
				+ " " + transaction.getDeletes().get(0).getTypeName() + " "
				+ literal(transaction.getDeletes().get(0).getConstraint().getTerms().get(1)));
	}

	/**
	 * Casts a filter term to ConstantExpr to read its value; a term of another kind throws
	 * ClassCastException.
	 */
	private static Object literal(Object constant) {
		return ((ConstantExpr) constant).getValue();
	}

}
