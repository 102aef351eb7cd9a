/*
 * Builds, once in the constructor, the formatter tree that writes a ViewContext as a WMC document.
 * The root element carries id, collectionId and version attributes and holds a General section and
 * a LayerList section. General holds Window, the bounding box, title, keywords and abstract,
 * registered in that sequence. Each layer is written by LayerFormatter. The structure matches what
 * ViewContextParser reads back.
 */
package com.ixvirix.cx.wms.xml;

import com.ixvirix.cx.ows.xml.LatLonBoundingBoxFormatter;
import com.ixvirix.cx.wms.WMC;
import com.ixvirix.cx.wms.api.ViewContext;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.DynamicFormatter;
import com.ixvirix.xmf2.stax.StaxFormatter;
import com.ixvirix.xmf2.stax.TextElementFormatter;
import com.ixvirix.xmf2.text.TextFormatter;

import javax.xml.stream.XMLStreamException;

public class ViewContextFormatter extends DynamicFormatter {
    public ViewContextFormatter() {
        super(WMC.VIEW_CONTEXT);
        
        addAttributeFormatter("id", "id");
        addAttributeFormatter("collectionId", "collectionId");
        addAttributeFormatter("version", "version");
        
        DynamicFormatter genf = new DynamicFormatter(WMC.GENERAL);

        // Writes a value as integer text by coercing it to an Integer first and then to a String.
        // It is shared by the width and height attributes.
        TextFormatter intf = new TextFormatter() {
            @Override
            public Object marshal(MarshalContext context, Object object, Object output) throws MarshalException {
                return Coerce.toString(Coerce.toInteger(object));
            }
        };        
        
        DynamicFormatter winf = new DynamicFormatter(WMC.WINDOW);
        winf.addAttributeFormatter("width", "width", intf);
        winf.addAttributeFormatter("height", "height", intf);
        // The window property supplies the width and height attributes of the Window element.
        genf.addPropertyFormatter(winf, "window");
        
        genf.addPropertyFormatter(new LatLonBoundingBoxFormatter(WMC.BOUNDING_BOX), "boundingBox");
        genf.addPropertyFormatter(new TextElementFormatter(WMC.TITLE), "title");
        // Registered with addFormatter rather than addPropertyFormatter, so it is handed the
        // object being formatted, and the cast relies on that object being the ViewContext.
        // KeywordList is left out entirely when there are no keywords, rather than written empty.
        genf.addFormatter(new StaxFormatter() {
            @Override
            public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
                    XMLStreamException {
                ViewContext context = (ViewContext)object;
                
                if (!context.getKeywords().isEmpty()) {
                    writer.element(WMC.KEYWORD_LIST);
                    for (String key : context.getKeywords())
                        writer.element(WMC.KEYWORD, key);
                    writer.writeEndElement();
                }
                return writer;
            }
        });
        genf.addPropertyFormatter(new TextElementFormatter(WMC.ABSTRACT), "abstract");
        addFormatter(genf);
        
        // layers
        DynamicFormatter layersf = new DynamicFormatter(WMC.LAYER_LIST);
        // The layers property is written inside LayerList, one LayerFormatter pass per layer.
        layersf.addPropertyFormatter(new LayerFormatter(), "layers");
        addFormatter(layersf);
    }
}
