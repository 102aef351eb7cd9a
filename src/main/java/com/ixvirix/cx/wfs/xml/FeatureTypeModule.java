package com.ixvirix.cx.wfs.xml;

import com.ixvirix.cx.AttributeType;
import com.ixvirix.cx.Entity;
import com.ixvirix.geo.gml.GMLStaxModule;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxAdaptersModule;
import com.ixvirix.xmf2.stax.StaxFormatter;
import com.ixvirix.xmf2.stax.StaxNodeFormatter;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Node;

/**
 * Formats features: a cx {@link Entity} as a GML feature, a DOM node as it is.
 */
public class FeatureTypeModule extends StaxAdaptersModule {

	@Override
	public void configure(Configuration cfg) {
		super.configure(cfg);
		// Geometry and envelope values are marshalled through the context, so they need the GML
		// formatters.
		cfg.require(GMLStaxModule.class);
		addStaxFormatter(new FeatureFormatter(), Entity.class);
		// DOM nodes that were parsed from a feature collection are written back unchanged.
		addStaxFormatter(new StaxNodeFormatter(), Node.class);
	}

	/**
	 * Writes an entity as an element named by its type, with its id as
	 * {@code fid} and one child per attribute holding a value: geometries and
	 * envelopes as GML, other values as text. Associations are left out.
	 */
	static class FeatureFormatter extends StaxFormatter {

		@Override
		public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer)
				throws MarshalException, XMLStreamException {
			Entity entity = (Entity) object;
			// The element opened here is closed by the end() in the return, after all attribute
			// children.
			writer.element(prefixed(entity.getEntityType().getName()));
			// The entity id becomes the fid attribute. Attributes have to be written before any
			// child element.
			writer.attribute("fid", entity.getId());
			for (AttributeType attribute : entity.getEntityType().getAttributeTypes()) {
				Object value = entity.getValue(attribute.getName());
				// Null values write no element at all, so an absent child and a null value look
				// the same.
				if (value == null || attribute.isAssociation()) {
					continue;
				}
				writer.element(prefixed(attribute.getName()));
				// Only geometries and envelopes are written as GML. Everything else becomes text
				// through Coerce.
				if (value instanceof Geometry || value instanceof Envelope) {
					ctx.marshal(value, writer);
				} else {
					writer.text(Coerce.toString(value));
				}
				writer.end();
			}
			// Closes the feature element opened above.
			return writer.end();
		}

		/**
		 * @return the name with a prefix when it has a namespace, so that
		 *         unqualified names inside it stay unqualified
		 */
		private static QName prefixed(QName name) {
			// For example, {urn:x}Road becomes feature:Road. A name with no namespace, or one that
			// already has a prefix, is left as it is.
			return name.getPrefix().isEmpty() && !name.getNamespaceURI().isEmpty() ? new QName(name
					.getNamespaceURI(), name.getLocalPart(), "feature") : name;
		}

	}

}
