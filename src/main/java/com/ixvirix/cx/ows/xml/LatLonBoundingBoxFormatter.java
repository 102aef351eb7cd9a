package com.ixvirix.cx.ows.xml;

import com.ixvirix.xmf2.stax.DynamicFormatter;

import javax.xml.namespace.QName;

/**
 * Formats an envelope as a bounding box element with minx, miny, maxx and
 * maxy attributes.
 */
public class LatLonBoundingBoxFormatter extends DynamicFormatter {

	public LatLonBoundingBoxFormatter(QName tag) {
		super(tag);
		// The envelope's minX, minY, maxX and maxY properties become lowercase attributes.
		addAttributeFormatter("minX", "minx");
		addAttributeFormatter("minY", "miny");
		addAttributeFormatter("maxX", "maxx");
		addAttributeFormatter("maxY", "maxy");
	}

}
