/*
 * Collects a bounding box's srs and its two corner strings through setters, then turns the corners
 * into a JTS envelope when build is called.
 */
package com.ixvirix.cx.ows.xml;

import com.ixvirix.util.Coerce;
import com.ixvirix.xmf2.stax.DynamicParser;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Builds an envelope from the corners of an OWS bounding box ("x y").
 */
public class BoundingBoxBuilder implements DynamicParser.Builder {

	private String srs;
	private String lowerCorner;
	private String upperCorner;

	public String getSrs() {
		return srs;
	}

	public void setSrs(String srs) {
		this.srs = srs;
	}

	public String getLowerCorner() {
		return lowerCorner;
	}

	public void setLowerCorner(String lowerCorner) {
		this.lowerCorner = lowerCorner;
	}

	public String getUpperCorner() {
		return upperCorner;
	}

	public void setUpperCorner(String upperCorner) {
		this.upperCorner = upperCorner;
	}

	@Override
	public Object build() {
		// Each corner is trimmed and split on runs of whitespace, so "10  20" gives "10" and "20":
		// x first, then y. Both corners must be set and hold at least two tokens, or build throws.
		String[] lower = lowerCorner.trim().split("\\s+");
		String[] upper = upperCorner.trim().split("\\s+");
		// Envelope takes x1, x2, y1, y2, so both x values come first. Lower "1 2" and upper "3 4"
		// give x from 1 to 3 and y from 2 to 4.
		return new Envelope(Coerce.toDouble(lower[0]), Coerce.toDouble(upper[0]), Coerce.toDouble(lower[1]),
				Coerce.toDouble(upper[1]));
	}

}
