/*
 * Represents a JTS envelope as a polygon with no holes, built with one shared default geometry
 * factory.
 */
package com.ixvirix.jts;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

/**
 * A JTS envelope as a rectangular polygon.
 */
public class Envelope extends Polygon {

	private static final long serialVersionUID = 1L;

	private static final GeometryFactory FACTORY = new GeometryFactory();

	public Envelope(com.vividsolutions.jts.geom.Envelope env) {
		// The ring runs min-min, max-min, max-max, min-max, then repeats the first corner to close
		// itself.
		super(FACTORY.createLinearRing(new Coordinate[] { new Coordinate(env.getMinX(), env.getMinY()),
				new Coordinate(env.getMaxX(), env.getMinY()), new Coordinate(env.getMaxX(), env.getMaxY()),
				new Coordinate(env.getMinX(), env.getMaxY()), new Coordinate(env.getMinX(), env.getMinY()) }), null,
				FACTORY);
	}

}
