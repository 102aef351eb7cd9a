/*
 * Builds an XML marshalling module for WPS 1.0.0 documents. It creates StAX parsers that turn
 * GetCapabilities, Execute, DescribeProcess and ProcessDescriptions XML into API objects, and
 * formatters that write those objects, plus capabilities, process briefs, inputs and outputs, back
 * to XML. configure runs the OWS common setup, pulls in the GML, filter and feature-type modules,
 * registers each parser under its root element name and registers each formatter under the Java
 * class it handles. Parsers and formatters are trees of DynamicParser and DynamicFormatter nodes
 * that map child elements and attributes onto bean properties. Anonymous subclasses handle cases
 * the declarative mapping does not cover. Several formatters hand nested values back to the
 * marshal context, so the class-keyed registrations in configure decide how inputs, outputs and
 * briefs are written inside larger documents.
 */
package com.ixvirix.cx.wps.xml;

import com.ixvirix.cx.ows.api.GetCapabilitiesRequest;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.ows.xml.BoundingBoxFormatter;
import com.ixvirix.cx.ows.xml.OWSCommonModule;
import com.ixvirix.cx.wfs.xml.FeatureTypeModule;
import com.ixvirix.cx.wms.WMC;
import com.ixvirix.cx.wps.WPS;
import com.ixvirix.cx.wps.api.BoundingBoxData;
import com.ixvirix.cx.wps.api.ComplexData;
import com.ixvirix.cx.wps.api.DescribeProcessRequest;
import com.ixvirix.cx.wps.api.DescribeProcessResponse;
import com.ixvirix.cx.wps.api.ExecuteRequest;
import com.ixvirix.cx.wps.api.Input;
import com.ixvirix.cx.wps.api.InputDescription;
import com.ixvirix.cx.wps.api.InputReference;
import com.ixvirix.cx.wps.api.LiteralData;
import com.ixvirix.cx.wps.api.OutputDescription;
import com.ixvirix.cx.wps.api.ProcessBrief;
import com.ixvirix.cx.wps.api.ProcessDescription;
import com.ixvirix.cx.wps.api.ProcessOfferings;
import com.ixvirix.functor.filter.StaxFilterModule;
import com.ixvirix.geo.gml.GMLStaxModule;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.stax.DynamicFormatter;
import com.ixvirix.xmf2.stax.DynamicParser;
import com.ixvirix.xmf2.stax.StaxFormatter;
import com.ixvirix.xmf2.stax.StaxFormatterFinder;
import com.ixvirix.xmf2.stax.TextElementFormatter;
import com.ixvirix.xmf2.stax.TextElementParser;
import com.ixvirix.xmf2.util.ContextDelegatingMarshaller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;

/**
 * Extends the OWS common module, reusing its capabilities parser and its service identification,
 * provider and operations formatters, and adding WPS-specific parts to them.
 */
public class WpsModule extends OWSCommonModule {

	@Override
	public void configure(Configuration cfg) {
		// The inherited OWS registrations are set up before the WPS ones are added, and the
		// required modules bring their marshallers into the same configuration.
		super.configure(cfg);
		cfg.require(GMLStaxModule.class);
		cfg.require(StaxFilterModule.class);
		cfg.require(FeatureTypeModule.class);
		// The GetCapabilities parser is keyed by a qualified name in the WPS 1.0.0 namespace that
		// is built inline here rather than taken from a WPS constant.
		addStaxParser(getCapabilitiesRequestParser(), new QName("http://www.opengis.net/wps/1.0.0", "GetCapabilities", "wps"));
		addStaxParser(getExecuteRequestParser(), WPS.EXECUTE);
		addStaxParser(getDescribeProcessRequestParser(), WPS.DESCRIBE_PROCESS);
		addStaxParser(getDescribeProcessResponseParser(), WPS.PROCESS_DESCRIPTIONS);

		addFinder(new StaxFormatterFinder(getCapabilitiesRequestFormatter(), GetCapabilitiesRequest.class));
		addStaxFormatter(getExecuteRequestFormatter(), ExecuteRequest.class);
		addStaxFormatter(getCapabilitiesFormatter(), ServiceMetadata.class);
		addStaxFormatter(getProcessBriefFormatter(), ProcessBrief.class);
		addStaxFormatter(getDescribeProcessRequestFormatter(), DescribeProcessRequest.class);
		addStaxFormatter(getDescribeProcessResponseFormatter(), DescribeProcessResponse.class);
		addStaxFormatter(getProcessDescriptionFormatter(), ProcessDescription.class);
		// Input and InputDescription formatters both write a WPS.INPUT element; because each is
		// registered by class, the DataInputs formatter, which delegates to the context, gets the
		// right one for each entry.
		addStaxFormatter(getInputFormatter(), Input.class);
		addStaxFormatter(getInputDescriptionFormatter(), InputDescription.class);
		addStaxFormatter(getOutputDescriptionFormatter(), OutputDescription.class);
	}

	/**
	 * The outputFormat, version, service and language attributes map to properties of the same
	 * name. The AcceptVersions, Sections and AcceptFormat wrappers feed their Version, Section and
	 * OutputFormat text children into versions, sections and formats, the same shape
	 * getCapabilitiesRequestFormatter writes.
	 */
	public DynamicParser getCapabilitiesRequestParser() {
		DynamicParser result = new DynamicParser(GetCapabilitiesRequest.class);
		result.addAttributeParser("outputFormat", "outputFormat", true);
		result.addAttributeParser("version", "version", true);
		result.addAttributeParser("service", "service", true);
		result.addAttributeParser("language", "language", true);
		DynamicParser avp = new DynamicParser();
		avp.addPropertyParser(new TextElementParser(), "versions").localPart("Version");
		result.addParser(avp).localPart("AcceptVersions");
		DynamicParser sp = new DynamicParser();
		sp.addPropertyParser(new TextElementParser(), "sections").localPart("Section");
		result.addParser(sp).localPart("Sections");
		DynamicParser afp = new DynamicParser();
		afp.addPropertyParser(new TextElementParser(), "formats").localPart("OutputFormat");
		result.addParser(afp).localPart("AcceptFormat");
		return result;
	}

	/**
	 * Adds the ProcessOfferings and Languages sections to the inherited capabilities parser; both
	 * nested parsers store their result on the ServiceMetadata through setSection, keyed by the
	 * WPS constants that the capabilities formatter reads back.
	 */
	@Override
	public DynamicParser createCapabilitiesParser() {
		DynamicParser result = super.createCapabilitiesParser();
		result.addParser(getProcessOfferingsParser()).localPart(WPS.PROCESS_OFFERINGS);
		result.addParser(getLanguagesParser()).localPart(WPS.LANGUAGES);
		return result;
	}

	protected DynamicParser getLanguagesParser() {
		// collects the language codes into a list stored as the Languages section
		DynamicParser result = new DynamicParser() {

			// A fresh list is created at each Languages start tag; endTag receives it as value and
			// stores it on the ServiceMetadata passed as out.
			@Override
			protected Object startTag(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException, XMLStreamException {
				return new ArrayList<String>();
			}

			@Override
			public Object endTag(MarshalContext ctx, ExtendedXMLStreamReader in, Object out, Object value) throws MarshalException, XMLStreamException {
				((ServiceMetadata)out).setSection(WPS.LANGUAGES, value);
				return value;
			}
		};

		// One child parser matches both Default and Supported, so codes from both go into the same
		// list in document order; the formatter rebuilds the split by treating the first entry as
		// the default.
		DynamicParser lp = new DynamicParser();
		TextElementParser tep = new TextElementParser() {

			@Override
			public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException, XMLStreamException {
				// The inherited parse reads the element text; it is appended only when it is a
				// String and the object handed in is a List, otherwise it is returned without
				// being collected.
				Object result = super.parse(ctx, in, out);
				if (result instanceof String && out instanceof List)
					((List)out).add(result);
				return result;
			}
		};
		lp.addParser(tep).localPart(WPS.OWS_LANGUAGE);
		result.addParser(lp).localPart("Default", "Supported");
		return result;
	}

	/**
	 * The ProcessOfferings object is stored as a section of the enclosing ServiceMetadata at its
	 * end tag. Each Process child becomes a ProcessBrief that is appended to getProcesses() at its
	 * own end tag, so that getter must return a list rather than null.
	 */
	protected DynamicParser getProcessOfferingsParser() {
		DynamicParser offsp = new DynamicParser(ProcessOfferings.class) {
			@Override
			public Object endTag(MarshalContext ctx, ExtendedXMLStreamReader in, Object out, Object value) throws MarshalException, XMLStreamException {
				((ServiceMetadata)out).setSection(WPS.PROCESS_OFFERINGS, value);
				return value;
			}
		};
		DynamicParser briefp = new DynamicParser(ProcessBrief.class) {
			@Override
			public Object endTag(MarshalContext ctx, ExtendedXMLStreamReader in, Object out, Object value) throws MarshalException, XMLStreamException {
				((ProcessOfferings)out).getProcesses().add((ProcessBrief) value);
				return value;
			}
		};
		// The abstract goes to the property named abstrct, the same name the brief formatter
		// reads.
		briefp.addTextParser(WPS.OWS_IDENTIFIER, "identifier");
		briefp.addTextParser(WPS.OWS_TITLE, "title");
		briefp.addTextParser(WPS.OWS_ABSTRACT, "abstrct");
		briefp.addTextParser(WPS.PROCESS_VERSION, "processVersion");
		briefp.addTextParser(WPS.PROFILE, "profile");
		offsp.addParser(briefp).localPart(WPS.PROCESS);
		return offsp;
	}

	/**
	 * The request identifier comes from the Identifier child. DataInputs is read through an
	 * untyped wrapper whose Input children fill dataInputs, and each Input takes its data from
	 * either a Reference or a Data child.
	 */
	protected DynamicParser getExecuteRequestParser() {
		DynamicParser result = new DynamicParser(ExecuteRequest.class);
		result.addTextParser("identifier").localPart(WPS.OWS_IDENTIFIER);
		DynamicParser dip = new DynamicParser();
		DynamicParser ip = new DynamicParser(Input.class);
		ip.addTextParser("identifier").localPart(WPS.OWS_IDENTIFIER);
		ip.addTextParser("abstrct", true).localPart(WPS.OWS_ABSTRACT);
		ip.addTextParser("title", true).localPart(WPS.OWS_TITLE);
		// A Reference becomes an InputReference: schema and the xlink href attribute map to schema
		// and href, BodyParser reads the Body child into body, and the result becomes the input's
		// data.
		DynamicParser rp = new DynamicParser(InputReference.class);
		rp.addAttributeParser("schema", "schema", true);
		rp.addAttributeParser(WPS.XLINK_HREF, "href", true);
		rp.addPropertyParser(WPS.BODY, new BodyParser(), "body");
		ip.addPropertyParser(WPS.REFERENCE, rp, "data");
		// A Data element is parsed into a DataBuilder whose data or boundingBox property is filled
		// by whichever child appears. For example, a LiteralData with uom "m", dataType "double"
		// and text 5 yields a LiteralData whose value comes from the text and whose uom and
		// dataType come from the attributes.
		DynamicParser dp = new DynamicParser(DataBuilder.class);
		TextElementParser lp = new TextElementParser(LiteralData.class, "value");
		lp.addAttributeParser("uom", "uom", true);
		lp.addAttributeParser("dataType", "dataType", true);
		dp.addPropertyParser(lp, "data").tag(WPS.LITERAL_DATA);
		DynamicParser complexData = new DynamicParser(ComplexData.class);
		// ComplexData content is not mapped by element name; the ContextDelegatingMarshaller hands
		// it to whatever parser the configuration has for it, and the result becomes the data
		// property.
		complexData.addPropertyParser(new ContextDelegatingMarshaller(), "data");
		dp.addPropertyParser(complexData, "data").tag(WPS.COMPLEX_DATA);
		Marshaller bbm = new ContextDelegatingMarshaller();
		// The bounding box is matched by the local part of OWS_BOUNDING_BOX and is also delegated
		// to the context.
		dp.addPropertyParser(bbm, "boundingBox").localPart(WPS.OWS_BOUNDING_BOX.getLocalPart());
		ip.addPropertyParser(dp, "data").localPart("Data");
		dip.addPropertyParser(WPS.INPUT, ip, "dataInputs");
		result.addParser(dip, WPS.DATA_INPUTS);
		return result;
	}

	/**
	 * The three attributes map to same-named properties, and ows Identifier text elements feed the
	 * identifiers property.
	 */
	public Marshaller getDescribeProcessRequestParser() {
		DynamicParser result = new DynamicParser(DescribeProcessRequest.class);
		result.addAttributeParser("language", "language", true);
		result.addAttributeParser("service", "service", true);
		result.addAttributeParser("version", "version", true);
		result.addPropertyParser(new TextElementParser(), "identifiers").localPart(WPS.OWS_IDENTIFIER);
		return result;
	}

	/**
	 * The lang attribute maps to the language property, and the response formatter writes language
	 * back as lang, so the two round-trip.
	 */
	public Marshaller getDescribeProcessResponseParser() {
		DynamicParser result = new DynamicParser(DescribeProcessResponse.class);
		result.addAttributeParser("lang", "language", true);
		result.addAttributeParser("service", "service", true);
		result.addAttributeParser("version", "version", true);
		result.addPropertyParser(getProcessDescriptionParser(), "descriptions").localPart(WPS.PROCESS_DESCRIPTION);
		return result;
	}

	/**
	 * processVersion can come from an attribute and from a ProcessVersion element, and both target
	 * the same property. The DataInputs and ProcessOutputs wrappers pass their children to the
	 * input and output description parsers, which fill dataInputs and processOutputs.
	 */
	protected Marshaller getProcessDescriptionParser() {
		DynamicParser result = new DynamicParser(ProcessDescription.class);
		result.addAttributeParser("processVersion", "processVersion", true);
		result.addAttributeParser("storeSupported", "storeSupported", true);
		result.addAttributeParser("statusSupported", "statusSupported", true);
		result.addTextParser(WPS.OWS_IDENTIFIER, "identifier");
		result.addTextParser(WPS.OWS_TITLE, "title");
		result.addTextParser(WPS.OWS_ABSTRACT, "abstrct");
		result.addTextParser(WPS.PROFILE, "profile");
		result.addTextParser(WPS.PROCESS_VERSION, "processVersion");
		DynamicParser idp = new DynamicParser();
		idp.addPropertyParser(getInputDescriptionParser(), "dataInputs");
		result.addParser(idp).localPart(WPS.DATA_INPUTS);
		DynamicParser odp = new DynamicParser();
		odp.addPropertyParser(getOutputDescriptionParser(), "processOutputs");
		result.addParser(odp).localPart(WPS.PROCESS_OUTPUTS);
		return result;
	}

	/**
	 * The data property is filled from whichever of LiteralData, SupportedCRSs or ComplexData
	 * appears, giving a LiteralData, BoundingBoxData or ComplexData.
	 */
	protected DynamicParser getInputDescriptionParser() {
		DynamicParser result = new DynamicParser(InputDescription.class);
		result.addTextParser(WPS.OWS_IDENTIFIER, "identifier");
		result.addTextParser(WPS.OWS_TITLE, "title");
		result.addTextParser(WPS.OWS_ABSTRACT, "abstrct");
		result.addPropertyParser(getLiteralDataParser(), "data").localPart(WPS.LITERAL_DATA);
		result.addPropertyParser(getBoundingBoxDataParser(), "data").localPart("SupportedCRSs");
		result.addPropertyParser(getComplexDataParser(), "data").localPart(WPS.COMPLEX_DATA);
		return result;
	}

	/**
	 * Mirrors the input description parser but uses LiteralOutput and ComplexOutput; SupportedCRSs
	 * is shared.
	 */
	protected DynamicParser getOutputDescriptionParser() {
		DynamicParser result = new DynamicParser(OutputDescription.class);
		result.addTextParser(WPS.OWS_IDENTIFIER, "identifier");
		result.addTextParser(WPS.OWS_TITLE, "title");
		result.addTextParser(WPS.OWS_ABSTRACT, "abstrct");
		result.addPropertyParser(getLiteralDataParser(), "data").localPart(WPS.LITERAL_OUTPUT);
		result.addPropertyParser(getBoundingBoxDataParser(), "data").localPart("SupportedCRSs");
		result.addPropertyParser(getComplexDataParser(), "data").localPart(WPS.COMPLEX_OUTPUT);
		return result;
	}

	/**
	 * DataType text goes to dataType. UOM text inside UOMs/Default or UOMs/Supported goes to the
	 * single uom property, matching getLiteralDataFormatter, which writes that one uom under both.
	 */
	protected Marshaller getLiteralDataParser() {
		DynamicParser result = new DynamicParser(LiteralData.class);
		result.addTextParser(WPS.OWS_DATA_TYPE, "dataType");
		DynamicParser uomp = new DynamicParser();
		DynamicParser defp = new DynamicParser();
		defp.addTextParser(WPS.OWS_UOM, "uom");
		uomp.addParser(defp).localPart(WPS.DEFAULT, WPS.SUPPORTED);
		result.addParser(uomp).localPart("UOMs");
		return result;
	}

	protected Marshaller getBoundingBoxDataParser() {
		DynamicParser result = new DynamicParser(BoundingBoxData.class);
		return result;
	}

	/**
	 * Format children under Default or Supported fill mimeType, encoding and schema; a Supported
	 * Format targets the same properties as the Default one.
	 */
	protected Marshaller getComplexDataParser() {
		DynamicParser result = new DynamicParser(ComplexData.class);
		DynamicParser defp = new DynamicParser();
		DynamicParser formp = new DynamicParser();
		formp.addTextParser(WPS.MIME_TYPE, "mimeType");
		formp.addTextParser(WPS.ENCODING, "encoding");
		formp.addTextParser(WPS.SCHEMA, "schema");
		defp.addParser(formp).localPart(WPS.FORMAT);
		result.addParser(defp).localPart(WPS.DEFAULT, WPS.SUPPORTED);
		return result;
	}

	/**
	 * Mirrors getCapabilitiesRequestParser: the wrappers are in the WPS namespace, while their
	 * Version, Section and OutputFormat entries are written in the OWS 1.1 namespace with the ows
	 * prefix.
	 */
	public Marshaller getCapabilitiesRequestFormatter() {
		DynamicFormatter result = new DynamicFormatter(new QName("http://www.opengis.net/wps/1.0.0", "GetCapabilities", "wps"));
		result.addAttributeFormatter("outputFormat", "outputFormat");
		result.addAttributeFormatter("version", "version");
		result.addAttributeFormatter("service", "service");
		result.addAttributeFormatter("language", "language");
		DynamicFormatter avp = new DynamicFormatter("http://www.opengis.net/wps/1.0.0", "AcceptVersions", "wps");
		avp.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/ows/1.1", "Version", "ows"), "versions");
		result.addFormatter(avp);
		DynamicFormatter sp = new DynamicFormatter("http://www.opengis.net/wps/1.0.0", "Sections", "wps");
		sp.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/ows/1.1", "Section", "ows"), "sections");
		result.addFormatter(sp);
		DynamicFormatter afp = new DynamicFormatter("http://www.opengis.net/wps/1.0.0", "AcceptFormat", "wps");
		afp.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/ows/1.1", "OutputFormat", "ows"), "formats");
		result.addFormatter(afp);
		return result;
	}

	/**
	 * The three OWS sections come from inherited formatters in the OWS 1.1 namespace. An anonymous
	 * formatter then writes the WPS sections from the ServiceMetadata section map, writing each
	 * one only when it is present and of the expected type.
	 */
	private Marshaller getCapabilitiesFormatter() {
		DynamicFormatter result = new DynamicFormatter(new QName("http://www.opengis.net/wps/1.0.0", "Capabilities", "wps"));
		result.addPropertyFormatter(createServiceIdentificationFormatter("http://www.opengis.net/ows/1.1"), "serviceIdentification");
		result.addPropertyFormatter(createServiceProviderFormatter("http://www.opengis.net/ows/1.1"), "serviceProvider");
		result.addPropertyFormatter(createOperationsMetadataFormatter("http://www.opengis.net/ows/1.1"), "operationsMetadata");
		DynamicFormatter subf = new DynamicFormatter() {

			@Override
			protected void formatObject(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
				ServiceMetadata capa = (ServiceMetadata)object;
				Object offs = capa.getSection(WPS.PROCESS_OFFERINGS);

				if (offs != null && offs instanceof ProcessOfferings) {
					writer.element(WPS.PROCESS_OFFERINGS);
					for (ProcessBrief brief : ((ProcessOfferings)offs).getProcesses()) {
						// ctx.marshal picks the formatter registered for ProcessBrief in
						// configure.
						ctx.marshal(brief, writer);
					}
					writer.end();
				}

				Object langs = capa.getSection(WPS.LANGUAGES);
				// Example: the list en, de, fr writes Default with en and Supported with de and
				// fr. An empty collection writes Languages with only an empty Supported element.
				if (langs != null && langs instanceof Collection) {
					writer.element(WPS.LANGUAGES);
					// the first language is the default one
					Iterator<?> itr = ((Collection)langs).iterator();
					if (itr.hasNext()) {
						writer.element(WPS.DEFAULT);
						writer.element(WPS.OWS_LANGUAGE, itr.next());
						writer.end();
					}
					writer.element(WPS.SUPPORTED);
					while (itr.hasNext()) {
						writer.element(WPS.OWS_LANGUAGE, itr.next());
					}
					writer.end();
					writer.end();
				}

				Object wsdl = capa.getSection(WPS.WSDL);
				if (wsdl != null && wsdl instanceof String) {
					// A String WSDL section is written as an empty WSDL element carrying the
					// string as an xlink href attribute.
					writer.element(WPS.WSDL).attribute(WMC.XLINK_HREF, (String) wsdl);
					writer.end();
				}
			}
		};
		result.addFormatter(subf);
		return result;
	}

	/**
	 * Uses the same element constants and property names as the brief parser, so a parsed brief
	 * formats back to the same children.
	 */
	protected StaxFormatter getProcessBriefFormatter() {
		DynamicFormatter result = new DynamicFormatter(WPS.PROCESS_BRIEF);
		result.addTextPropertyFormatter(WPS.OWS_IDENTIFIER, "identifier");
		result.addTextPropertyFormatter(WPS.OWS_TITLE, "title");
		result.addTextPropertyFormatter(WPS.OWS_ABSTRACT, "abstrct");
		result.addTextPropertyFormatter(WPS.PROCESS_VERSION, "processVersion");
		result.addTextPropertyFormatter(WPS.PROFILE, "profile");
		return result;
	}

	public Marshaller getDescribeProcessResponseFormatter() {
		DynamicFormatter result = new DynamicFormatter(WPS.PROCESS_DESCRIPTIONS);
		result.addAttributeFormatter("language", "lang");
		result.addAttributeFormatter("service", "service");
		result.addAttributeFormatter("version", "version");
		// Each description is written by getProcessDescriptionFormatter, directly rather than
		// through the context.
		result.addPropertyFormatter(getProcessDescriptionFormatter(), "descriptions");
		return result;
	}

	protected Marshaller getProcessDescriptionFormatter() {
		DynamicFormatter result = new DynamicFormatter(WPS.PROCESS_DESCRIPTION);
		// processVersion is written as a wps-qualified attribute and, further down, as a
		// ProcessVersion text element, matching the two sources the parser accepts.
		result.addAttributeFormatter("processVersion", new QName("http://www.opengis.net/wps/1.0.0", "processVersion", "wps"));
		result.addAttributeFormatter("storeSupported", "storeSupported");
		result.addAttributeFormatter("statusSupported", "statusSupported");
		result.addTextPropertyFormatter(WPS.OWS_IDENTIFIER, "identifier");
		result.addTextPropertyFormatter(WPS.OWS_TITLE, "title");
		result.addTextPropertyFormatter(WPS.OWS_ABSTRACT, "abstrct");
		result.addTextPropertyFormatter(WPS.PROFILE, "profile");
		result.addTextPropertyFormatter(WPS.PROCESS_VERSION, "processVersion");
		result.addFormatter(getDataInputsFormatter());
		result.addFormatter(getProcessOutputsFormatter());
		return result;
	}

	/**
	 * Wraps dataInputs in a DataInputs element and delegates each entry to the context. Input
	 * entries in an Execute request get getInputFormatter, and InputDescription entries in a
	 * process description get getInputDescriptionFormatter.
	 */
	protected DynamicFormatter getDataInputsFormatter() {
		DynamicFormatter result = new DynamicFormatter(WPS.DATA_INPUTS);
		DynamicFormatter inf = new DynamicFormatter();
		inf.addFormatter(new ContextDelegatingMarshaller());
		result.addPropertyFormatter(inf, "dataInputs");
		return result;
	}

	/**
	 * The same Identifier, Title and Abstract children as the description formatters, followed by
	 * the input's data written by getDataFormatter.
	 */
	protected DynamicFormatter getInputFormatter() {
		DynamicFormatter result = new DynamicFormatter(WPS.INPUT);
		result.addTextPropertyFormatter(WPS.OWS_IDENTIFIER, "identifier");
		result.addTextPropertyFormatter(WPS.OWS_TITLE, "title");
		result.addTextPropertyFormatter(WPS.OWS_ABSTRACT, "abstrct");
		result.addPropertyFormatter(getDataFormatter(), "data");
		return result;
	}

	/**
	 * Chooses a branch by the input type of the data value. LiteralData becomes Data/LiteralData
	 * with uom and dataType attributes. BoundingBoxData becomes Data holding the envelope through
	 * BoundingBoxFormatter. ComplexData becomes Data/ComplexData with its content delegated to the
	 * context.
	 */
	protected DynamicFormatter getDataFormatter() {
		DynamicFormatter dataf = new DynamicFormatter();
		DynamicFormatter df = new DynamicFormatter(WPS.DATA);
		DynamicFormatter lf = new TextElementFormatter(WPS.LITERAL_DATA);
		lf.addAttributeFormatter("uom", "uom");
		lf.addAttributeFormatter("dataType", "dataType");
		df.addFormatter(lf);
		dataf.addFormatter(df).inputType(LiteralData.class);

		df = new DynamicFormatter(WPS.DATA);
		df.addPropertyFormatter(new BoundingBoxFormatter(), "envelope");
		dataf.addFormatter(df).inputType(BoundingBoxData.class);

		df = new DynamicFormatter(WPS.DATA);
		DynamicFormatter cf = new DynamicFormatter(WPS.COMPLEX_DATA);
		cf.addPropertyFormatter(new ContextDelegatingMarshaller(), "data");
		df.addFormatter(cf);
		dataf.addFormatter(df).inputType(ComplexData.class);

		// A Reference is not wrapped in Data, matching the parser, where Reference and Data are
		// siblings under Input; schema and href become the schema and xlink href attributes.
		DynamicFormatter irf = new DynamicFormatter(WPS.REFERENCE);
		irf.addAttributeFormatter("schema", "schema");
		irf.addAttributeFormatter("href", WPS.XLINK_HREF);
		dataf.addFormatter(irf).inputType(InputReference.class);

		return dataf;
	}

	/**
	 * The literal and complex branches wrap the shared description formatters in LiteralData and
	 * ComplexData elements. The bounding box formatter writes its own SupportedCRSs element, so it
	 * needs no wrapper.
	 */
	protected DynamicFormatter getInputDescriptionFormatter() {
		DynamicFormatter result = new DynamicFormatter(WPS.INPUT);
		result.addTextPropertyFormatter(WPS.OWS_IDENTIFIER, "identifier");
		result.addTextPropertyFormatter(WPS.OWS_TITLE, "title");
		result.addTextPropertyFormatter(WPS.OWS_ABSTRACT, "abstrct");

		DynamicFormatter dataf = new DynamicFormatter();

		DynamicFormatter df = new DynamicFormatter(WPS.LITERAL_DATA);
		df.addFormatter(getLiteralDataFormatter());
		dataf.addFormatter(df).inputType(LiteralData.class);

		dataf.addFormatter(getBoundingBoxDataFormatter()).inputType(BoundingBoxData.class);

		df = new DynamicFormatter(WPS.COMPLEX_DATA);
		df.addFormatter(getComplexDataFormatter());
		dataf.addFormatter(df).inputType(ComplexData.class);

		DynamicFormatter irf = new DynamicFormatter(WPS.REFERENCE);
		irf.addAttributeFormatter("schema", "schema");
		irf.addAttributeFormatter("href", WPS.XLINK_HREF);
		dataf.addFormatter(irf).inputType(InputReference.class);

		result.addPropertyFormatter(dataf, "data");
		return result;
	}

	/**
	 * Delegates each processOutputs entry to the context, which picks the OutputDescription
	 * formatter registered in configure.
	 */
	protected DynamicFormatter getProcessOutputsFormatter() {
		DynamicFormatter dif = new DynamicFormatter(WPS.PROCESS_OUTPUTS);
		DynamicFormatter outputf = new DynamicFormatter();
		outputf.addFormatter(new ContextDelegatingMarshaller());
		dif.addPropertyFormatter(outputf, "processOutputs");

		return dif;
	}

	/**
	 * Like the input description formatter but writes LiteralOutput and ComplexOutput wrappers and
	 * has no Reference branch.
	 */
	protected DynamicFormatter getOutputDescriptionFormatter() {
		DynamicFormatter result = new DynamicFormatter(WPS.OUTPUT);
		result.addTextPropertyFormatter(WPS.OWS_IDENTIFIER, "identifier");
		result.addTextPropertyFormatter(WPS.OWS_TITLE, "title");
		result.addTextPropertyFormatter(WPS.OWS_ABSTRACT, "abstrct");

		DynamicFormatter dataf = new DynamicFormatter();

		DynamicFormatter df = new DynamicFormatter(WPS.LITERAL_OUTPUT);
		df.addFormatter(getLiteralDataFormatter());
		dataf.addFormatter(df).inputType(LiteralData.class);

		dataf.addFormatter(getBoundingBoxDataFormatter()).inputType(BoundingBoxData.class);

		df = new DynamicFormatter(WPS.COMPLEX_OUTPUT);
		df.addFormatter(getComplexDataFormatter());
		dataf.addFormatter(df).inputType(ComplexData.class);

		result.addPropertyFormatter(dataf, "data");

		return result;
	}

	protected Marshaller getLiteralDataFormatter() {
		StaxFormatter result = new StaxFormatter() {
			public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
				LiteralData data = (LiteralData)object;

				writer.element(WPS.OWS_DATA_TYPE);
				// The DataType element always carries a fixed ows reference attribute, and its
				// text is the dataType.
				writer.attribute("ows", "http://www.opengis.net/ows/1.1", "reference", "http://www.w3.org/TR/xmlschema-2/");
				writer.text(data.getDataType());
				writer.end();

				// Example: uom "m" writes UOMs with m under both Default and Supported; a null or
				// empty uom writes no UOMs element.
				if (StringUtils.isNotEmpty(data.getUom())) {
					writer.element(new QName("http://www.opengis.net/wps/1.0.0", "UOMs", "wps"));
					writer.element(WPS.DEFAULT)
						.element(WPS.OWS_UOM, data.getUom())
						.end();
					writer.element(WPS.SUPPORTED)
						.element(WPS.OWS_UOM, data.getUom())
						.end();
					writer.end();
				}

				// A null value writes an empty AnyValue. Any other value writes AllowedValues with
				// a single Value holding Coerce.toString of it.
				if (data.getValue() == null) {
					writer.element(new QName("http://www.opengis.net/ows/1.1", "AnyValue", "ows")).end();
				} else {
					writer.element(new QName("http://www.opengis.net/ows/1.1", "AllowedValues", "ows"))
						.element(new QName("http://www.opengis.net/ows/1.1", "Value", "ows"), Coerce.toString(data.getValue()))
						.end();
				}
				return writer;
			}
		};
		return result;
	}

	protected Marshaller getBoundingBoxDataFormatter() {
		StaxFormatter result = new StaxFormatter() {
			// Ignores its object and always writes SupportedCRSs with the same fixed CRS string as
			// both the default and the supported entry.
			public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
				writer.element(new QName("http://www.opengis.net/wps/1.0.0", "SupportedCRSs", "wps"));
				writer.element(WPS.DEFAULT)
					.element(WPS.CRS, "EPSG:4326").end();
				writer.element(WPS.SUPPORTED)
					.element(WPS.CRS, "EPSG:4326").end();
				writer.end();
				return writer;
			}
		};
		return result;
	}

	protected Marshaller getComplexDataFormatter() {
		StaxFormatter result = new StaxFormatter() {
			// Writes one Format holding mimeType, encoding and schema under Default and an
			// identical one under Supported, with no emptiness check on the three values.
			public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
				ComplexData data = (ComplexData)object;
				writer.element(WPS.DEFAULT)
					.element(WPS.FORMAT)
						.element(WPS.MIME_TYPE, data.getMimeType())
						.element(WPS.ENCODING, data.getEncoding())
						.element(WPS.SCHEMA, data.getSchema())
					.end().end();
				writer.element(WPS.SUPPORTED)
					.element(WPS.FORMAT)
						.element(WPS.MIME_TYPE, data.getMimeType())
						.element(WPS.ENCODING, data.getEncoding())
						.element(WPS.SCHEMA, data.getSchema())
					.end().end();
				return writer;
			}
		};
		return result;
	}

	/**
	 * Writes the identifier and then DataInputs through getDataInputsFormatter, whose delegation
	 * picks getInputFormatter for the request's Input entries.
	 */
	protected DynamicFormatter getExecuteRequestFormatter() {
		DynamicFormatter result = new DynamicFormatter(WPS.EXECUTE);
		result.addTextPropertyFormatter(WPS.OWS_IDENTIFIER, "identifier");
		result.addFormatter(getDataInputsFormatter());

		return result;
	}

	/**
	 * The three attributes are written from same-named properties, and the identifiers property is
	 * written as ows Identifier text, mirroring getDescribeProcessRequestParser.
	 */
	public Marshaller getDescribeProcessRequestFormatter() {
		DynamicFormatter result = new DynamicFormatter(WPS.DESCRIBE_PROCESS);
		result.addAttributeFormatter("language", "language");
		result.addAttributeFormatter("service", "service");
		result.addAttributeFormatter("version", "version");
		result.addTextPropertyFormatter(WPS.OWS_IDENTIFIER, "identifiers");
		return result;
	}


}
