package com.ixvirix.xmf2.stax;

import com.ixvirix.xmf2.DefaultFinder;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.Marshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

/**
 * Finds its parser for a reader on the start tag of an element with one of its
 * names; without names it takes any element.
 */
public class StaxParserFinder extends DefaultFinder {

	private List<String> localParts = new ArrayList<String>();
	private String namespace;
	private List<QName> tags = new ArrayList<QName>();

	public StaxParserFinder(Marshaller parser) {
		marshaller(parser);
	}

	/**
	 * Adds to the names already given; calls accumulate.
	 */
	public StaxParserFinder localPart(String... localParts) {
		this.localParts.addAll(Arrays.asList(localParts));
		return this;
	}

	/**
	 * Adds the local parts of the names, in any namespace.
	 */
	public StaxParserFinder localPart(QName... names) {
		for (QName name : names) {
			localParts.add(name.getLocalPart());
		}
		return this;
	}

	/**
	 * Restricts the local parts to a namespace.
	 */
	public StaxParserFinder namespace(String namespaceURI) {
		namespace = namespaceURI;
		return this;
	}

	/**
	 * Adds a name, namespace and local part.
	 */
	public StaxParserFinder tag(QName name) {
		tags.add(name);
		return this;
	}

	/**
	 * A namespace alone does not restrict: with no local parts and no tags, every element matches.
	 */
	boolean isWildcard() {
		return localParts.isEmpty() && tags.isEmpty();
	}

	@Override
	public Marshaller find(MarshalContext ctx, Object input, Object output) {
		// Only a reader standing on a start tag can match.
		if (!(input instanceof XMLStreamReader) || !((XMLStreamReader) input).isStartElement()) {
			return null;
		}
		QName name = ((XMLStreamReader) input).getName();
		// With localPart("road") and namespace "urn:a", {urn:a}road matches and {urn:b}road does
		// not.
		boolean named = localParts.contains(name.getLocalPart())
				&& (namespace == null || namespace.equals(name.getNamespaceURI()));
		// Tags match by QName.equals, which compares namespace and local part but ignores the
		// prefix.
		return isWildcard() || named || tags.contains(name) ? super.find(ctx, input, output) : null;
	}

}
