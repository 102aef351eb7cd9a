/*
 * Maps OGC capabilities XML to and from the service metadata API objects, and registers the
 * parsers and formatters with a Configuration through configure. It covers service identification,
 * service provider, operations metadata, filter capabilities and bounding boxes. Parsers are trees
 * of DynamicParser nodes keyed by element local names, and each node sets a named property on the
 * object being built. Formatters are matching trees of DynamicFormatter nodes that write
 * namespaced elements. Two operation layouts are handled:
 * Capability/Request/<operation>/DCPType/HTTP/Get|Post and
 * OperationsMetadata/Operation/DCP/HTTP/Get|Post, both storing operation URLs in an Operation's
 * getURL and postURL.
 */
package com.ixvirix.cx.ows.xml;

import com.ixvirix.cx.ows.OWS;
import com.ixvirix.cx.ows.api.Address;
import com.ixvirix.cx.ows.api.Contact;
import com.ixvirix.cx.ows.api.FilterCapabilities;
import com.ixvirix.cx.ows.api.Operation;
import com.ixvirix.cx.ows.api.OperationsMetadata;
import com.ixvirix.cx.ows.api.Parameter;
import com.ixvirix.cx.ows.api.Phone;
import com.ixvirix.cx.ows.api.ResponsibleParty;
import com.ixvirix.cx.ows.api.ServiceIdentification;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.ows.api.ServiceProvider;
import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.stax.AttributeFormatter;
import com.ixvirix.xmf2.stax.DynamicFormatter;
import com.ixvirix.xmf2.stax.DynamicParser;
import com.ixvirix.xmf2.stax.PropertyNamedElementFormatter;
import com.ixvirix.xmf2.stax.StaxAdaptersModule;
import com.ixvirix.xmf2.stax.TextElementFormatter;
import com.ixvirix.xmf2.stax.TextElementParser;
import com.ixvirix.xmf2.text.TextFormatter;
import com.ixvirix.xmf2.text.URLParser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Extends StaxAdaptersModule so that configure can register parser and formatter trees through
 * addStaxParser and addStaxFormatter.
 */
public class OWSCommonModule extends StaxAdaptersModule {

	/**
	 * Hand-written parser for a Capability element that fills an OperationsMetadata: Request
	 * children become operations through RequestOperationParser, and any other child element
	 * becomes a named OWS parameter holding the element's text.
	 */
	class CapabilityParser extends DynamicParser {

		public CapabilityParser() {
			// OperationsMetadata is the type that parse expects startTag to return; parse casts
			// the result to it.
			super(OperationsMetadata.class);
		}

		@Override
		public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException, XMLStreamException {
			OperationsMetadata result = (OperationsMetadata) startTag(ctx, in, out);

			// The depth is taken at the start tag so the loop can run until the reader climbs back
			// above it; each pass relies on parseOrConsume moving the reader forward.
			int depth = in.getDepth();
			in.next();
			while (depth <= in.getDepth() && in.hasNext()) {
				parseOrConsume(ctx, in, result);
			}

			// endTag may replace the instance, so its return value is what gets handed back.
			result = (OperationsMetadata) endTag(ctx, in, out, result);
			return result;
		}

		/**
		 * The returned value is always null; the parsed data goes into the OperationsMetadata
		 * passed as out.
		 */
		protected Object parseOrConsume(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException, XMLStreamException {
			Object result =null;
			OperationsMetadata ops=(OperationsMetadata) out;
			if (in.isStartElement()) {
				QName name = in.getName();
				// Request is matched case-insensitively; a fresh DynamicParser adds each operation
				// parsed by RequestOperationParser to the operations property of ops.
				if ("Request".equalsIgnoreCase(name.getLocalPart())) {
					DynamicParser rp = new DynamicParser();
					rp.addPropertyParser(new RequestOperationParser(), "operations");
					rp.marshal(ctx, in, ops);
				} else {
					// Repeated elements with the same local name share one Parameter, so
					// <Format>a</Format><Format>b</Format> yields a single parameter "Format" with
					// values [a, b].
					Parameter parameter = ops.getOWSParameter( name.getLocalPart());
					if (parameter == null) {
						parameter = new Parameter( name.getLocalPart());
						ops.getOWSParameters().add( parameter);
					}
					parameter.getValues().add( StaxUtils.getText( in));
				}
			} else if (in.hasNext()) {
				in.next();
			}
			return result;
		}
	}

	/**
	 * Parses one operation element under Request into an Operation, reading DCPType URLs and
	 * treating every other child as a parameter.
	 */
	class RequestOperationParser extends DynamicParser {

		public RequestOperationParser() {
			super(Operation.class);
		}

		/**
		 * Builds a new DCPType/HTTP/Get|Post parser tree on each call. Each URL can come from an
		 * onlineResource attribute on Get or Post, or from xlink:href on a nested OnlineResource,
		 * and both forms set the same getURL or postURL property.
		 */
		protected DynamicParser getDCPTypeParser() {
			DynamicParser dcpp = new DynamicParser();

			DynamicParser httpp = new DynamicParser();

			DynamicParser gp = new DynamicParser();
			gp.addAttributeParser("onlineResource", "getURL", new URLParser());

			DynamicParser orp = new DynamicParser();
			// QName equality ignores prefixes, so this matches href in the XLink namespace
			// whatever prefix the document binds.
			orp.addAttributeParser(new QName("http://www.w3.org/1999/xlink", "href"), "getURL", new URLParser());
			gp.addParser(orp).localPart("OnlineResource");
			httpp.addParser(gp).localPart("Get");

			DynamicParser pp = new DynamicParser();
			pp.addAttributeParser("onlineResource", "postURL", new URLParser());
			DynamicParser orp1 = new DynamicParser();
			orp1.addAttributeParser(new QName("http://www.w3.org/1999/xlink", "href"), "postURL", new URLParser());
			pp.addParser(orp1).localPart("OnlineResource");
			httpp.addParser(pp).localPart("Post");

			dcpp.addParser(httpp).localPart("HTTP");
			return dcpp;
		}

		@Override
		public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException, XMLStreamException {
			Operation result = (Operation) startTag(ctx, in, out);

			int depth = in.getDepth();
			in.next();
			while (depth <= in.getDepth() && in.hasNext()) {
				parseOrConsume(ctx, in, result);
			}

			result = (Operation) endTag(ctx, in, out, result);
			// An operation that ends up with neither a Get nor a Post URL is returned as null in
			// place of the Operation.
			if (result.getGetURL() == null && result.getPostURL() == null) {
				result = null;
			}

			return result;
		}

		protected Object parseOrConsume(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException, XMLStreamException {

			Object result =null;
			Operation operation=( Operation) out;
			if (in.isStartElement()) {
				QName name = in.getName();
				// The Operation is passed as the output, so the getURL and postURL attribute
				// parsers in the DCPType tree set values on this operation.
				if ("DCPType".equalsIgnoreCase(name.getLocalPart())) {
					getDCPTypeParser().parse(ctx,in, operation);
				} else {
					// Same merge rule as in CapabilityParser: values of repeated elements with the
					// same name are collected into one Parameter on the operation.
					Parameter parameter = operation.getOWSParameter( name.getLocalPart());
					if (parameter == null) {
						parameter = new Parameter( name.getLocalPart());
						operation.getOWSParameters().add( parameter);
					}
					parameter.getValues().add( StaxUtils.getText(in));
				}
			} else if (in.hasNext()) {
				in.next();
			}

			return result;
		}
	}

	/**
	 * Configures marshalers for capabilities metadata of OGC services. These
	 * marshalers use support from the following modules:
	 * {@link ExceptionModule} requires marshaling exceptions linked to the
	 * capabilities document
	 */
	@Override
	public void configure(Configuration cfg) {
		// The base module is configured first, and ExceptionModule is declared as a requirement
		// before this module's own adapters are added.
		super.configure(cfg);
		cfg.require(ExceptionModule.class);

		// Parsers are registered under an element local name, while formatters are chosen by the
		// Java type of the object being written.
		addStaxParser(createBoundingBoxParser()).localPart("BoundingBox");

		addStaxParser(createCapabilitiesParser()).localPart(
				"Capabilities");

		addStaxFormatter(new ResponsiblePartyFormatter())
				.inputType(ResponsibleParty.class);

		addStaxFormatter(createServiceIdentificationFormatter())
				.inputType(ServiceIdentification.class);
		addStaxFormatter(createServiceProviderFormatter()).inputType(
				ServiceProvider.class);
		addStaxFormatter(createOperationsMetadataFormatter())
				.inputType(OperationsMetadata.class);
		addStaxFormatter(createFilterCapabilitiesFormatter()).inputType(
				FilterCapabilities.class);
	}

	/**
	 * Reads a bounding box into a BoundingBoxBuilder: the crs attribute goes to srs, and the
	 * corner elements, whose names are taken from the OWS constants, are read as text.
	 */
	protected DynamicParser createBoundingBoxParser() {
		DynamicParser result = new DynamicParser(BoundingBoxBuilder.class);
		result.addAttributeParser("crs", "srs", true);
		result.addTextParser("lowerCorner").localPart(
				OWS.LOWER_CORNER.getLocalPart());
		result.addTextParser("upperCorner").localPart(
				OWS.UPPER_CORNER.getLocalPart());
		return result;
	}



	/**
	 * Root parser for a capabilities document, producing a ServiceMetadata. The version,
	 * updateSequence and service attributes are copied to properties of the same names.
	 */
	public DynamicParser createCapabilitiesParser() {
		DynamicParser result = new DynamicParser(ServiceMetadata.class);
		result.addAttributeParser("version", "version", true);
		result.addAttributeParser("updateSequence", "updateSequence",
				true);
		result.addAttributeParser("service", "service", true);

		result.addPropertyParser(createServiceIdentificationParser(),
				"serviceIdentification").localPart("ServiceIdentification");

		// Service uses the same parser as ServiceIdentification, so both element names fill the
		// serviceIdentification property.
		result.addPropertyParser(createServiceIdentificationParser(), "serviceIdentification").localPart("Service");

		result.addPropertyParser(createServiceProviderParser(),
				"serviceProvider").localPart("ServiceProvider");

		result.addPropertyParser(createOperationsMetadataParser(),
				"operationsMetadata").localPart("OperationsMetadata");

		// older capabilities documents describe operations in a Capability element
		result.addPropertyParser(createCapabilityParser(), "operationsMetadata").localPart("Capability");



		// Filter_Capabilities is read with the parser that accepts both underscore and camel-case
		// child names.
		result.addPropertyParser(createFilterCapabilitiesParser(),
				"filterCapabilities").localPart("Filter_Capabilities");
		return result;
	}

	/**
	 * Writes an OperationsMetadata in the Capability layout, using the namespace and prefix the
	 * caller supplies. Operations go under Request as elements named after the operation, each
	 * holding DCPType/HTTP/Get|Post/OnlineResource with an xlink:href. Parameters become elements
	 * named after the parameter.
	 */
	public DynamicFormatter createCapabilityFormatter(String namespaceURI, String prefix) {
		DynamicFormatter result = new DynamicFormatter(namespaceURI,
				"Capability", prefix);

		DynamicFormatter reqf=new DynamicFormatter(namespaceURI, "Request", prefix);
		// Built without a local name; onBeforeTagStart sets the tag from the operation's name and
		// keeps the namespace and prefix, so an Operation named GetMap is written as
		// <prefix:GetMap>.
		DynamicFormatter opf=new DynamicFormatter(namespaceURI, prefix)
		{
			protected void onBeforeTagStart(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {
				QName name=new QName(getTag().getNamespaceURI(),((Operation)input).getName(),getTag().getPrefix());
				setTag(name);
			}
		};

		DynamicFormatter dcpf=new DynamicFormatter(namespaceURI, "DCPType", prefix);

		DynamicFormatter httpf=new DynamicFormatter(namespaceURI, "HTTP", prefix);


		// Writes nothing, not even an empty Get element, when the operation has no getURL; the
		// Post formatter below applies the same rule to postURL.
		DynamicFormatter getf = new DynamicFormatter(namespaceURI, "Get", prefix)
		{
			
			protected void formatObject(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
				
				Operation op=( Operation) object;
				if(op.getGetURL()!=null)
				{
					super.formatObject(ctx, object, writer);
				}
			}
		};
		// Get and Post each need their own OnlineResource formatter because one writes getURL and
		// the other writes postURL into xlink:href.
		DynamicFormatter getOnlineResourceFormatter = new DynamicFormatter(namespaceURI, "OnlineResource", prefix);
		getOnlineResourceFormatter.addAttributeFormatter(new AttributeFormatter(new TextFormatter(),
				new QName("http://www.w3.org/1999/xlink", "href", "xlink")), "getURL");

		getf.addFormatter(getOnlineResourceFormatter);
		httpf.addFormatter(getf);

		DynamicFormatter postf = new DynamicFormatter(namespaceURI, "Post", prefix)
		{
			protected void formatObject(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
				Operation op=( Operation) object;
				if(op.getPostURL()!=null)
				{
					super.formatObject(ctx, object, writer);
				}
			}
		};
		DynamicFormatter postOnlineResourceFormatter = new DynamicFormatter(namespaceURI, "OnlineResource", prefix);
		postOnlineResourceFormatter.addAttributeFormatter(new AttributeFormatter(new TextFormatter(),
				new QName("http://www.w3.org/1999/xlink", "href", "xlink")), "postURL");
		postf.addFormatter(postOnlineResourceFormatter);
		httpf.addFormatter(postf);
		dcpf.addFormatter(httpf);
		opf.addFormatter(dcpf);
		
		// The tag given here is replaced in onBeforeTagStart by the Parameter's name. The values
		// are written through a PropertyNamedElementFormatter, which matches
		// createCapabilityParser reading each value from a child element's local name.
		DynamicFormatter operationParameterFormatter = new DynamicFormatter(namespaceURI, "test", prefix)
		{
			protected void onBeforeTagStart(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {
				QName tag=getTag();
				QName name=new QName(tag.getNamespaceURI(),((Parameter)input).getName(),tag.getPrefix());
				setTag(name);
			}
		};

		operationParameterFormatter.addPropertyFormatter(new PropertyNamedElementFormatter(namespaceURI, prefix), "values");
		 // Per-operation parameters come from the operation's OWSParameters and are nested inside
		 // each operation element.
		 opf.addPropertyFormatter( operationParameterFormatter, "OWSParameters");
		reqf.addPropertyFormatter(opf, "operations");
		result.addFormatter(reqf);


		// Same tag renaming as for operation parameters, applied here to the OperationsMetadata's
		// own OWSParameters directly under Capability.
		DynamicFormatter resultParameterFormatter = new DynamicFormatter(namespaceURI, "test", prefix)
		{
			protected void onBeforeTagStart(ExtendedXMLStreamWriter writer, Object input) throws XMLStreamException {

				QName tag=getTag();
				QName name=new QName(tag.getNamespaceURI(),((Parameter)input).getName(),tag.getPrefix());
				setTag(name);
			}
		};


		resultParameterFormatter.addPropertyFormatter(new PropertyNamedElementFormatter(namespaceURI, prefix), "values");
		result.addPropertyFormatter(resultParameterFormatter, "OWSParameters");

		return result;
	}
	/**
	 * Declarative parser for the Capability layout. Request children become Operations named after
	 * their element, and other parameter elements become Parameters whose values are the local
	 * names of their child elements.
	 */
	public DynamicParser createCapabilityParser() {

		DynamicParser result = new DynamicParser(OperationsMetadata.class);

		DynamicParser resultParameterParser = new DynamicParser(Parameter.class)
		{

			// The Parameter takes its name from the element itself, since this layout has no name
			// attribute.
			protected void onTagStart(ExtendedXMLStreamReader in, Object instance, Object output) {
				final QName name=in.getName();
				((Parameter)instance).setName(name.getLocalPart());
			}
		};
		DynamicParser resultValueParser = new DynamicParser()
		{
			// Each child element adds its local name to the enclosing Parameter, passed as output,
			// so <Format><a/><b/></Format> gives parameter "Format" with values [a, b].
			protected void onTagStart(ExtendedXMLStreamReader in, Object instance, Object output) {
				final QName name=in.getName();
				((Parameter)output).getValues().add(name.getLocalPart());

			}
		};

		resultParameterParser.addParser(resultValueParser);
		// This parameter parser is added without a local-part filter, while the Request parser
		// below is bound to "Request".
		result.addPropertyParser(resultParameterParser,"OWSParameters");

			DynamicParser rp= new DynamicParser();

			// Operation names come from element names, so <GetMap> yields an Operation named
			// "GetMap".
			DynamicParser op = new DynamicParser( Operation.class)
			{
				protected void onTagStart(ExtendedXMLStreamReader in, Object instance, Object output) {
					final QName name=in.getName();
					((Operation)instance).setName(name.getLocalPart());
				}
			};
			
			DynamicParser operationParameterParser = new DynamicParser( Parameter.class)
			{
				protected void onTagStart(ExtendedXMLStreamReader in, Object instance, Object output) {
					final QName name=in.getName();
					((Parameter)instance).setName(name.getLocalPart());
				}
			};
			
			DynamicParser operationValueParser = new DynamicParser()
			{
				protected void onTagStart(ExtendedXMLStreamReader in, Object instance, Object output) {
					final QName name=in.getName();
					((Parameter)output).getValues().add(name.getLocalPart());
				}
			};

			operationParameterParser.addParser(operationValueParser);
			op.addPropertyParser( operationParameterParser, "OWSParameters");

			// Same DCPType/HTTP/Get|Post tree as RequestOperationParser.getDCPTypeParser,
			// accepting either onlineResource attributes or nested OnlineResource xlink:href.
			DynamicParser dcpp = new DynamicParser();

			DynamicParser httpp = new DynamicParser();

			DynamicParser gp = new DynamicParser();
			gp.addAttributeParser("onlineResource", "getURL", new URLParser());
			
			DynamicParser getOnlineResourceParser = new DynamicParser();
			getOnlineResourceParser.addAttributeParser(new QName("http://www.w3.org/1999/xlink", "href"), "getURL", new URLParser());
			gp.addParser(getOnlineResourceParser).localPart("OnlineResource");
			httpp.addParser(gp).localPart("Get");

			DynamicParser pp = new DynamicParser();
			pp.addAttributeParser("onlineResource", "postURL", new URLParser());
			
			DynamicParser postOnlineResourceParser = new DynamicParser();
			postOnlineResourceParser.addAttributeParser(new QName("http://www.w3.org/1999/xlink", "href"), "postURL", new URLParser());
			pp.addParser(postOnlineResourceParser).localPart("OnlineResource");
			httpp.addParser(pp).localPart("Post");

			dcpp.addParser(httpp).localPart("HTTP");

			op.addParser(dcpp).localPart("DCPType");

			// rp has no bean class of its own; it only adds each parsed Operation to the
			// operations property of the OperationsMetadata.
			rp.addPropertyParser(op,"operations");
			
			result.addParser(rp).localPart("Request");

		return result;
	}

	/**
	 * Writes FilterCapabilities in the ogc namespace. Spatial operators and comparison operators
	 * go under their capability wrappers as elements written by PropertyNamedElementFormatter, and
	 * Logical_Operators appears only as a flag element.
	 */
	protected DynamicFormatter createFilterCapabilitiesFormatter() {
		String ogc = "http://www.opengis.net/ogc";
		DynamicFormatter result = new DynamicFormatter(new QName(ogc,
				"Filter_Capabilities", "ogc"));

		DynamicFormatter spcf = new DynamicFormatter(new QName(ogc,
				"Spatial_Capabilities", "ogc"));
		result.addFormatter(spcf);

		DynamicFormatter spof = new DynamicFormatter(new QName(ogc,
				"Spatial_Operators", "ogc"));
		spof.addPropertyFormatter(new PropertyNamedElementFormatter(ogc,
				"ogc"), "spatialOperators");
		spcf.addFormatter(spof);

		DynamicFormatter sccf = new DynamicFormatter(new QName(ogc,
				"Scalar_Capabilities", "ogc"));
		result.addFormatter(sccf);

		// Overrides formatObject to read the FilterCapabilities directly, writing an empty
		// Logical_Operators element only when logical operators are supported and nothing
		// otherwise.
		PropertyNamedElementFormatter lof = new PropertyNamedElementFormatter(
				ogc, "ogc") {
			protected void formatObject(MarshalContext ctx, Object input,
					ExtendedXMLStreamWriter writer) throws MarshalException,
					XMLStreamException {
				FilterCapabilities filter = (FilterCapabilities) input;
				if (filter.getSupportsLogicalOperators()) {
					// Logical_Operators is written as an empty element
					writer.writeEmptyElement("ogc", "Logical_Operators",
							"http://www.opengis.net/ogc");
				}
			}
		};
		sccf.addFormatter(lof);

		DynamicFormatter cof = new DynamicFormatter(new QName(ogc,
				"Comparison_Operators", "ogc"));
		cof.addPropertyFormatter(new PropertyNamedElementFormatter(ogc,
				"ogc"), "comparisonOperators");
		sccf.addFormatter(cof);

		return result;
	}

	/**
	 * Reads filter capabilities and accepts both naming styles for operator wrappers
	 * (SpatialOperators or Spatial_Operators, and so on). The handlers below cast their output to
	 * FilterCapabilities, so the nested parsers without their own class write into it.
	 */
	public DynamicParser createFilterCapabilitiesParser() {
		DynamicParser result = new DynamicParser(FilterCapabilities.class);

		DynamicParser spcp = new DynamicParser();

		DynamicParser gops = new DynamicParser();
		// Each GeometryOperand's text is added to geometryOperands.
		gops.addPropertyParser(new TextElementParser(), "geometryOperands")
				.localPart("GeometryOperand");
		spcp.addParser(gops).localPart("GeometryOperands");

		DynamicParser sop = new DynamicParser();
		DynamicParser sopp = new DynamicParser() {
			@Override
			protected void onTagStart(ExtendedXMLStreamReader in,
					Object instance, Object out) {
				QName tagName = in.getName();
				FilterCapabilities filter = (FilterCapabilities) out;
				// Both forms give the same entry: <SpatialOperator name="BBOX"/> adds the name
				// attribute, "BBOX", and <BBOX/> adds its local name, also "BBOX".
				if ("SpatialOperator".equals(tagName.getLocalPart())) {
					String name = in.getAttributeValue("name");
					filter.getSpatialOperators().add(name);
				} else {
					filter.getSpatialOperators().add(tagName.getLocalPart());
				}
			}
		};
		sop.addParser(sopp);
		spcp.addParser(sop).localPart("SpatialOperators", "Spatial_Operators");

		result.addParser(spcp).localPart("Spatial_Capabilities");

		DynamicParser sccp = new DynamicParser();

		DynamicParser lop = new DynamicParser() {
			@Override
			protected void onTagStart(ExtendedXMLStreamReader in,
					Object instance, Object out) {
				FilterCapabilities filter = (FilterCapabilities) out;
				// The Logical_Operators element's presence alone sets the flag; its contents are
				// not read.
				filter.setSupportsLogicalOperators(true);
			}
		};

		sccp.addParser(lop)
				.localPart("Logical_Operators", "LogicalOperators");

		DynamicParser cop = new DynamicParser();
		DynamicParser copp = new DynamicParser() {
			@Override
			protected void onTagStart(ExtendedXMLStreamReader in,
					Object instance, Object out) throws XMLStreamException {
				QName tagName = in.getName();
				FilterCapabilities filter = (FilterCapabilities) out;
				// A ComparisonOperator contributes its text, so
				// <ComparisonOperator>LessThan</ComparisonOperator> adds "LessThan"; any other
				// element adds its local name, such as "Simple_Comparisons".
				if ("ComparisonOperator".equals(tagName.getLocalPart())) {
					String content = StaxUtils.getText(in);
					filter.getComparisonOperators().add(content);
				} else {
					filter.getComparisonOperators().add(tagName.getLocalPart());
				}

			}
		};
		cop.addParser(copp);
		sccp.addParser(cop).localPart("Comparison_Operators",
				"ComparisonOperators");

		result.addParser(sccp).localPart("Scalar_Capabilities");

		return result;
	}

	/**
	 * Uses the OWS namespace; the overload lets a caller pass another namespace URI while the
	 * prefix stays "ows".
	 */
	protected DynamicFormatter createOperationsMetadataFormatter() {
		String ows = "http://www.opengis.net/ows";
		return createOperationsMetadataFormatter(ows);
	}

	/**
	 * Writes OperationsMetadata/Operation (name attribute)/DCP/HTTP/Get|Post, with URLs in
	 * xlink:href. Parameters are written as Parameter elements with a name attribute and one Value
	 * element per value, both under each operation and at the top level.
	 */
	protected DynamicFormatter createOperationsMetadataFormatter(String owsNamespace) {
		DynamicFormatter result = new DynamicFormatter(new QName(owsNamespace,
				"OperationsMetadata", "ows"));

		DynamicFormatter opf = new DynamicFormatter(new QName(owsNamespace,
				"Operation", "ows"));
		opf.addAttributeFormatter("name", "name", new TextFormatter());
		result.addPropertyFormatter(opf, "operations");

		DynamicFormatter dcpf = new DynamicFormatter(new QName(owsNamespace,
				"DCP", "ows"));
		opf.addFormatter(dcpf);

		DynamicFormatter httpf = new DynamicFormatter(new QName(owsNamespace,
				"HTTP", "ows"));
		dcpf.addFormatter(httpf);

		DynamicFormatter getf = new DynamicFormatter(new QName(owsNamespace,
				"Get", "ows")) {
			@Override
			protected void formatObject(MarshalContext ctx, Object object,
					ExtendedXMLStreamWriter writer) throws MarshalException,
					XMLStreamException {
				// Get is omitted entirely when getURL is null, and Post likewise when postURL is
				// null, so an operation with only one URL writes only that method.
				Operation op = (Operation) object;
				if (op.getGetURL() != null) {
					super.formatObject(ctx, object, writer);
				}
			}
		};
		AttributeFormatter getUrlFormatter = new AttributeFormatter(
				new TextFormatter(), new QName("http://www.w3.org/1999/xlink",
						"href", "xlink"));
		getf.addAttributeFormatter(getUrlFormatter, "getURL");
		httpf.addFormatter(getf);

		DynamicFormatter postf = new DynamicFormatter(new QName(owsNamespace,
				"Post", "ows")) {
			@Override
			protected void formatObject(MarshalContext ctx, Object object,
					ExtendedXMLStreamWriter writer) throws MarshalException,
					XMLStreamException {
				Operation op = (Operation) object;
				if (op.getPostURL() != null) {
					super.formatObject(ctx, object, writer);
				}
			}
		};
		AttributeFormatter postUrlFormatter = new AttributeFormatter(
				new TextFormatter(), new QName("http://www.w3.org/1999/xlink",
						"href", "xlink"));
		postf.addAttributeFormatter(postUrlFormatter, "postURL");
		httpf.addFormatter(postf);

		DynamicFormatter operationParameterFormatter = new DynamicFormatter(new QName(
				owsNamespace, "Parameter", "ows"));
		operationParameterFormatter.addAttributeFormatter("name", "name",
				new TextFormatter());
		operationParameterFormatter.addPropertyFormatter(
				new TextElementFormatter(new QName(owsNamespace, "Value", "ows")),
				"values");
		opf.addPropertyFormatter(operationParameterFormatter, "OWSParameters");

		// Top-level parameters use the same Parameter/Value form as the per-operation ones, taken
		// from the OperationsMetadata's OWSParameters.
		DynamicFormatter resultParameterFormatter = new DynamicFormatter(new QName(
				owsNamespace, "Parameter", "ows"));
		resultParameterFormatter.addAttributeFormatter("name", "name",
				new TextFormatter());
		resultParameterFormatter.addPropertyFormatter(
				new TextElementFormatter(new QName(owsNamespace, "Value", "ows")),
				"values");
		result.addPropertyFormatter(resultParameterFormatter, "OWSParameters");
		return result;
	}

	/**
	 * Reads the OperationsMetadata layout. Operation names come from the name attribute, and Get
	 * and Post take their URLs from xlink:href. Each Value element's text is added to its
	 * Parameter's values.
	 */
	public DynamicParser createOperationsMetadataParser() {
		DynamicParser result = new DynamicParser(OperationsMetadata.class);

		DynamicParser op = new DynamicParser(Operation.class);
		op.addAttributeParser("name", "name", true);

		DynamicParser dcpp = new DynamicParser();

		DynamicParser httpp = new DynamicParser();

		DynamicParser gp = new DynamicParser();
		// The QName carries a prefix, but QName equality compares only the namespace and local
		// part, so the prefix does not affect matching.
		gp.addAttributeParser(
				new QName("http://www.w3.org/1999/xlink", "href", "xlink"),
				"getURL", new URLParser());
		httpp.addParser(gp).localPart("Get");

		DynamicParser pp = new DynamicParser();
		pp.addAttributeParser(
				new QName("http://www.w3.org/1999/xlink", "href", "xlink"),
				"postURL", new URLParser());
		httpp.addParser(pp).localPart("Post");

		// DCP and HTTP are added without a local-part filter; only Get and Post are bound to
		// element names.
		dcpp.addParser(httpp);

		op.addParser(dcpp);

		DynamicParser parameterParser = new DynamicParser(Parameter.class);
		parameterParser.addAttributeParser("name", "name", true);
		parameterParser.addTextParser("values").localPart("Value");
		op.addPropertyParser(parameterParser, "OWSParameters").localPart("Parameter");
		// A single parameterParser instance is registered both inside Operation and directly under
		// OperationsMetadata.
		result.addPropertyParser(parameterParser, "OWSParameters").localPart("Parameter");

		result.addPropertyParser(op, "operations").localPart("Operation");


		return result;
	}

	/**
	 * Writes the Service element form of service identification in the caller's namespace and
	 * prefix, with keywords wrapped in a Keywords element containing one Keyword per entry.
	 */
	public Marshaller createServiceFormatter(String namespaceURI, String prefix) {
		DynamicFormatter result = new DynamicFormatter(namespaceURI,
				"Service", prefix);

		result.addPropertyFormatter(new TextElementFormatter(namespaceURI,
				"Title", prefix), "title");

		result.addPropertyFormatter(new TextElementFormatter(namespaceURI,
				"Abstract", prefix), "Abstract");

		DynamicFormatter keyf = new DynamicFormatter(namespaceURI,
				"Keywords", prefix);
		keyf.addPropertyFormatter(new TextElementFormatter(namespaceURI,
				"Keyword", prefix), "keywords");
		result.addFormatter(keyf);

		result.addPropertyFormatter(new TextElementFormatter(namespaceURI,
				"ServiceType", prefix), "serviceType");

		result.addPropertyFormatter(new TextElementFormatter(namespaceURI,
				"ServiceTypeVersion", prefix), "serviceTypeVersion");

		result.addPropertyFormatter(new TextElementFormatter(namespaceURI,
				"Fees", prefix), "fees");

		result.addPropertyFormatter(new TextElementFormatter(namespaceURI,
				"AccessConstraints", prefix), "accessConstraints");

		return result;
	}

	/**
	 * Uses the OWS namespace; the overload lets a caller pass another namespace URI while the
	 * prefix stays "ows".
	 */
	protected DynamicFormatter createServiceIdentificationFormatter() {
		String ows = "http://www.opengis.net/ows";
		return createServiceIdentificationFormatter(ows);
	}

	/**
	 * Writes ServiceIdentification as one text element per property, with the Keyword entries
	 * grouped under a Keywords element.
	 */
	protected DynamicFormatter createServiceIdentificationFormatter(String owsNamespace) {
		DynamicFormatter result = new DynamicFormatter(new QName(owsNamespace,
				"ServiceIdentification", "ows"));

		result.addPropertyFormatter(new TextElementFormatter(new QName(owsNamespace,
				"Title", "ows")), "title");

		result.addPropertyFormatter(new TextElementFormatter(new QName(owsNamespace,
				"Abstract", "ows")), "abstract");

		DynamicFormatter keyf = new DynamicFormatter(new QName(owsNamespace,
				"Keywords", "ows"));
		keyf.addPropertyFormatter(new TextElementFormatter(new QName(owsNamespace,
				"Keyword", "ows")), "keywords");
		result.addFormatter(keyf);

		result.addPropertyFormatter(new TextElementFormatter(new QName(
				owsNamespace, "ServiceType", "ows")), "serviceType");

		result.addPropertyFormatter(new TextElementFormatter(new QName(
				owsNamespace, "ServiceTypeVersion", "ows")), "serviceTypeVersion");

		result.addPropertyFormatter(new TextElementFormatter(new QName(
				owsNamespace, "Fees", "ows")), "fees");

		result.addPropertyFormatter(new TextElementFormatter(new QName(
				owsNamespace, "AccessConstraints", "ows")), "accessConstraints");

		return result;
	}

	/**
	 * Used for both Service and ServiceIdentification elements; each Keyword inside Keywords adds
	 * its text to the keywords property.
	 */
	public DynamicParser createServiceIdentificationParser() {
		DynamicParser result = new DynamicParser(
				ServiceIdentification.class);

		result.addTextParser("title").localPart("Title");
		result.addTextParser("abstract").localPart("Abstract");
		DynamicParser kwp = new DynamicParser();
		kwp.addTextParser("keywords").localPart("Keyword");
		result.addParser(kwp).localPart("Keywords");

		result.addTextParser("serviceType").localPart("ServiceType");
		result.addTextParser("serviceTypeVersion").localPart(
				"ServiceTypeVersion");
		result.addTextParser("fees").localPart("Fees");
		result.addTextParser("accessConstraints").localPart(
				"AccessConstraints");
		return result;
	}

	/**
	 * Uses the OWS namespace; the overload lets a caller pass another namespace URI while the
	 * prefix stays "ows".
	 */
	protected DynamicFormatter createServiceProviderFormatter() {
		String ows = "http://www.opengis.net/ows";
		return createServiceProviderFormatter(ows);
	}

	/**
	 * Writes ProviderName as text and ProviderSite with providerSite as xlink:href, and delegates
	 * the service contact to ResponsiblePartyFormatter.
	 */
	protected DynamicFormatter createServiceProviderFormatter(String owsNamespace) {
		DynamicFormatter result = new DynamicFormatter(new QName(owsNamespace,
				"ServiceProvider", "ows"));
		result.addTextPropertyFormatter(new QName(owsNamespace,
				"ProviderName", "ows"), "providerName");
		DynamicFormatter sitef = new DynamicFormatter(new QName(owsNamespace,
				"ProviderSite", "ows"));
		AttributeFormatter hreff = new AttributeFormatter(new TextFormatter(),
				new QName("http://www.w3.org/1999/xlink", "href", "xlink"));
		sitef.addAttributeFormatter(hreff, "providerSite");
		result.addFormatter(sitef);
		result.addPropertyFormatter(new ResponsiblePartyFormatter(), "serviceContact");
		return result;
	}

	/**
	 * Builds nested beans: ServiceContact becomes a ResponsibleParty, ContactInfo a Contact, and
	 * Address and Phone their own types, each stored in its parent's property. URLs in xlink:href
	 * on ProviderSite and OnlineResource are converted by URLParser.
	 */
	public DynamicParser createServiceProviderParser() {
		DynamicParser result = new DynamicParser(ServiceProvider.class);
		result.addTextParser("providerName").localPart("ProviderName");
		DynamicParser sp = new DynamicParser();
		sp.addAttributeParser(new QName("http://www.w3.org/1999/xlink", "href"), "providerSite", new URLParser());
		result.addParser(sp).localPart("ProviderSite");

		DynamicParser scp = new DynamicParser( ResponsibleParty.class);
		scp.addTextParser("individualName").localPart("IndividualName");
		scp.addTextParser("positionName").localPart("PositionName");

		scp.addTextParser("role").localPart("Role");

		DynamicParser cp = new DynamicParser( Contact.class);
		cp.addTextParser("hoursOfService").localPart("HoursOfService");
		cp.addTextParser("contactInstructions").localPart("ContactInstructions");

		DynamicParser orp = new DynamicParser();
		orp.addAttributeParser(new QName("http://www.w3.org/1999/xlink", "href"),
				"onlineResource", new URLParser());
		cp.addParser(orp).localPart("OnlineResource");
		DynamicParser ap = new DynamicParser( Address.class);

		ap.addTextParser("deliveryPoint").localPart("DeliveryPoint");
		ap.addTextParser("city").localPart("City");
		ap.addTextParser("administrativeArea").localPart("AdministrativeArea");
		ap.addTextParser("postalCode").localPart("PostalCode");
		ap.addTextParser("country").localPart("Country");
		ap.addTextParser("electronicMailAddress").localPart("ElectronicMailAddress");
		cp.addPropertyParser(ap, "address").localPart("Address");

		DynamicParser pp = new DynamicParser( Phone.class);
		pp.addTextParser("voice").localPart("Voice");
		pp.addTextParser("facsimile").localPart("Facsimile");
		cp.addPropertyParser(pp, "phone").localPart("Phone");

		scp.addPropertyParser(cp, "contactInfo").localPart("ContactInfo");

		result.addPropertyParser(scp, "serviceContact").localPart("ServiceContact");
		return result;
	}
}
