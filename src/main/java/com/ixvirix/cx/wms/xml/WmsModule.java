/*
 * Registers with the XML configuration everything needed for WMS 1.1.1. It adds a capabilities
 * parser for WMT_MS_Capabilities, a formatter for service metadata, a parser and a formatter for
 * view contexts, and a formatter that writes GetFeatureInfoResponse. The capabilities parser
 * builds a ServiceMetadata: root attributes, a Service section reusing the common identification
 * parser, and a Capability section parsed by WmsCapabilityParser.
 */
package com.ixvirix.cx.wms.xml;

import com.ixvirix.cx.ows.api.GetCapabilitiesResponse;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.ows.xml.OWSCommonModule;
import com.ixvirix.cx.wms.WMC;
import com.ixvirix.cx.wms.WMS;
import com.ixvirix.cx.wms.api.GetFeatureInfoResponse;
import com.ixvirix.cx.wms.api.ViewContext;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.stax.DynamicFormatter;
import com.ixvirix.xmf2.stax.DynamicParser;
import com.ixvirix.xmf2.stax.StaxNodeFormatter;

import javax.xml.namespace.QName;

/**
 * Parses and formats WMS 1.1.1 capabilities and Web Map Context documents, and
 * formats GetFeatureInfo responses.
 */
public class WmsModule extends OWSCommonModule {
    
    @Override
    public void configure(Configuration cfg) {
        // The parent configuration runs first, so the common OWS parsers and formatters are in
        // place before the WMS ones are added.
        super.configure(cfg);
        
        addStaxParser(createWmsCapabilitiesParser()).localPart(WMS.WMT_MS_CAPABILITIES);
        // One formatter serves both types, so a GetCapabilitiesResponse is also written as a WMS
        // capabilities document.
        addStaxFormatter(new ServiceMetadataFormatter()).inputType(ServiceMetadata.class,
                GetCapabilitiesResponse.class);
        
        addStaxParser(new ViewContextParser()).localPart(WMC.VIEW_CONTEXT);
        addStaxFormatter(new ViewContextFormatter(), ViewContext.class);
        
        // the features are DOM nodes, written one after another
        DynamicFormatter featuresf = new DynamicFormatter();
        featuresf.addFormatter(new StaxNodeFormatter());
        // The response root has no namespace. Its content is just the features property, written
        // by featuresf.
        DynamicFormatter responsef = new DynamicFormatter(new QName("GetFeatureInfoResponse"));
        responsef.addPropertyFormatter(featuresf, "features");
        addStaxFormatter(responsef, GetFeatureInfoResponse.class);
    }
    
    /**
     * The method is protected, so a subclass can override it to add parsers to the capabilities
     * structure.
     */
    protected DynamicParser createWmsCapabilitiesParser() {
        DynamicParser result = new DynamicParser(ServiceMetadata.class);
        result.addAttributeParser("version", "version", true);
        result.addAttributeParser("updateSequence", "updateSequence", true);
        result.addAttributeParser("service", "service", true);
        
        // This reuses the common service identification parser and adds the parts specific to WMS.
        // Name becomes serviceType, and the text of each Keyword inside KeywordList goes to
        // keywords.
        DynamicParser servicep = createServiceIdentificationParser();
        servicep.addTextParser("serviceType").localPart(WMS.NAME);
        DynamicParser kwp = new DynamicParser();
        kwp.addTextParser("keywords").localPart(WMS.KEYWORD);
        servicep.addParser(kwp).localPart(WMS.KEYWORDS);
        result.addPropertyParser(servicep, "serviceIdentification").localPart(WMS.SERVICE);
        
        // The WMS Capability element, with its Request operations, is stored as the
        // operationsMetadata property.
        result.addPropertyParser(new WmsCapabilityParser(), "operationsMetadata").localPart(WMS.CAPABILITY);
        return result;
    }
}
