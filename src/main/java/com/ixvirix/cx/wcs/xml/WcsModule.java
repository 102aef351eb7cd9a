/*
 * Builds and registers the XML readers and writers for WCS capabilities, GetCapabilities,
 * GetCoverage and DescribeCoverage documents on top of the OWS common configuration. configure
 * wraps each factory result in a finder: parsers are selected by element local name, formatters by
 * the Java class of the object being written. Most parser mappings list an older element name next
 * to a newer one (WCS_Capabilities/Capabilities, lonLatEnvelope/WGS84BoundingBox and so on), so
 * one parser tree reads both dialects. Capabilities output instead picks one of two separate
 * formatter trees from the version string. Envelopes travel as space-separated "x y" corner pairs
 * in both directions.
 */
package com.ixvirix.cx.wcs.xml;

import com.ixvirix.cx.ows.api.GetCapabilitiesRequest;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.ows.xml.OWSCommonModule;
import com.ixvirix.cx.wcs.api.Contents;
import com.ixvirix.cx.wcs.api.CoverageSummary;
import com.ixvirix.cx.wcs.api.DescribeCoverageRequest;
import com.ixvirix.cx.wcs.api.DescribeCoverageResponse;
import com.ixvirix.cx.wcs.api.GetCoverageRequest;
import com.ixvirix.functor.filter.StaxFilterModule;
import com.ixvirix.geo.gml.GMLStaxModule;
import com.ixvirix.geo.gml.GMLStaxParser;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.DOMUtils;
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
import com.ixvirix.xmf2.stax.StaxFormatterFinder;
import com.ixvirix.xmf2.stax.StaxParserFinder;
import com.ixvirix.xmf2.stax.TextElementFormatter;
import com.ixvirix.xmf2.stax.TextElementParser;
import com.ixvirix.xmf2.text.TextParser;
import com.ixvirix.xmf2.util.SwitchFormatter;
import com.vividsolutions.jts.geom.Envelope;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration for WCS XML.
 */
public class WcsModule extends OWSCommonModule {

    /**
     * Configures parsers and generators
     */
    @Override
    public void configure(Configuration cfg) {
        // The base OWS configuration runs first; createCapabilitiesParser below also starts from
        // the superclass tree and only adds the contents branch to it.
        super.configure(cfg);

        // GML and filter support come from other modules; the GetCoverage parser depends on
        // GMLStaxParser for geometry inside spatialSubset.
        cfg.require(GMLStaxModule.class);
        cfg.require(StaxFilterModule.class);

        // Matching is by local name, so a 1.0 root such as WCS_Capabilities and a 1.1 root such as
        // Capabilities reach the same parser instance.
        addFinder(new StaxParserFinder(createCapabilitiesParser()).localPart("WCS_Capabilities", "Capabilities"));
        addFinder(new StaxParserFinder(createGetCapabilitiesRequestParser()).localPart("GetCapabilities"));
        addFinder(new StaxParserFinder(createGetCoverageRequestParser()).localPart("GetCoverageRequest", "GetCoverage"));
        addFinder(new StaxParserFinder(createDescribeCoverageRequestParser()).localPart("DescribeCoverageRequest", "DescribeCoverage"));

        // ServiceMetadata is written through the version switch built in
        // createCapabilitiesFormatter, not through a single fixed tree.
        addFinder(new StaxFormatterFinder(createCapabilitiesFormatter(), ServiceMetadata.class));
        addFinder(new StaxFormatterFinder(createGetCoverageRequestFormatter(), GetCoverageRequest.class));
        addFinder(new StaxFormatterFinder(createDescribeCoverageRequestFormatter(), DescribeCoverageRequest.class));
        addFinder(new StaxFormatterFinder(createDescribeCoverageResponseFormatter(), DescribeCoverageResponse.class));
    }

    @Override
    public DynamicParser createCapabilitiesParser() {
        DynamicParser result = super.createCapabilitiesParser();

        DynamicParser cmp = new DynamicParser(Contents.class);

        DynamicParser cobp = new DynamicParser(CoverageSummary.class);
        // Each localPart pair gives the 1.0 name first and the 1.1 name second, and both fill the
        // same property; for example, description and Abstract both set "abstract".
        cobp.addPropertyParser(new TextElementParser(), "abstract").localPart("description", "Abstract");
        cobp.addPropertyParser(new TextElementParser(), "identifier").localPart("name", "Identifier");
        cobp.addPropertyParser(new TextElementParser(), "title").localPart("label", "Title");
        // SupportedFormat and SupportedCRS have only a 1.1 name, so a 1.0 document leaves these
        // properties unset.
        cobp.addPropertyParser(new TextElementParser(), "supportedFormats").localPart("SupportedFormat");
        cobp.addPropertyParser(new TextElementParser(), "supportedCRS").localPart("SupportedCRS");

        // The keywords wrapper gets a parser with no bound class; only its inner keyword or
        // Keyword elements map to the keywords property.
        DynamicParser keyp = new DynamicParser();
        keyp.addPropertyParser(new TextElementParser(), "keywords").localPart("keyword", "Keyword");
        cobp.addParser(keyp).localPart("keywords", "Keywords");

        // Reads the whole envelope element into a DOM and takes its corners in document order:
        // first the 1.0 gml pos children, then the 1.1 LowerCorner and UpperCorner. The first
        // corner gives the minimum and the second the maximum, in the JTS (x1, x2, y1, y2)
        // constructor order. For example, pos "-180 -90" followed by pos "180 90" gives x
        // -180..180 and y -90..90.
        DynamicParser envp = new DynamicParser() {
            @Override
            public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object output) throws MarshalException, XMLStreamException {
                Document document = StaxUtils.readCurrentLevel(in);
                Element root = document.getDocumentElement();
                List<Element> poss = DOMUtils.getChildren(root, "pos");
                poss.addAll(DOMUtils.getChildren(root, "LowerCorner"));
                poss.addAll(DOMUtils.getChildren(root, "UpperCorner"));
                // Exactly two corners are required; one, three or four collected elements make the
                // parser return null instead of an envelope.
                if (poss.size() == 2) {
                    String[] coord1 = poss.get(0).getTextContent().split(" ");
                    String[] coord2 = poss.get(1).getTextContent().split(" ");
                    return new Envelope(Coerce.toDouble(coord1[0]), Coerce.toDouble(coord2[0]),
                                        Coerce.toDouble(coord1[1]), Coerce.toDouble(coord2[1]));
                }
                return null;
            }
        };
        cobp.addPropertyParser(envp, "wgs84BoundingBox").localPart("lonLatEnvelope", "WGS84BoundingBox");
        
        // CoverageOfferingBrief is the 1.0 name, and CoverageSummary is the 1.1 name; both are
        // read into the summaries property of Contents.
        cmp.addPropertyParser(cobp, "summaries").
            localPart("coverageOfferingBrief", "CoverageOfferingBrief", "CoverageSummary");

        // The Contents element (1.1) or the ContentMetadata element (1.0) becomes the contents
        // property of the capabilities object.
        result.addPropertyParser(cmp, "contents").
            localPart("Contents", "ContentMetadata");

        return result;
    }

    /**
     * Reads a GetCapabilities request: outputFormat, version and service come from attributes. The
     * AcceptVersion, Sections and AcceptFormat wrappers use unbound parsers, so only their
     * Version, Section and OutputFormat children fill the versions, sections and formats
     * properties.
     */
    public DynamicParser createGetCapabilitiesRequestParser() {
        DynamicParser result = new DynamicParser(GetCapabilitiesRequest.class);

        result.addAttributeParser("outputFormat", "outputFormat", new TextParser());
        result.addAttributeParser("version", "version", new TextParser());
        result.addAttributeParser("service", "service", new TextParser());

        DynamicParser avp = new DynamicParser();
        avp.addPropertyParser(new TextElementParser(), "versions").localPart("Version");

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
     * Reads a GetCoverage request in either dialect: sourceCoverage or Identifier names the
     * coverage. Inside domainSubset or DomainSubset, the bounding box and the grid size can come
     * from a spatialSubset block or appear directly, and an output or Output block supplies the
     * format and CRS.
     */
    public DynamicParser createGetCoverageRequestParser() {
        DynamicParser result = new DynamicParser(GetCoverageRequest.class);

        result.addAttributeParser("version", "version", new TextParser());
        result.addAttributeParser("service", "service", new TextParser());

        result.addPropertyParser(new TextElementParser(), "coverage").localPart("sourceCoverage", "Identifier");

        DynamicParser dsp = new DynamicParser();

        DynamicParser ssp = new DynamicParser();
        // GML geometry inside spatialSubset fills boundingBox through the GML parser.
        ssp.addPropertyParser(new GMLStaxParser(), "boundingBox");

        DynamicParser gridp = new DynamicParser();

        DynamicParser lp = new DynamicParser();
        DynamicParser ge = new DynamicParser();

        // Splits the text of the grid "high" element on single spaces and sets as many dimensions
        // as are present. For example, "640 480" sets width 640 and height 480 and leaves depth
        // untouched, while "640 480 3" also sets depth 3. The cast requires that the object passed
        // down through the untyped intermediate parsers is the GetCoverageRequest itself.
        ge.addParser(new TextElementParser() {
            @Override
            public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException, XMLStreamException {
                GetCoverageRequest request = (GetCoverageRequest) out;
                String text = StaxUtils.getText(in);
                String[] dims = text.split(" ");
                if (dims.length >= 1) request.setWidth(Coerce.toInteger(dims[0]));
                if (dims.length >= 2) request.setHeight(Coerce.toInteger(dims[1]));
                if (dims.length >= 3) request.setDepth(Coerce.toInteger(dims[2]));
                
                return request;
            }
        }).localPart("high");

        // The grid size is reached only through the nesting Grid, then limits, then GridEnvelope,
        // then high; a high element elsewhere is not matched by this chain.
        lp.addParser(ge).localPart("GridEnvelope");
        gridp.addParser(lp).localPart("limits");
        
        ssp.addParser(gridp).localPart("Grid");

        dsp.addParser(ssp).localPart("spatialSubset");

        // Unlike the capabilities envelope parser, this one expects both LowerCorner and
        // UpperCorner and does not check their count. For example, LowerCorner "0 10" with
        // UpperCorner "20 30" gives x 0..20 and y 10..30.
        DynamicParser bboxp = new DynamicParser() {
            @Override
            public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object output) throws MarshalException, XMLStreamException {
                Document document = StaxUtils.readCurrentLevel(in);
                Element root = document.getDocumentElement();
                String[] lower = DOMUtils.getChildText(root, "LowerCorner").split(" ");
                String[] upper = DOMUtils.getChildText(root, "UpperCorner").split(" ");
                return new Envelope(Coerce.toDouble(lower[0]), Coerce.toDouble(upper[0]),
                                    Coerce.toDouble(lower[1]), Coerce.toDouble(upper[1]));
            }
        };

        // This mapping and the GML parser in spatialSubset both target boundingBox, so whichever
        // element the document contains supplies the value.
        dsp.addPropertyParser(bboxp, "boundingBox").localPart("BoundingBox");

        // A second, identical grid chain lets Grid appear directly under the domain subset as well
        // as inside spatialSubset. Both chains write into the same width, height and depth fields.
        DynamicParser gridp1 = new DynamicParser();

        DynamicParser lp1 = new DynamicParser();
        DynamicParser ge1 = new DynamicParser();

        ge1.addParser(new TextElementParser() {
            @Override
            public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException, XMLStreamException {
                GetCoverageRequest request = (GetCoverageRequest) out;
                String text = StaxUtils.getText(in);
                String[] dims = text.split(" ");
                if (dims.length >= 1) request.setWidth(Coerce.toInteger(dims[0]));
                if (dims.length >= 2) request.setHeight(Coerce.toInteger(dims[1]));
                if (dims.length >= 3) request.setDepth(Coerce.toInteger(dims[2]));
                
                return request;
            }
        }).localPart("high");

        lp1.addParser(ge1).localPart("GridEnvelope");
        gridp1.addParser(lp1).localPart("limits");
        dsp.addParser(gridp1).localPart("Grid");

        result.addParser(dsp).localPart("domainSubset", "DomainSubset");

        // The output format may arrive as a format attribute or as a format child element; both
        // set outputFormat, and the crs child sets requestCRS.
        DynamicParser op = new DynamicParser();

        op.addAttributeParser("format", "outputFormat", new TextParser());
        op.addPropertyParser(new TextElementParser(), "outputFormat").localPart("format");
        op.addPropertyParser(new TextElementParser(), "requestCRS").localPart("crs");
        
        result.addParser(op).localPart("output", "Output");

        return result;
    }

    public DynamicParser createDescribeCoverageRequestParser() {
        DynamicParser result = new DynamicParser(DescribeCoverageRequest.class);

        result.addAttributeParser("version", "version", new TextParser());
        result.addAttributeParser("service", "service", new TextParser());

        // Coverage (1.0) or Identifier (1.1) elements each name a coverage and are read into the
        // coverages property.
        result.addPropertyParser(new TextElementParser(), "coverages").localPart("Coverage", "Identifier");

        return result;
    }

    /**
     * Writes the 1.0 contents shape: ContentMetadata holding CoverageOfferingBrief entries with
     * label, description and name. Unlike the 1.1 writer, it writes no supported formats or CRSs.
     */
    private Marshaller createContents10Formatter() {
        DynamicFormatter result = new DynamicFormatter("http://www.opengis.net/wcs", "ContentMetadata", "wcs");

        DynamicFormatter csf = new DynamicFormatter("http://www.opengis.net/wcs", "CoverageOfferingBrief", "wcs");

        csf.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/wcs", "label", "wcs"), "title");

        csf.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/wcs", "description", "wcs"), "abstract");

        csf.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/wcs", "name", "wcs"), "identifier");

        DynamicFormatter keyf = new DynamicFormatter("http://www.opengis.net/wcs", "keywords", "wcs");

        keyf.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/wcs", "keyword", "wcs"), "keywords");

        csf.addFormatter(keyf);

        // Replaces the generic object output so that an Envelope is written as a lonLatEnvelope
        // with two gml pos corners. The before and after hook calls around the start and end tags
        // are kept, so behaviour hooked into the formatter still runs. The pos form matches the
        // first branch of the capabilities envelope parser.
        DynamicFormatter bboxf = new DynamicFormatter("http://www.opengis.net/wcs", "lonLatEnvelope", "wcs") {
            @Override
            protected void formatObject(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
                Envelope envelope = (Envelope) object;

                onBeforeTagStart(writer, object);
                writer.writeStartElement(getTag());
                onAfterTagStart(writer, object);
                // The attribute must be written straight after the start tag and before any child
                // element, as StAX allows attributes only at that point.
                writer.writeAttribute("srs", "WGS84(DD)");

                writer.writeStartElement("gml", "pos", "http://www.opengis.net/gml");
                // Double concatenation adds a decimal part, so an envelope spanning x -180..180
                // and y -90..90 is written as "-180.0 -90.0" and "180.0 90.0".
                writer.writeCharacters(envelope.getMinX() + " " + envelope.getMinY());
                writer.writeEndElement();
                writer.writeStartElement("gml", "pos", "http://www.opengis.net/gml");
                writer.writeCharacters(envelope.getMaxX() + " " + envelope.getMaxY());
                writer.writeEndElement();

                onBeforeTagEnd(writer, object);
                writer.writeEndElement();
                onAfterTagEnd(writer, object);
            }
        };
        csf.addPropertyFormatter(bboxf, "wgs84BoundingBox");

        result.addPropertyFormatter(csf, "summaries");

        return result;
    }

    /**
     * Writes the 1.1 contents shape: Contents holding CoverageSummary entries with Title,
     * Abstract, Identifier, Keywords, SupportedFormat and SupportedCRS. The bounding box is
     * written in the OWS namespace as LowerCorner and UpperCorner instead of gml pos.
     */
    private Marshaller createContents11Formatter() {
        DynamicFormatter result = new DynamicFormatter("http://www.opengis.net/wcs", "Contents", "wcs");

        DynamicFormatter csf = new DynamicFormatter("http://www.opengis.net/wcs", "CoverageSummary", "wcs");

        csf.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/wcs", "Title", "wcs"), "title");

        csf.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/wcs", "Abstract", "wcs"), "abstract");

        csf.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/wcs", "Identifier", "wcs"), "identifier");

        DynamicFormatter keyf = new DynamicFormatter("http://www.opengis.net/wcs", "Keywords", "wcs");

        keyf.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/wcs", "Keyword", "wcs"), "keywords");

        csf.addFormatter(keyf);

        csf.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/wcs", "SupportedFormat", "wcs"), "supportedFormats");

        csf.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/wcs", "SupportedCRS", "wcs"), "supportedCRS");

        DynamicFormatter bboxf = new DynamicFormatter("http://www.opengis.net/ows", "WGS84BoundingBox", "ows") {
            @Override
            protected void formatObject(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
                Envelope envelope = (Envelope) object;

                onBeforeTagStart(writer, object);
                writer.writeStartElement(getTag());
                onAfterTagStart(writer, object);
                // Instead of a fixed srs value, attributes come from whatever attribute formatters
                // are registered on this formatter.
                this.writeAttributes(ctx, writer, object);

                writer.writeStartElement("ows", "LowerCorner", "http://www.opengis.net/ows");
                writer.writeCharacters(envelope.getMinX() + " " + envelope.getMinY());
                writer.writeEndElement();

                writer.writeStartElement("ows", "UpperCorner", "http://www.opengis.net/ows");
                writer.writeCharacters(envelope.getMaxX() + " " + envelope.getMaxY());
                writer.writeEndElement();

                onBeforeTagEnd(writer, object);
                writer.writeEndElement();
                onAfterTagEnd(writer, object);
            }
        };
        csf.addPropertyFormatter(bboxf, "wgs84BoundingBox");

        result.addPropertyFormatter(csf, "summaries");

        return result;
    }

    /**
     * Builds both capabilities trees and chooses between them by the prefix of the metadata
     * version. For example, "1.0.0" selects the WCS_Capabilities tree and "1.1.2" selects the
     * Capabilities tree.
     */
    public Marshaller createCapabilitiesFormatter() {
        DynamicFormatter version10 = new DynamicFormatter("http://www.opengis.net/wcs", "WCS_Capabilities", "wcs");

        version10.addAttributeFormatter("version", "version");
        version10.addAttributeFormatter("service", "service");
        version10.addAttributeFormatter("updateSequence", "updateSequence");
        // The 1.0 tree writes its service and capability sections in the wcs namespace. The 1.1
        // tree uses the OWS service identification, service provider and operations metadata
        // formatters, and also adds filter capabilities.
        version10.addPropertyFormatter(createServiceFormatter("http://www.opengis.net/wcs", "wcs"), "serviceIdentification");
        version10.addPropertyFormatter(createCapabilityFormatter("http://www.opengis.net/wcs", "wcs"), "operationsMetadata");
        version10.addPropertyFormatter(createContents10Formatter(), "contents");

        DynamicFormatter version11 = new DynamicFormatter("http://www.opengis.net/wcs", "Capabilities", "wcs");

        version11.addAttributeFormatter("version", "version");
        version11.addAttributeFormatter("service", "service");
        version11.addAttributeFormatter("updateSequence", "updateSequence");

        version11.addPropertyFormatter(createServiceIdentificationFormatter(), "serviceIdentification");
        version11.addPropertyFormatter(createServiceProviderFormatter(), "serviceProvider");
        version11.addPropertyFormatter(createOperationsMetadataFormatter(), "operationsMetadata");

        version11.addPropertyFormatter(createContents11Formatter(), "contents");

        version11.addPropertyFormatter(createFilterCapabilitiesFormatter(), "filterCapabilities");

        SwitchFormatter result = new SwitchFormatter();

        result.addCase(new MarshallerFinder.Test() {
            public boolean evaluate(MarshalContext ctx, Object input, Object output) {
                return ((ServiceMetadata) input).getVersion().startsWith("1.0");
            }
        }, version10);

        result.addCase(new MarshallerFinder.Test() {
            public boolean evaluate(MarshalContext ctx, Object input, Object output) {
                return ((ServiceMetadata) input).getVersion().startsWith("1.1");
            }
        }, version11);

        return result;
    }

    /**
     * GetCoverage output is handled by a dedicated formatter class rather than a declarative tree,
     * unlike the DescribeCoverage request.
     */
    private Marshaller createGetCoverageRequestFormatter() {
        return new GetCoverageRequestFormatter();
    }

    private Marshaller createDescribeCoverageRequestFormatter() {
        DynamicFormatter result = new DynamicFormatter("http://www.opengis.net/wcs", "DescribeCoverage", "wcs");

        result.addAttributeFormatter("version", "version");
        result.addAttributeFormatter("service", "service");

        // Coverage names are always written with the 1.1 Identifier element, although the parser
        // accepts Coverage too.
        result.addPropertyFormatter(new TextElementFormatter("http://www.opengis.net/wcs", "Identifier", "wcs"), "coverages");

        return result;
    }

    /**
     * DescribeCoverage responses are written by a dedicated formatter class registered for
     * DescribeCoverageResponse.
     */
    private Marshaller createDescribeCoverageResponseFormatter() {
        return new DescribeCoverageResponseFormatter();
    }

}
