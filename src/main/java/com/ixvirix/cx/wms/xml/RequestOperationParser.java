/*
 * Builds an Operation from one child of a WMS 1.1.1 Request element. onTagStart names the
 * operation after that element. Nested parsers follow DCPType, HTTP, then Get or Post, then
 * OnlineResource, and store the xlink href as getURL or postURL. Every other child becomes, or
 * adds to, a parameter named after it.
 */
package com.ixvirix.cx.wms.xml;

import com.ixvirix.cx.ows.api.Operation;
import com.ixvirix.cx.ows.api.Parameter;
import com.ixvirix.cx.wms.WMC;
import com.ixvirix.cx.wms.WMS;
import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.DynamicParser;
import com.ixvirix.xmf2.stax.StaxParser;
import com.ixvirix.xmf2.text.URLParser;

import javax.xml.stream.XMLStreamException;

/**
 * Parses an operation of a WMS 1.1.1 Request element: the operation is named
 * after its element, its DCPType gives the Get and Post URLs and each other
 * child, such as Format, a parameter value.
 */
public class RequestOperationParser extends DynamicParser {
    public RequestOperationParser() {
        super(Operation.class);
        
        // The nesting mirrors the element path DCPType, then HTTP, then Get or Post, then
        // OnlineResource. Only the innermost parser sets a property on the operation.
        DynamicParser httpp = new DynamicParser();
        httpp.addParser(createOnlineResourceParser("getURL")).localPart("Get");
        httpp.addParser(createOnlineResourceParser("postURL")).localPart("Post");
        DynamicParser dcpp = new DynamicParser();
        dcpp.addParser(httpp).localPart("HTTP");
        addParser(dcpp).localPart(WMS.DCP_TYPE);
        
        // Added without an element name, this parser takes the children the DCPType parser does
        // not match, as the class comment describes.
        addParser(new StaxParser() {
            @Override
            public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
                    XMLStreamException {
                Operation operation = (Operation)out;
                // Repeated children share one parameter. For example, two Format children holding
                // image/png and image/jpeg give one "Format" parameter with both values, in
                // document order.
                Parameter parameter = operation.getOWSParameter(in.getLocalName());
                if (parameter == null) {
                    parameter = new Parameter(in.getLocalName());
                    operation.getOWSParameters().add(parameter);
                }
                parameter.getValues().add(StaxUtils.getText(in));
                return out;
            }
        });
    }
    
    /**
     * Wraps an OnlineResource parser that sets the given URL property from the xlink href. The
     * caller attaches the result under Get or Post.
     */
    private DynamicParser createOnlineResourceParser(String property) {
        DynamicParser orp = new DynamicParser();
        orp.addAttributeParser(WMC.XLINK_HREF, property, new URLParser());
        DynamicParser result = new DynamicParser();
        result.addParser(orp).localPart(WMS.ONLINE_RESOURCE);
        return result;
    }
    
    /**
     * An element named GetMap, for example, yields an Operation named "GetMap".
     */
    @Override
    protected void onTagStart(ExtendedXMLStreamReader in, Object instance, Object output) {
        ((Operation)instance).setName(in.getLocalName());
    }
}
