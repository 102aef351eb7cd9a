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
        
        addTextPropertyFormatter(WMC.NAME, "name");
        addTextPropertyFormatter(WMC.TITLE, "title");
        addTextPropertyFormatter(WMC.SRS, "srs");
    }
}
