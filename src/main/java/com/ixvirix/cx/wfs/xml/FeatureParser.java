package com.ixvirix.cx.wfs.xml;

import com.ixvirix.xmf2.stax.StaxNodeParser;

/**
 * Parses a feature element (the content of a featureMember) into a DOM
 * element.
 */
public class FeatureParser extends StaxNodeParser {

	public FeatureParser() {
		// Uses the same node parser flag as Insert content, so features read from a collection and
		// from a transaction are built alike.
		super(true);
	}

}
