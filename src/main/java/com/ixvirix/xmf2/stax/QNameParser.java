package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Parses an element's text {@code prefix:local} into a name of the namespace
 * the prefix is bound to.
 */
public class QNameParser extends StaxParser {

	@Override
	public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
			XMLStreamException {
		String prefix = null;
		String uri = null;
		String text = StaxUtils.getText(in);
		// Only a colon after at least one character counts, so ":x" is read as an unprefixed name.
		int colon = text.indexOf(':');
		if (colon > 0) {
			prefix = text.substring(0, colon);
			uri = in.getNamespaceContext().getNamespaceURI(prefix);
		}
		// With no colon, or a prefix bound to nothing, the whole text stays the local part: "a:b"
		// with a unbound gives local part "a:b".
		return uri == null || uri.isEmpty() ? new QName(text) : new QName(uri, text.substring(colon + 1), prefix);
	}

}
