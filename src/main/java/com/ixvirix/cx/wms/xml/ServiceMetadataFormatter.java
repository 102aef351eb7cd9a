/*
 * Writes a WMS capabilities document from service metadata through an ExtendedXMLStreamWriter. The
 * root element carries the xlink namespace and the version, service and updateSequence attributes.
 * It holds a Service section, with identification, contact details, fees and access constraints,
 * and then a Capability section with the request operations and one layer tree. format drives the
 * output and hands each part to a helper. Each element opened with only a name is closed by a
 * later end() or writeEndElement(), so every helper must leave the writer at the nesting depth it
 * found.
 */
package com.ixvirix.cx.wms.xml;

import com.ixvirix.cx.ows.api.GetCapabilitiesResponse;
import com.ixvirix.cx.ows.api.Operation;
import com.ixvirix.cx.ows.api.OperationsMetadata;
import com.ixvirix.cx.ows.api.Parameter;
import com.ixvirix.cx.ows.api.ResponsibleParty;
import com.ixvirix.cx.ows.api.ServiceIdentification;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.ows.api.ServiceProvider;
import com.ixvirix.cx.wms.WMC;
import com.ixvirix.cx.wms.WMS;
import com.ixvirix.cx.wms.api.Layer;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxFormatter;
import com.vividsolutions.jts.geom.Envelope;

import java.net.URL;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;

class ServiceMetadataFormatter extends StaxFormatter {
    
    /**
     * Accepts either a ServiceMetadata or a GetCapabilitiesResponse that wraps one. Any other
     * object, null included, fails every instanceof test, so a MarshalException is thrown before
     * anything is written.
     */
    @Override
    public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter out) throws MarshalException,
            XMLStreamException {
        ServiceMetadata metadata = null;
        if (object instanceof ServiceMetadata)
            metadata = (ServiceMetadata)object;
        else if (object instanceof GetCapabilitiesResponse)
            metadata = ((GetCapabilitiesResponse)object).getCapabilities();
        else
            throw new MarshalException("Unsupported object: " + object);
        
        out.element(WMS.WMT_MS_CAPABILITIES.getLocalPart());
        
        // StAX allows a namespace declaration only directly after a start tag, so it goes here on
        // the root, before any child. The OnlineResource elements written later use it for their
        // WMC.XLINK_HREF attributes.
        out.writeNamespace("xlink", "http://www.w3.org/1999/xlink");
        
        out.attribute("version", metadata.getVersion());
        out.attribute("service", metadata.getService());
        out.attribute("updateSequence", metadata.getUpdateSequence());                

        // could be null
        ServiceIdentification id = metadata.getServiceIdentification();
        ServiceProvider prov = metadata.getServiceProvider();
        
        // The Service element is written even when both identification and provider are null; it
        // is then empty. Fees and access constraints come from the identification, so they are
        // skipped along with it.
        out.element(WMS.SERVICE.getLocalPart());
        
        writeServiceIdentification(out, id);
        writeServiceProvider(out, prov);
        
        if (id != null) {
            out.element(WMS.FEES.getLocalPart(), id.getFees());
            out.element(WMS.ACCESS_CONSTRAINTS.getLocalPart(), id.getAccessConstraints());
        }

        // Closes Service, so that Capability becomes a sibling of it under the root.
        out.end();

        // Operations come before contents. writeContents always writes a root Layer, so Capability
        // is never empty, even without operations or contents.
        out.element(WMS.CAPABILITY.getLocalPart());
        
        writeOperations(ctx, metadata.getOperationsMetadata(), out);
        writeContents(ctx, metadata.getContents(), out);
        
        out.end();
        
        // capabilities
        out.end();
        
        // The writer itself is returned as the result of formatting.
        return out;
    }
       
    
    /**
     * Wraps every layer in one root Layer titled "Layers". If contents is null or not a
     * Collection, only that titled root is written. Each element is cast to Layer without a check.
     * Each layer gets four attributes, Name, Title and SRS children, and a bounding-box element
     * whose attributes come in the order minx, maxx, miny, maxy.
     */
    private void writeContents(MarshalContext ctx, Object contents, ExtendedXMLStreamWriter writer) throws XMLStreamException {
        writer.element(WMS.LAYER.getLocalPart());
        writer.element(WMS.TITLE.getLocalPart(), "Layers");
                
        if (contents != null && contents instanceof Collection) {
            Collection<Layer> layers = (Collection<Layer>)contents;
            
            for (Layer layer : layers) {
                writer.element(WMS.LAYER.getLocalPart());
                
                writer.attribute("queryable", layer.isQueryable());
                writer.attribute("hidden", layer.isHidden());
                writer.attribute("proxied", layer.isProxied());
                writer.attribute("opacity", layer.getOpacity());
                
                writer.element(WMS.NAME.getLocalPart(), layer.getName());
                writer.element(WMS.TITLE.getLocalPart(), layer.getTitle());
                writer.element(WMS.SRS.getLocalPart(), layer.getSrs());
                
                // Three end() calls follow in the loop body: the first closes this box element and
                // the second closes the per-layer element.
                writer.element(WMC.LAT_LON_BOUNDING_BOX.getLocalPart());
                Envelope bbox = layer.getBoundingBox();
                writer.attribute("minx", bbox.getMinX());
                writer.attribute("maxx", bbox.getMaxX());
                writer.attribute("miny", bbox.getMinY());
                writer.attribute("maxy", bbox.getMaxY());
                writer.end();
                
                // Layer
                writer.end();
            }
        }

        // Layer
        writer.writeEndElement();
    }



    /**
     * With null ops nothing is written, not even Request. Each operation becomes an element named
     * after the operation. It holds one element per parameter value, then DCPType/HTTP with a Get
     * and/or Post OnlineResource. For example, GetMap with a Format parameter holding image/png
     * and image/jpeg yields two Format elements before DCPType.
     */
    private void writeOperations(MarshalContext ctx, OperationsMetadata ops, ExtendedXMLStreamWriter writer) throws XMLStreamException {
        if (ops != null) {
            writer.element(WMS.REQUEST.getLocalPart());
            
            for (Operation operation : ops.getOperations()) {
                writer.writeStartElement(operation.getName());
                
                for (Parameter parameter : operation.getOWSParameters()) {
                    for (String value : parameter.getValues()) {
                        writer.element(parameter.getName(), value);
                    }
                }
                
                // DCPType and HTTP are written even when both URLs are null, which leaves HTTP
                // empty.
                writer.element(WMS.DCP_TYPE.getLocalPart());
                writer.element("HTTP");
                URL url = operation.getGetURL();
                if (url != null) {
                    writer.element("Get");
                    // OnlineResource sits inside Get; the two end() calls close OnlineResource and
                    // then Get. The Post branch below follows the same pattern.
                    writer.element(WMS.ONLINE_RESOURCE.getLocalPart());
                    writer.attribute(WMC.XLINK_HREF, url.toString());
                    writer.end();
                    writer.end();
                }
                
                url = operation.getPostURL();
                if (url != null) {
                    writer.element("Post");
                    writer.element(WMS.ONLINE_RESOURCE.getLocalPart());
                    writer.attribute(WMC.XLINK_HREF, url.toString());
                    writer.end();
                    writer.end();
                }

                //http
                writer.end();
                //dcptype
                writer.end();
                //op start
                writer.end();
            }
            
            // request
            writer.writeEndElement();
            
            // Parameters at the operations level are written after Request closes, as siblings of
            // Request inside Capability, one element per value. WmsCapabilityParser reads
            // unrecognised Capability children back into this same form.
            for (Parameter parameter : ops.getOWSParameters()) {
                for (String value : parameter.getValues()) {
                    writer.element(parameter.getName(), value);
                }
            }
        }
    }



    /**
     * Writes nothing for a null identification. The service type is written as Name. The
     * KeywordList element is always opened and closed, so it is empty when there are no keywords.
     * The online resource is written as an attribute, not as text.
     */
    protected void writeServiceIdentification(ExtendedXMLStreamWriter out, ServiceIdentification id) throws XMLStreamException {
        if (id == null)
            return;
                
        out.element(WMS.NAME.getLocalPart(), id.getServiceType());
        out.element(WMS.TITLE.getLocalPart(), id.getTitle());
        out.element(WMS.ABSTRACT.getLocalPart(), id.getAbstract());
        out.element(WMS.KEYWORDS.getLocalPart());
        
        for (String keyword : id.getKeywords())
            out.element(WMS.KEYWORD.getLocalPart(), keyword);
        
        out.end();
        
        out.element(WMS.ONLINE_RESOURCE.getLocalPart());
        out.attribute(WMC.XLINK_HREF, id.getOnlineResource());
        out.end();
    }

    /**
     * Only the service contact is written; a provider without one produces no output. The
     * indentation below mirrors the element nesting.
     */
    protected void writeServiceProvider(ExtendedXMLStreamWriter out, ServiceProvider prov) throws XMLStreamException {
        if (prov == null)
            return;
        
        ResponsibleParty contact = prov.getServiceContact();
        if (contact != null) {
            out.element(WMS.CONTACT_INFORMATION.getLocalPart());
                // ContactPersonPrimary wraps only ContactPerson; ContactPosition follows as a
                // sibling inside ContactInformation.
                out.element(WMS.CONTACT_PERSON_PRIMARY.getLocalPart());
                    out.element(WMS.CONTACT_PERSON.getLocalPart(), contact.getIndividualName());
                out.end();
                out.element(WMS.CONTACT_POSITION.getLocalPart(), contact.getPositionName());
                out.element(WMS.CONTACT_ADDRESS.getLocalPart());
                    // Only the first delivery point of the contact is written as the address.
                    out.element(WMS.ADDRESS.getLocalPart(), contact.getDeliveryPoint1());
                    out.element(WMS.CITY.getLocalPart(), contact.getCity());
                    out.element(WMS.STATE_OR_PROVINCE.getLocalPart(), contact.getAdministrativeArea());
                    out.element(WMS.POST_CODE.getLocalPart(), contact.getPostalCode());
                    out.element(WMS.COUNTRY.getLocalPart(), contact.getCountry());
                out.end();
                out.element(WMS.CONTACT_VOICE_TELEPHONE.getLocalPart(), contact.getVoice());
                out.element(WMS.CONTACT_FACSIMILE_TELEPHONE.getLocalPart(), contact.getFacsimile());
                out.element(WMS.CONTACT_ELECTRONIC_MAIL_ADDRESS.getLocalPart(), contact.getElectronicMailAddress());
            out.end();
        }
    }
}
