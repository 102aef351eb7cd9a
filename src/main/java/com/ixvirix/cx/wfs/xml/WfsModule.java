/*
 * Registers the WFS XML parsers and formatters with the marshalling configuration. configure first
 * runs the inherited OWS setup and requires the GML, filter and feature type modules. It then maps
 * root element local names to parsers, and Java request and response classes to formatters. Each
 * create method builds a tree of DynamicParser or DynamicFormatter nodes that bind XML attributes
 * and child elements to named properties of the target object. A typeName attribute is resolved by
 * one auxiliary parser shared by the Query, Delete and Update parsers. Capabilities output
 * switches between two layouts according to the version string's prefix.
 */
package com.ixvirix.cx.wfs.xml;

import com.ixvirix.cx.ows.api.GetCapabilitiesRequest;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.ows.xml.OWSCommonModule;
import com.ixvirix.cx.wfs.api.DeleteTransaction;
import com.ixvirix.cx.wfs.api.DescribeFeatureRequest;
import com.ixvirix.cx.wfs.api.DescribeFeatureResponse;
import com.ixvirix.cx.wfs.api.GetFeatureRequest;
import com.ixvirix.cx.wfs.api.GetFeatureResponse;
import com.ixvirix.cx.wfs.api.InsertTransaction;
import com.ixvirix.cx.wfs.api.TransactionRequest;
import com.ixvirix.cx.wfs.api.TransactionResponse;
import com.ixvirix.cx.wfs.api.UpdateTransaction;
import com.ixvirix.cx.wfs.api.WfsRequest;
import com.ixvirix.functor.filter.StaxFilterFormatter;
import com.ixvirix.functor.filter.StaxFilterModule;
import com.ixvirix.functor.filter.StaxFilterParser;
import com.ixvirix.geo.gml.GMLStaxModule;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.QNamedValue;
import com.ixvirix.util.StringUtils;
import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.MarshallerFinder;
import com.ixvirix.xmf2.stax.DynamicFormatter;
import com.ixvirix.xmf2.stax.DynamicParser;
import com.ixvirix.xmf2.stax.QNameParser;
import com.ixvirix.xmf2.stax.StaxFormatterFinder;
import com.ixvirix.xmf2.stax.StaxNodeFormatter;
import com.ixvirix.xmf2.stax.StaxNodeParser;
import com.ixvirix.xmf2.stax.StaxParser;
import com.ixvirix.xmf2.stax.StaxParserFinder;
import com.ixvirix.xmf2.stax.TextElementFormatter;
import com.ixvirix.xmf2.stax.TextElementParser;
import com.ixvirix.xmf2.text.BooleanParser;
import com.ixvirix.xmf2.text.IntegerParser;
import com.ixvirix.xmf2.text.StringCollectionFormatter;
import com.ixvirix.xmf2.text.TextParser;
import com.ixvirix.xmf2.util.ContextDelegatingMarshaller;
import com.ixvirix.xmf2.util.SwitchFormatter;
import com.vividsolutions.jts.geom.Envelope;

import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * WFS module
 */
public class WfsModule extends OWSCommonModule {

	public void configure(Configuration cfg) {
		// The inherited setup runs before the WFS finders are added.
		super.configure(cfg);
		
		cfg.require(GMLStaxModule.class);
		cfg.require(StaxFilterModule.class);
		cfg.require(FeatureTypeModule.class);
		
		// parsers
		addFinder(new StaxParserFinder(createCapabilitiesParser()).localPart("WFS_Capabilities"));
		// Parsers are chosen by the root element's local name only, so these match in any
		// namespace.
		addFinder(new StaxParserFinder(createGetCapabilitiesRequestParser()).localPart("GetCapabilities"));
		addFinder(new StaxParserFinder(createGetFeatureRequestParser()).localPart("GetFeature"));
		addFinder(new StaxParserFinder(createGetFeatureResponseParser()).localPart("FeatureCollection"));
		addFinder(new StaxParserFinder(createDescribeFeatureRequestParser()).localPart("DescribeFeatureType"));
		addFinder(new StaxParserFinder(createTransactionRequestParser()).localPart("Transaction"));
		// This is the only parser finder that also pins a namespace, so only an XML Schema root
		// element named schema selects the DescribeFeatureType response parser.
		addFinder(new StaxParserFinder(createDescribeFeatureResponseParser()).localPart("schema").namespace("http://www.w3.org/2001/XMLSchema"));
		
		// formatters
		addFinder(new StaxFormatterFinder(createCapabilitiesFormatter(), ServiceMetadata.class));
		// Formatters are chosen by the class of the object being written, not by an element name.
		addFinder(new StaxFormatterFinder(createGetCapabilitiesRequestFormatter(), GetCapabilitiesRequest.class));
		addFinder(new StaxFormatterFinder(createGetFeatureRequestFormatter(), GetFeatureRequest.class));
		addFinder(new StaxFormatterFinder(createGetFeatureResponseFormatter(), GetFeatureResponse.class));
		addFinder(new StaxFormatterFinder(createDescribeFeatureRequestFormatter(), DescribeFeatureRequest.class));
		addFinder(new StaxFormatterFinder(createDescribeFeatureResponseFormatter(), DescribeFeatureResponse.class));
	}
	
	/**
	 * GetCapabilities
	 */
	public DynamicParser createGetCapabilitiesRequestParser() {
		DynamicParser result = new DynamicParser(GetCapabilitiesRequest.class);
		// Each attribute is copied as text into the request property of the same name.
		result.addAttributeParser("outputFormat", "outputFormat", new TextParser());
		result.addAttributeParser("version", "version", new TextParser());
		result.addAttributeParser("service", "service", new TextParser());
		
		DynamicParser avp = new DynamicParser();
		avp.addPropertyParser(new TextElementParser(), "versions").localPart("Version");
		// The wrapper parsers have no target class and are attached with addParser, so the
		// Version, Section and OutputFormat texts are meant to fill versions, sections and formats
		// on the GetCapabilitiesRequest itself.
		result.addParser(avp).localPart("AcceptVersion");
		
		DynamicParser sp = new DynamicParser();
		sp.addPropertyParser(new TextElementParser(), "sections").localPart("Section");
		result.addParser(sp).localPart("Sections");
		
		DynamicParser afp = new DynamicParser();
		afp.addPropertyParser(new TextElementParser(), "formats").localPart("OutputFormat");
		result.addParser(afp).localPart("AcceptFormat");
		
		return result;
	}
	
	/**
	 * GetFeature request parsing
	 */
	public Marshaller createGetFeatureRequestParser() {
		DynamicParser result = new DynamicParser(GetFeatureRequest.class);
		// startPosition and maxFeatures are parsed as integers; the other attributes stay text.
		result.addAttributeParser("startPosition", "startPosition", new IntegerParser());
		result.addAttributeParser("maxFeatures", "maxFeatures", new IntegerParser());
		result.addAttributeParser("version", "version", new TextParser());
		result.addAttributeParser("service", "service", new TextParser());
		result.addAttributeParser("outputFormat", "outputFormat", new TextParser());
		
		
		DynamicParser queryp = new DynamicParser();
		
		// Query creates no object of its own. The auxiliary parser appends its typeName entries to
		// the request's type name list, so several Query elements add their names to one shared
		// list.
		queryp.addAuxiliaryParser(new TypeNameAuxiliaryParser());
		
		queryp.addPropertyParser(new TextElementParser(), "properties").localPart("PropertyName");
		// A Filter inside Query is parsed into the request's constraint property.
		queryp.addPropertyParser(new StaxFilterParser(), "constraint").localPart("Filter");
		
		result.addParser(queryp).localPart("Query");
		return result;
	}
	
	/**
	 * Reads the typeName attribute as a comma-separated list and resolves each prefix through the
	 * in-scope namespace context. For example, "ns1:Road, Town" with ns1 bound to a URI u gives
	 * QName(u, "Road", "ns1") and QName("Town"). A GetFeatureRequest receives every name. An
	 * Update or Delete transaction is overwritten by each name in turn, so only the last one
	 * remains. The last QName is also returned.
	 */
	static class TypeNameAuxiliaryParser extends StaxParser {
		public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException, XMLStreamException {
			QName result = null;
			for (String text : in.getAttributeValue("typeName").split(",")) {
				// Reset for each token so that a QName from an earlier token is never reused when
				// this token's prefix cannot be resolved.
				result = null;
				text = text.trim();
				if (text.contains(":")) {
					String prefix = text.substring(0,text.indexOf(":"));
					NamespaceContext nsCtx = in.getNamespaceContext();
					String uri = nsCtx.getNamespaceURI(prefix);
					// Only a prefix bound to a non-empty URI produces a namespaced QName. An
					// unbound "x:Road" falls through to the check below and becomes a QName whose
					// local part is the whole "x:Road".
					if (StringUtils.isNotEmpty(uri)) {
						String local = text.substring(text.indexOf(":")+1,text.length());
						result = new QName(uri,local,prefix);
					}
				} 
				if (result == null) {
					result = new QName(text);
				}
				// For any other target type nothing is stored, but the QName is still returned.
				if (out instanceof UpdateTransaction) {
					((UpdateTransaction) out).setTypeName(result);
				} else if (out instanceof DeleteTransaction) {
					((DeleteTransaction) out).setTypeName(result);
				} else if (out instanceof GetFeatureRequest) {
					((GetFeatureRequest) out).getTypeNames().add(result);
				}
			}
			return result;
		}
	}
	
	/**
	 * GetFeature Response
	 */
	public static Marshaller createGetFeatureResponseParser() {
		DynamicParser result = new DynamicParser(GetFeatureResponse.class);	
		// Both the featuresMatched and numberOfFeatures attributes fill matched. If an element
		// carries both, one value overwrites the other.
		result.addAttributeParser("featuresMatched", "matched", new IntegerParser());
		result.addAttributeParser("numberOfFeatures", "matched", new IntegerParser());
		
		DynamicParser bbp = new DynamicParser();
		DynamicParser boxp = new DynamicParser();
		// Parses gml:coordinates into a JTS Envelope. The tuple separator ts and the coordinate
		// separator cs are read from attributes, with space and comma given as defaults. For "1,2
		// 3,4", verts is ["1,2", "3,4"], mins is [1, 2] and maxs is [3, 4]. Only the first two
		// tuples are used.
		TextElementParser coordp = new TextElementParser() {
			public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object output) throws MarshalException, XMLStreamException {
				String cs = Coerce.toString(in.getAttributeValue("cs"),",");
				String ts = Coerce.toString(in.getAttributeValue("ts")," ");
				String coordStr = StaxUtils.getText(in);
				String[] verts = coordStr.split(ts);
				String[] mins = verts[0].split(cs);
				String[] maxs = verts[1].split(cs);
				// The JTS Envelope constructor takes x1, x2, y1, y2, so the corner components are
				// interleaved. The example gives x 1..3 and y 2..4.
				return new Envelope(Coerce.toDouble(mins[0]),Coerce.toDouble(maxs[0]),Coerce.toDouble(mins[1]),Coerce.toDouble(maxs[1]));
			}
		};
		boxp.addPropertyParser(coordp, "bounds").localPart("coordinates");
		bbp.addParser(boxp).localPart("Box");
		// Only boundedBy is limited to the GML namespace; Box and coordinates below it are matched
		// by local name alone.
		result.addParser(bbp).localPart("boundedBy").namespace("http://www.opengis.net/gml");

		DynamicParser fmp = new DynamicParser();
		fmp.addPropertyParser(new FeatureParser(), "features");
		// Members are accepted from both featureMember and featureMembers, and each parsed feature
		// is added to features.
		result.addParser(fmp).localPart("featureMember","featureMembers");
		
		return result;
	}
	
	/**
	 * DescribeFeatureType request parsing
	 */
	public Marshaller createDescribeFeatureRequestParser() {
		DynamicParser result = new DynamicParser(DescribeFeatureRequest.class);
		result.addAttributeParser("outputFormat", "outputFormat", new TextParser());
		result.addAttributeParser("version", "version", new TextParser());
		result.addAttributeParser("service", "service", new TextParser());
		// Each TypeName child is parsed as a QName and collected into typeNames.
		result.addPropertyParser(new QNameParser(), 
		"typeNames").localPart("TypeName");
		return result;
	}
	
	/**
	 * DescribeFeatureType response parsing
	 */
	public Marshaller createDescribeFeatureResponseParser() {
		// The override ignores any registered sub-parsers. It reads the whole current element into
		// a DOM document and keeps its root element as the response schema.
		DynamicParser result = new DynamicParser() {
			public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object output) throws MarshalException, XMLStreamException {
				DescribeFeatureResponse response = new DescribeFeatureResponse();
				response.setSchema(StaxUtils.readCurrentLevel(in).getDocumentElement());
				return response;
			}
		};
		return result;
	}
	
	/**
	 * Transaction request parsing
	 */
	public DynamicParser createTransactionRequestParser() {
		DynamicParser result = new DynamicParser(TransactionRequest.class);
		result.addAttributeParser("outputFormat", "outputFormat", new TextParser());
		result.addAttributeParser("outputSchema", "outputSchema", new TextParser());
		result.addAttributeParser("verboseResponse", "verboseResponse", new BooleanParser());
		// Each Insert element becomes an InsertTransaction in the request's inserts list, and its
		// child content is kept as XML nodes.
		DynamicParser ip = new DynamicParser(InsertTransaction.class);
		ip.addAttributeParser("handle", "handle", new TextParser());
		ip.addPropertyParser(new StaxNodeParser(true), "content");
		result.addPropertyParser(ip, "inserts").localPart("Insert");
		
		DynamicParser dp = new DynamicParser(DeleteTransaction.class);
		// The Delete type name comes from its typeName attribute through the shared auxiliary
		// parser.
		dp.addAuxiliaryParser(new TypeNameAuxiliaryParser());
		// A Filter is accepted either wrapped in Constraint or as a direct child. Both paths write
		// the same constraint property.
		DynamicParser cp = new DynamicParser();
		cp.addPropertyParser(new StaxFilterParser(), "constraint").localPart("Filter");
		dp.addParser(cp).localPart("Constraint");
		dp.addPropertyParser(new StaxFilterParser(), "constraint").localPart("Filter");
		result.addPropertyParser(dp, "deletes").localPart("Delete");
		
		DynamicParser up = new DynamicParser(UpdateTransaction.class);
		up.addAuxiliaryParser(new TypeNameAuxiliaryParser());
		// Each Property element becomes a QNamedValue: Name is parsed as a QName, and Value is
		// kept as XML content.
		DynamicParser pp = new DynamicParser(QNamedValue.class);
		pp.addPropertyParser(new QNameParser(), "name").localPart("Name");
		pp.addPropertyParser(new StaxNodeParser(false), "value").localPart("Value");
		up.addPropertyParser(pp, "properties").localPart("Property");
		// As with Delete, an Update filter may appear inside Constraint or directly, and both
		// forms set constraint.
		DynamicParser cp1 = new DynamicParser();
		cp1.addPropertyParser(new StaxFilterParser(), "constraint").localPart("Filter");
		up.addParser(cp1).localPart("Constraint");
		up.addPropertyParser(new StaxFilterParser(), "constraint").localPart("Filter");
		result.addPropertyParser(up, "updates").localPart("Update");
		
		return result;
	}
	/**
	 * Transaction response parsing
	 */
	public DynamicParser createTransactionResponseParser() {
		// Parses a transaction response. The three summary counts are read as integers into the
		// totals. InsertResults elements become InsertTransaction objects whose handleRef
		// attribute is stored as handle.
		DynamicParser result = new DynamicParser(TransactionResponse.class);
		result.addAttributeParser("outputFormat", "outputFormat", new TextParser());
		result.addAttributeParser("outputSchema", "outputSchema", new TextParser());
		DynamicParser tsp = new DynamicParser();
		tsp.addPropertyParser(new TextElementParser(new IntegerParser()), "totalInserted").localPart("TotalInserted");
		tsp.addPropertyParser(new TextElementParser(new IntegerParser()), "totalUpdated").localPart("TotalUpdated");
		tsp.addPropertyParser(new TextElementParser(new IntegerParser()), "totalDeleted").localPart("TotalDeleted");
		result.addParser(tsp).localPart("TransactionSummary");
		DynamicParser irp = new DynamicParser(InsertTransaction.class);
		irp.addAttributeParser("handleRef", "handle", new TextParser());
		irp.addPropertyParser(new StaxNodeParser(false), "content");
		result.addPropertyParser(irp, "insertResults").localPart("InsertResults");
		return result;
	}

	/**
	 * WFS Capabilities response formatter
	 */
	public Marshaller createCapabilitiesFormatter() {
		
		String wfs = "http://www.opengis.net/wfs";
		
		// One FeatureTypeList formatter is shared by both layouts. It writes both the featureTypes
		// and contents properties with separate instances of the same FeatureType formatter.
		DynamicFormatter ftlf = new DynamicFormatter(wfs, "FeatureTypeList", "wfs");
		ftlf.addPropertyFormatter(createFeatureTypeFormatter(),"featureTypes");
		ftlf.addPropertyFormatter(createFeatureTypeFormatter(),"contents");
		
		// The "1.0" layout writes the service and capability sections through formatters built
		// with the WFS namespace and wfs prefix.
		DynamicFormatter version10 = new DynamicFormatter( wfs, "WFS_Capabilities", "wfs");
		version10.addAttributeFormatter("version", "version");
		version10.addAttributeFormatter("service", "service");
		version10.addAttributeFormatter("updateSequence", "updateSequence");
		
		version10.addPropertyFormatter(createServiceFormatter(wfs, "wfs"), "serviceIdentification");
		version10.addPropertyFormatter(createCapabilityFormatter(wfs, "wfs"), "operationsMetadata");
		
		version10.addFormatter(ftlf);

		// The "1.1" layout writes OWS-style identification, provider, operations and filter
		// capability sections instead.
		DynamicFormatter version11 = new DynamicFormatter( wfs, "WFS_Capabilities", "wfs");
		version11.addAttributeFormatter("version", "version");
		version11.addAttributeFormatter("service", "service");
		version11.addAttributeFormatter("updateSequence", "updateSequence");
		
		version11.addPropertyFormatter(createServiceIdentificationFormatter(), "serviceIdentification");
		version11.addPropertyFormatter(createServiceProviderFormatter(), "serviceProvider");
		version11.addPropertyFormatter(createOperationsMetadataFormatter(), "operationsMetadata");
		version11.addPropertyFormatter(createFilterCapabilitiesFormatter(), "filterCapabilities");
		
		version11.addFormatter(ftlf);

		
		// Cases are tested against the version string's prefix. For example, "1.1.0" selects
		// version11 and "1.0.0" selects version10.
		SwitchFormatter result = new SwitchFormatter();
		
		result.addCase(new MarshallerFinder.Test() {
			public boolean evaluate(MarshalContext ctx, Object input, Object output) {
				// The cast holds because this formatter is registered for ServiceMetadata in
				// configure.
				return ((ServiceMetadata)input).getVersion().startsWith("1.0");
			}
		}, version10);
		
		result.addCase(new MarshallerFinder.Test() {
			public boolean evaluate(MarshalContext ctx, Object input, Object output) {
				return ((ServiceMetadata)input).getVersion().startsWith("1.1");
			}
		}, version11);
		
		return result;
	}
	/**
	 * GetCapabilities
	 */
	public Marshaller createGetCapabilitiesRequestFormatter() {
		String wfs = "http://www.opengis.net/wfs";
		// Mirrors createGetCapabilitiesRequestParser, writing the same attributes and wrapper
		// elements in the WFS namespace.
		DynamicFormatter result = new DynamicFormatter(wfs,"GetCapabilities","wfs");
		result.addAttributeFormatter("outputFormat", "outputFormat");
		result.addAttributeFormatter("version", "version");
		result.addAttributeFormatter("service", "service");
		
		DynamicFormatter avp = new DynamicFormatter(wfs,"AcceptVersion","wfs");
		avp.addPropertyFormatter(new TextElementFormatter(wfs,"Version","wfs"), "versions");
		result.addFormatter(avp);
		
		DynamicFormatter sp = new DynamicFormatter(wfs,"Sections","wfs");
		sp.addPropertyFormatter(new TextElementFormatter(wfs,"Section","wfs"), "sections");
		result.addFormatter(sp);
		DynamicFormatter afp = new DynamicFormatter(wfs,"AcceptFormat","wfs");
		afp.addPropertyFormatter(new TextElementFormatter(wfs,"OutputFormat","wfs"), "formats");
		result.addFormatter(afp);
		
		return result;
	}
	
	/**
	 * Features request formatting for GetFeature
	 */
	public Marshaller createGetFeatureRequestFormatter() {
		String wfs = "http://www.opengis.net/wfs";
		// Right after the GetFeature start tag, writes an xmlns attribute for every request
		// namespace that has a non-empty prefix. Entries without a prefix are skipped.
		DynamicFormatter result = new DynamicFormatter(wfs, "GetFeature", "wfs") {
			protected void onAfterTagStart(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {
				List<QName> namespaces = ((WfsRequest)input).getNamespaces();
				for (QName ns : namespaces) {
					if (StringUtils.isNotEmpty(ns.getPrefix())) {
						writer.writeAttribute("xmlns:" + ns.getPrefix(),ns.getNamespaceURI());
					}
				}
			}
			
		};
		result.addAttributeFormatter("startPosition", "startPosition");
		result.addAttributeFormatter("maxFeatures", "maxFeatures");
		result.addAttributeFormatter("version", "version");
		result.addAttributeFormatter("service", "service");
		result.addAttributeFormatter("outputFormat", "outputFormat");
		// Receives the GetFeatureRequest itself, since the formatter is attached with
		// addFormatter, and writes all type names as one comma-joined typeName attribute. For
		// [QName(u, "Road", "ns1"), QName("Town")] it declares ns1=u and writes
		// typeName="ns1:Road,Town".
		DynamicFormatter queryf = new DynamicFormatter(wfs, "Query", "wfs") {
			protected void onAfterTagStart(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {
				String typeNameStr = "";
				List<QName> typeNames = ((GetFeatureRequest)input).getTypeNames();
				for (QName typeName : typeNames) {
					// A comma is added only once the string already holds a name, so none appears
					// before the first entry.
					if (StringUtils.isNotEmpty(typeNameStr)) {
						typeNameStr += ",";
					}
					if (StringUtils.isNotEmpty(typeName.getPrefix())) {
						// A prefixed name with an empty URI is still written as prefix:local, but
						// with no namespace declaration.
						if (StringUtils.isNotEmpty(typeName.getNamespaceURI())) {
							writer.writeNamespace(typeName.getPrefix(),typeName.getNamespaceURI());
						}
						typeNameStr += typeName.getPrefix() + ":" + typeName.getLocalPart();
					} else {
						typeNameStr += typeName.getLocalPart();
					}
				}
				// Written after the namespace declarations, while the start tag is still open.
				writer.writeAttribute("typeName",typeNameStr);
			}
		};
		
		queryf.addPropertyFormatter(new TextElementFormatter(wfs, "PropertyName", "wfs"), "properties");
		
		queryf.addPropertyFormatter(new StaxFilterFormatter(), "constraint");
		
		result.addFormatter(queryf);
		return result;
	}
	
	/**
	 * WFS Features response formatter
	 */
	public Marshaller createGetFeatureResponseFormatter() {
		String wfs = "http://www.opengis.net/wfs";
		String gml = "http://www.opengis.net/gml";
		DynamicFormatter result = new DynamicFormatter(wfs, "FeatureCollection", "wfs");
		// The matched property is written under the featuresMatched attribute name, which the
		// parser above also accepts.
		result.addAttributeFormatter("matched", "featuresMatched");
		
		DynamicFormatter bbf = new DynamicFormatter(gml, "boundedBy", "gml");
		DynamicFormatter boxf = new DynamicFormatter(gml, "Box", "gml");
		// Writes the envelope as two tuples with the separators declared in attributes. An
		// envelope with min (1, 2) and max (3, 4) becomes "1.0,2.0 3.0,4.0", which the coordinates
		// parser reads back.
		DynamicFormatter coordf = new DynamicFormatter(gml, "coordinates", "gml") {
			protected void onAfterTagStart(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {
				writer.writeAttribute("dec",".");
				writer.writeAttribute("cs",",");
				writer.writeAttribute("ts"," ");
				Envelope envelope = (Envelope)input;
				String coordStr = envelope.getMinX() + "," + envelope.getMinY() + " " +
				envelope.getMaxX() + "," + envelope.getMaxY();
				writer.writeCharacters(coordStr);
			}
		};
		boxf.addFormatter(coordf);
		bbf.addFormatter(boxf);
		result.addPropertyFormatter(bbf, "bounds");
		
		// Features are always written under gml:featureMember, while the parser also accepts
		// featureMembers.
		DynamicFormatter fmf = new DynamicFormatter(gml, "featureMember", "gml");
		fmf.addFormatter(new ContextDelegatingMarshaller());
		result.addPropertyFormatter(fmf, "features");
		return result;
	}
	
	/**
	 * Describe feature request
	 */
	public Marshaller createDescribeFeatureRequestFormatter() {
		String wfs = "http://www.opengis.net/wfs";
		
		// Declares prefixed request namespaces in the same way as the GetFeature formatter.
		DynamicFormatter result = new DynamicFormatter(wfs, "DescribeFeatureType", "wfs") {
			protected void onAfterTagStart(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {
				List<QName> namespaces = ((WfsRequest)input).getNamespaces();
				for (QName ns : namespaces) {
					if (StringUtils.isNotEmpty(ns.getPrefix())) {
						writer.writeAttribute("xmlns:" + ns.getPrefix(),ns.getNamespaceURI());
					}
				}
			}
			
		};
		result.addAttributeFormatter("outputFormat", "outputFormat");
		result.addAttributeFormatter("version", "version");
		result.addAttributeFormatter("service", "service");
		
		// Replaces the base element writing so that each TypeName carries its own prefix
		// declaration. QName(u, "Road", "ns1") becomes <wfs:TypeName
		// xmlns:ns1="u">ns1:Road</wfs:TypeName>, and a null entry writes nothing.
		result.addPropertyFormatter(new TextElementFormatter(wfs, "TypeName", "wfs") {
			protected void formatObject(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
				if (object != null) {
					onBeforeTagStart(writer, object);
					writer.writeStartElement(tagName);
					onAfterTagStart(writer, object);
					QName ns = (QName)object;
					String typeName = null;
					if (StringUtils.isNotEmpty(ns.getPrefix())) {
						// The declaration is written as a plain attribute after onAfterTagStart,
						// before any text, while the start tag is still open.
						writer.writeAttribute("xmlns:" + ns.getPrefix(),ns.getNamespaceURI());
						typeName = ns.getPrefix() + ":" + ns.getLocalPart();
					} else {
						typeName = ns.getLocalPart();
					}
					writer.writeCharacters(typeName);
					onBeforeTagEnd(writer, object);
					writer.writeEndElement();
					onAfterTagEnd(writer, object);
				}
			}
			
		}, "typeNames");
		
		return result;
	}
	
	/**
	 * DescribeFeatureType response formatter
	 */
	public Marshaller createDescribeFeatureResponseFormatter() {
		// Unwraps the DescribeFeatureResponse and writes only its schema node through the
		// inherited node formatting.
		StaxNodeFormatter result = new StaxNodeFormatter() {
			public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
				DescribeFeatureResponse response = (DescribeFeatureResponse)object;
				super.format(ctx, response.getSchema(), writer);
				return writer;
			}
		};
		return result;
	}

	/**
	 * FeatureType element formatting
	 */
	protected Marshaller createFeatureTypeFormatter() {
		String wfs = "http://www.opengis.net/wfs";
		
		DynamicFormatter result = new DynamicFormatter(wfs, "FeatureType", "wfs");
		
		// Writes the QName as text only: QName(u, "Road", "ns1") gives "ns1:Road", and a name
		// without a prefix gives "Road". No namespace declaration is written for the prefix.
		TextElementFormatter formatter = new TextElementFormatter(wfs, "Name", "wfs") {
			protected void formatObject(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
				QName qname = (QName)object;
				String prefix = qname.getPrefix();
				String name = StringUtils.isNotEmpty(prefix) ? prefix + ":" : "";
				name += qname.getLocalPart();
				super.formatObject(ctx, name, writer);
			}
		};
		result.addPropertyFormatter(formatter, "name");
		result.addPropertyFormatter(new TextElementFormatter(wfs, "Title", "wfs"), "title");
		result.addPropertyFormatter(new TextElementFormatter(wfs, "Abstract", "wfs"), "abstract");
		result.addPropertyFormatter(new TextElementFormatter(wfs, "SRS", "wfs"), "SRS");
		// The override skips any registered sub-formatters. It writes one Keywords element whose
		// text is the keyword collection converted to a single string by
		// StringCollectionFormatter.
		DynamicFormatter keyf = new DynamicFormatter(wfs, "Keywords", "wfs") {
			public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
				writer.writeStartElement(getTag());
				writer.writeCharacters((String) new StringCollectionFormatter().marshal(ctx, object, writer));
				writer.writeEndElement();
				return writer;
			}
		};
		result.addPropertyFormatter(keyf, "keywords");
		
		DynamicFormatter llbbox = new DynamicFormatter(wfs, "LatLongBoundingBox", "wfs");
		// The minX, maxX, minY and maxY properties are written as the lower-case attributes minx,
		// maxx, miny and maxy.
		llbbox.addAttributeFormatter("minX", "minx");
		llbbox.addAttributeFormatter("maxX", "maxx");
		llbbox.addAttributeFormatter("minY", "miny");
		llbbox.addAttributeFormatter("maxY", "maxy");
		result.addPropertyFormatter(llbbox, "latLonBoundingBox");
		return result;
	}
}
