package com.ixvirix.util;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A namespace context to which prefixes may be bound; a new one binds none, so
 * unprefixed names stay in no namespace. No caller binds a prefix yet.
 */
public class MutableNamespaceContext implements NamespaceContext {

	/**
	 * Every prefix resolves to the empty URI, which this interface uses to mean an unbound prefix.
	 */
	@Override
	public String getNamespaceURI(String prefix) {
		return XMLConstants.NULL_NS_URI;
	}

	/**
	 * No URI has a prefix here, so this lookup always gives null.
	 */
	@Override
	public String getPrefix(String namespaceURI) {
		return null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		return Collections.<String>emptyIterator();
	}

}
