/*
 * Configures, in the constructor, a tree of DynamicParsers that maps WMC elements onto ViewContext
 * properties. Attributes of the root element fill id, collectionId and version. The General
 * element is handled by its own parser for Window, the bounding box, title, abstract and keywords.
 * LayerList collects its Layer children into the layers property through LayerParser. Keywords are
 * accepted in two shapes: a comma-separated Keywords element, and a KeywordList of single Keyword
 * elements.
 */
package com.ixvirix.cx.wms.xml;

import com.ixvirix.cx.ows.xml.LatLonBoundingBoxParser;
import com.ixvirix.cx.wms.WMC;
import com.ixvirix.cx.wms.api.ViewContext;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.StringUtils;
import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.DynamicParser;
import com.ixvirix.xmf2.stax.StaxParser;
import com.ixvirix.xmf2.stax.TextElementParser;
import com.ixvirix.xmf2.text.TextParser;

import java.awt.Rectangle;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Parser for parsing in a view context WMC document.
 */
public class ViewContextParser extends DynamicParser {
    public ViewContextParser() {
        super(ViewContext.class);

        addAttributeParser("id", "id", new TextParser());
        addAttributeParser("collectionId", "collectionId", new TextParser());
        addAttributeParser("version", "version", new TextParser());

        DynamicParser genp = new DynamicParser();
        
        // WINDOW
        DynamicParser winp = new DynamicParser() {
            @Override
            public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
                    XMLStreamException {
                startTag(ctx, in, out);
                int width = Coerce.toInteger(in.getAttributeValue("width"));
                int height = Coerce.toInteger(in.getAttributeValue("height"));
                endTag(ctx, in, out, null);
                
                return new Rectangle(width, height);
            }
        };
        
        genp.addPropertyParser(winp, "window")
            .localPart(new QName[]{WMC.WINDOW});
        
        // Bounding box
        genp.addPropertyParser(new LatLonBoundingBoxParser(), "boundingBox")
            .localPart(new QName[]{WMC.BOUNDING_BOX});
        
        genp.addPropertyParser(new TextElementParser(), "title")
            .localPart(new QName[]{WMC.TITLE});
        genp.addPropertyParser(new TextElementParser(), "abstract")
            .localPart(new QName[]{WMC.ABSTRACT});
        
        // Handles a Keywords element by splitting its text on commas and adding each non-empty
        // piece to the context's keyword list. For example, "roads,,rivers" adds roads and rivers.
        // It casts out to ViewContext, so it relies on being handed the context being built.
        genp.addParser(new StaxParser() {
            @Override
            public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
                    XMLStreamException {
                ViewContext context = (ViewContext)out;
                String text = StaxUtils.getText(in);
                for (String keyword : StringUtils.split(text, ','))
                    if (StringUtils.isNotEmpty(keyword))
                        context.getKeywords().add(keyword);

                return out;
            }
        }).localPart(new QName[]{WMC.KEYWORDS});
        
        // KeywordList form: the text of each Keyword child is mapped to the keywords property.
        DynamicParser klp = new DynamicParser();
        klp.addPropertyParser(new TextElementParser(), "keywords")
            .localPart(new QName[]{WMC.KEYWORD});
        
        genp.addParser(klp).localPart(new QName[]{WMC.KEYWORD_LIST});
        
        addParser(genp).localPart(new QName[]{WMC.GENERAL});
        
        // layers
        DynamicParser layersp = new DynamicParser();
        // Each Layer element inside LayerList is parsed by LayerParser into the layers property.
        layersp.addPropertyParser(new LayerParser(), "layers")
            .localPart(new QName[]{WMC.LAYER});
        addParser(layersp).localPart(new QName[]{WMC.LAYER_LIST});
    }
}
