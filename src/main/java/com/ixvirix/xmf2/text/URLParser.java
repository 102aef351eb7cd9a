/*
 * Parses trimmed text as a URL; a malformed value becomes a MarshalException quoting the untrimmed
 * text.
 */
package com.ixvirix.xmf2.text;

import com.ixvirix.xmf2.MarshalException;

import java.net.MalformedURLException;
import java.net.URL;

public class URLParser extends TextParser {

	@Override
	protected Object parse(String text) {
		try {
			return new URL(text.trim());
		} catch (MalformedURLException e) {
			throw new MarshalException("Invalid URL: " + text, e);
		}
	}

}
