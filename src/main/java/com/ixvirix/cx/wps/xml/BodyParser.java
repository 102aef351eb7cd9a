package com.ixvirix.cx.wps.xml;

import com.ixvirix.xmf2.stax.StaxNodeParser;

/**
 * Parses the Body of an input reference into what it holds: its element as
 * DOM (a request to send to the reference), else its text.
 */
public class BodyParser extends StaxNodeParser {

	/**
	 * A new one is made for each Execute parser built, as the body parser of a reference.
	 */
	public BodyParser() {
		super(false);
	}

}
