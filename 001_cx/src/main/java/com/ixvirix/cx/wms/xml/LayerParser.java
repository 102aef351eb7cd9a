package com.ixvirix.cx.wms.xml;

import com.ixvirix.cx.ows.xml.LatLonBoundingBoxParser;
import com.ixvirix.cx.wms.api.Layer;
import com.ixvirix.xmf2.stax.DynamicParser;

/**
 * Parses a layer of a capabilities or view context document, in any namespace.
 */
public class LayerParser extends DynamicParser {
    public LayerParser() {
        super(Layer.class);
        
        addAttributeParser("queryable", "queryable", true);
        addAttributeParser("hidden", "hidden", true);
        addAttributeParser("proxied", "proxied", true);
        addAttributeParser("opacity", "opacity", true);
        
        addTextParser("name").localPart("Name");
        addTextParser("title").localPart("Title");
        addTextParser("srs").localPart("SRS");
        addPropertyParser(new LatLonBoundingBoxParser(), "boundingBox").localPart("LatLonBoundingBox");
    }
}
