/*
 * Writes a Layer as a WMC Layer element. The queryable and hidden flags become attributes, and a
 * Server child carries the service, version and title attributes plus an OnlineResource whose
 * xlink href is the server URI. Name, Title and SRS follow as text elements.
 */
package com.ixvirix.cx.wms.xml;

import com.ixvirix.cx.wms.WMC;
import com.ixvirix.xmf2.stax.DynamicFormatter;

/**
 * Formats layers as the layers of a view context.
 */
public class LayerFormatter extends DynamicFormatter {
    public LayerFormatter() {
        super(WMC.LAYER);
        
        addAttributeFormatter("queryable", "queryable");
        addAttributeFormatter("hidden", "hidden");
        
        // This nested formatter is applied to the layer's server property, not to the layer
        // itself.
        DynamicFormatter serverf = new DynamicFormatter(WMC.SERVER);
        serverf.addAttributeFormatter("service", "service");
        serverf.addAttributeFormatter("version", "version");
        serverf.addAttributeFormatter("title", "title");
        DynamicFormatter orf = new DynamicFormatter(WMC.ONLINE_RESOURCE);
        // The server's uri property is written as the xlink href attribute.
        orf.addAttributeFormatter("uri", WMC.XLINK_HREF);
        serverf.addFormatter(orf);
        addPropertyFormatter(serverf, "server");
        addTextPropertyFormatter(WMC.NAME, "name");
        addTextPropertyFormatter(WMC.TITLE, "title");
        addTextPropertyFormatter(WMC.SRS, "srs");
    }
}
