/*
 * Writes each non-null value or collection item as an empty element named by the value's string
 * form, in the constructor's namespace and prefix; attribute and child entries and the hooks never
 * run.
 */
package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes each value as an empty element named by the value.
 */
public class PropertyNamedElementFormatter extends DynamicFormatter {

	public PropertyNamedElementFormatter(String namespaceURI, String prefix) {
		super(namespaceURI, prefix);
	}

	@Override
	protected void formatObject(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer)
			throws MarshalException, XMLStreamException {
		writer.writeEmptyElement(getTag().getPrefix(), String.valueOf(object), getTag().getNamespaceURI());
	}

}
