/*
 * Indexes a geometry or envelope property as four fields holding its bounding box edges, so
 * spatial filters can use range queries on them. setParameterValues, when given a namespace, sets
 * a prefix that set puts before every field name. Each edge is encoded with the TypeUtils Double
 * format that QueryFilterModule also uses for its range bounds, and store and index flags come
 * from the supplied LuceneOptions.
 */
package com.ixvirix.cx.hbm.search.lucene;

import com.ixvirix.cx.hbm.search.lucene.TypeSystem.Type;
import com.ixvirix.util.Coerce;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.hibernate.search.bridge.FieldBridge;
import org.hibernate.search.bridge.LuceneOptions;
import org.hibernate.search.bridge.ParameterizedBridge;

/**
 * Custom field bridge to store envelopes from
 * geometries as four separate fields for
 * spatial indexing. 
 *
 */
@SuppressWarnings("unchecked")
public class SpatialBridge implements FieldBridge, ParameterizedBridge {
	
	/**
	 * With the default empty prefix the fields are plain minx, maxx, miny and maxy.
	 */
	private String ns = "";

	public void set(String name, Object value, Document document, LuceneOptions opts) {
		Envelope envelope = null;
		if (value instanceof Geometry) {
			envelope = ((Geometry)value).getEnvelopeInternal();
		} else if (value instanceof Envelope) {
			envelope = (Envelope)value;
		}
		// Any other value, including null, adds no fields.
		if (envelope != null) {
			// minx
			String minX = TypeUtils.format(Type.Double, envelope.getMinX());
			Field minXf = new Field(ns+"minx", minX, opts.getStore(), opts.getIndex());
			document.add(minXf);
			// maxx
			String maxX = TypeUtils.format(Type.Double, envelope.getMaxX());
			Field maxXf = new Field(ns+"maxx", maxX, opts.getStore(), opts.getIndex());
			document.add(maxXf);
			// miny
			String minY = TypeUtils.format(Type.Double, envelope.getMinY());
			Field minYf = new Field(ns+"miny", minY, opts.getStore(), opts.getIndex());
			document.add(minYf);
			// maxy
			String maxY = TypeUtils.format(Type.Double, envelope.getMaxY());
			Field maxYf = new Field(ns+"maxy", maxY, opts.getStore(), opts.getIndex());
			document.add(maxYf);
		}
	}

	public void setParameterValues(Map parameters) {
		String ns = Coerce.toString(parameters.get("namespaceURI"));
		if (StringUtils.isNotEmpty(ns)) {
			// For example namespace "geo" gives fields named "geo/minx" and so on.
			this.ns = ns + "/";
		}
	}
}
