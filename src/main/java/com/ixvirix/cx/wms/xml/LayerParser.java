/*
 * Reads a Layer element, matching children by local name only, so the same parser serves
 * capabilities and view context documents. Attributes set the flags and opacity. A Server child
 * becomes a Server built from its attributes and OnlineResource, and Name, Title, SRS and
 * LatLonBoundingBox fill the matching properties. At the end tag, a layer with no server takes the
 * "wms.server" context property.
 */
package com.ixvirix.cx.wms.xml;

import com.ixvirix.cx.ows.xml.LatLonBoundingBoxParser;
import com.ixvirix.cx.wms.api.Layer;
import com.ixvirix.cx.wms.api.Server;
import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.DynamicParser;
import com.ixvirix.xmf2.stax.StaxParser;

import java.net.URI;

import javax.xml.stream.XMLStreamException;

/**
 * Parses a layer of a capabilities or view context document, in any namespace.
 * A layer without a Server element is offered by the server of the
 * capabilities ("wms.server" in the context).
 */
public class LayerParser extends DynamicParser {
    public LayerParser() {
        super(Layer.class);
        
        addAttributeParser("queryable", "queryable", true);
        addAttributeParser("hidden", "hidden", true);
        addAttributeParser("proxied", "proxied", true);
        addAttributeParser("opacity", "opacity", true);
        
        // Server is parsed by hand rather than mapped to bean properties, because Server has only
        // a constructor and getters.
        addPropertyParser(new StaxParser() {
            @Override
            public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
                    XMLStreamException {
                String service = in.getAttributeValue("service");
                String version = in.getAttributeValue("version");
                String title = in.getAttributeValue("title");
                URI uri = null;
                // The depth of the Server start tag. The loop reads events until the depth drops
                // below it, so the whole Server element is consumed.
                int depth = in.getDepth();
                do {
                    in.next();
                    // Any OnlineResource inside Server is accepted at any depth. If there are
                    // several, the href of the last one wins. If there are none, uri stays null.
                    if (in.isStartElement() && "OnlineResource".equals(in.getLocalName()))
                        uri = URI.create(in.getAttributeValue("href"));
                } while (in.getDepth() >= depth);
                // Each attribute that is absent gives a null field in the Server.
                return new Server(uri, service, version, title);
            }
        }, "server").localPart("Server");
        addTextParser("name").localPart("Name");
        addTextParser("title").localPart("Title");
        addTextParser("srs").localPart("SRS");
        // This child's local name matches WMC.LAT_LON_BOUNDING_BOX, the unqualified name.
        addPropertyParser(new LatLonBoundingBoxParser(), "boundingBox").localPart("LatLonBoundingBox");
    }

    @Override
    public Object endTag(MarshalContext ctx, ExtendedXMLStreamReader in, Object out, Object value)
            throws MarshalException, XMLStreamException {
        Layer layer = (Layer) value;
        // This runs after all children have been parsed, so a Server element inside the layer
        // always takes precedence over the context property.
        if (layer.getServer() == null)
            layer.setServer((Server) ctx.getProperty("wms.server"));
        return layer;
    }
}
