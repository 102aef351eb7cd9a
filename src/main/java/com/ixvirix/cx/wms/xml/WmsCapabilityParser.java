/*
 * Parses the Capability section of a WMS capabilities document into an OperationsMetadata. As it
 * does so, it stores the layers on the ServiceMetadata and a Server in the marshal context. parse
 * copies service, version and title from the ServiceMetadata and then walks the child elements
 * with parseOrConsume. Request goes to the operation parser. Layer goes to a parser that writes
 * layers, srs and envelope back onto this object through its setters and getters. Any other
 * element becomes a parameter. The instance fields hold this state and are never cleared, so
 * layers collected in one parse stay in the list for later parses on the same instance.
 */
package com.ixvirix.cx.wms.xml;

import com.ixvirix.cx.ows.api.Operation;
import com.ixvirix.cx.ows.api.OperationsMetadata;
import com.ixvirix.cx.ows.api.Parameter;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.ows.xml.LatLonBoundingBoxParser;
import com.ixvirix.cx.wms.api.Layer;
import com.ixvirix.cx.wms.api.Server;
import com.ixvirix.util.StringUtils;
import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.DynamicParser;
import com.ixvirix.xmf2.stax.TextElementParser;
import com.vividsolutions.jts.geom.Envelope;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

public class WmsCapabilityParser extends DynamicParser {
    /**
     * Filled through the "layers" property when layersParser marshals into this object, then set
     * as the capabilities' contents.
     */
    List<Layer> layers = new ArrayList<Layer>();
    /**
     * srs and envelope receive the SRS and LatLonBoundingBox of the Layer being parsed; they serve
     * as defaults for layers that lack their own.
     */
    String srs;
    Envelope envelope;
    /**
     * service, version and title are copied from the ServiceMetadata at the start of parse, for
     * the Server built when Request is seen.
     */
    private String service;
    private String version;
    private String title;
    
    private DynamicParser layersParser = null;
    private DynamicParser requestParser = null;
    
    public WmsCapabilityParser() {
        super(OperationsMetadata.class);
        
        layersParser = new DynamicParser();
        // These parsers match plain local-name strings such as "Layer", "SRS" and
        // "LatLonBoundingBox", not QName constants.
        layersParser.addPropertyParser(new LayerParser(), "layers").localPart(new String[]{"Layer"});
        layersParser.addPropertyParser(new TextElementParser(), "srs").localPart(new String[]{"SRS"});
        layersParser.addPropertyParser(new LatLonBoundingBoxParser(), "envelope").localPart(new String[]{"LatLonBoundingBox"});
        
        requestParser = new DynamicParser();
        requestParser.addPropertyParser(new RequestOperationParser(),
                "operations");
    }

    /**
     * Expects out to be a ServiceMetadata whose service identification is set, because the title
     * is read from it before anything is parsed.
     */
    @Override
    public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
            XMLStreamException {
        ServiceMetadata capabilities = (ServiceMetadata) out;

        service = capabilities.getService();
        version = capabilities.getVersion();
        title = capabilities.getServiceIdentification().getTitle();
        
        OperationsMetadata result = (OperationsMetadata) startTag(ctx, in, out);
        
        // The depth at the start tag bounds the loop. Children are consumed until the reader's
        // depth falls below it or the stream ends.
        int depth = in.getDepth();
        in.next();
        
        while (depth <= in.getDepth() && in.hasNext())
            parseOrConsume(ctx, in, result);
        
        // assign our fake layers collection
        capabilities.setContents(getLayers());
        // Contents are assigned after the loop so that they hold every layer found in this
        // section.
        result = (OperationsMetadata) endTag(ctx, in, out, result);

        return result;
    }
    
    /**
     * Always returns null; the parsed data ends up in ops, in this object's fields and in the
     * context.
     */
    protected Object parseOrConsume(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
            XMLStreamException {
        Object result = null;
        
        OperationsMetadata ops = (OperationsMetadata)out;
        
        if (in.isStartElement()) {
            QName name = in.getName();
            
            // Request is matched case-insensitively, whereas Layer below must match exactly.
            if ("Request".equalsIgnoreCase(name.getLocalPart())) {
                requestParser.marshal(ctx, in, ops);
                // Only GetMap's Get URL becomes the server URI. A URL that does not parse as a URI
                // leaves uri null, and the Server is still created. With no GetMap operation, no
                // Server is stored.
                Operation operation = ops.getOperationByName("GetMap");
                
                // create server
                URI uri = null;
                if (operation != null) {
                    try { uri = new URI(operation.getGetURL().toString());  } catch (URISyntaxException e) { }
                    Server server = new Server(uri, service, version, title);
                    // save to context
                    ctx.setProperty("wms.server", server);
                }
            } else if ("Layer".equals(name.getLocalPart())) {
                // Marshals into this object, so the layers, srs and envelope properties land on
                // its fields.
                layersParser.marshal(ctx, in, this);
                
                // layers inherit SRS and bounding box from the parent layer
                for (Layer layer : getLayers()) {
                    if (StringUtils.isEmpty(layer.getSrs()))
                        layer.setSrs(getSrs());
                    if (layer.getBoundingBox() == null)
                        layer.setBoundingBox(getEnvelope());
                }
            } else {
                // Repeated elements with the same local name are merged into one Parameter. For
                // example, two Format elements give one Format parameter with two values.
                Parameter parameter = ops.getOWSParameter(name.getLocalPart());
                if (parameter == null) {
                    parameter = new Parameter(name.getLocalPart());
                    ops.getOWSParameters().add(parameter);
                }

                parameter.getValues().add(StaxUtils.getText(in));
            }
        } else if (in.hasNext()) {
            // Events other than start tags are skipped one step at a time. At the end of the
            // stream nothing advances, and the loop in parse stops on hasNext().
            in.next();
        }
        
        return result;
    }
    
    public List<Layer> getLayers() {
        return layers;
    }

    public String getSrs() {
        return srs;
    }
    public void setSrs(String srs) {
        this.srs = srs;
    }
    
    public Envelope getEnvelope() {
        return envelope;
    }
    
    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }
}
