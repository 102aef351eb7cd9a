/*
 * Turns nested start, coordinate and end events into JTS geometries with a stack of open parts.
 * start pushes a part, coordinate adds to the top one, and end pops it and builds its geometry.
 * Every start needs a matching end, and coordinates may only come while a part is open.
 */
package com.ixvirix.geo.stream;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds JTS geometries.
 */
public class JTSGeometryBuilder implements GeometryBuilder<Geometry> {

	private GeometryFactory factory;
	private LinkedList<Part> parts = new LinkedList<Part>();
	private Geometry geometry;

	private static class Part {
		Kind kind;
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		List<Geometry> members = new ArrayList<Geometry>();
	}

	public JTSGeometryBuilder() {
		this(new GeometryFactory());
	}

	public JTSGeometryBuilder(GeometryFactory factory) {
		this.factory = factory;
	}

	@Override
	public void start(Kind kind) {
		Part part = new Part();
		part.kind = kind;
		parts.push(part);
	}

	@Override
	public void coordinate(double x, double y, double z) {
		parts.peek().coordinates.add(new Coordinate(x, y, z));
	}

	@Override
	public void end() {
		Part part = parts.pop();
		Geometry result = build(part);
		// Example: start MultiPolygon, then Polygon, then LinearRing. Ending the ring adds it to
		// the polygon, ending the polygon adds it to the multipolygon, and ending that stores it
		// for getGeometry.
		if (parts.isEmpty()) {
			geometry = result;
		} else {
			parts.peek().members.add(result);
		}
	}

	private Geometry build(Part part) {
		Coordinate[] coordinates = part.coordinates.toArray(new Coordinate[0]);
		List<Geometry> members = part.members;
		switch (part.kind) {
		case Point:
			return factory.createPoint(coordinates.length == 0 ? null : coordinates[0]);
		case LineString:
			return factory.createLineString(coordinates);
		case LinearRing:
			return factory.createLinearRing(coordinates);
		// A polygon needs at least one member: the first is its shell and any later ones are its
		// holes, and all of them must be linear rings.
		case Polygon:
			LinearRing[] holes = members.subList(1, members.size()).toArray(new LinearRing[0]);
			return factory.createPolygon((LinearRing) members.get(0), holes);
		case MultiPoint:
			return factory.createMultiPoint(members.toArray(new Point[0]));
		case MultiLineString:
			return factory.createMultiLineString(members.toArray(new LineString[0]));
		default:
			return factory.createMultiPolygon(members.toArray(new Polygon[0]));
		}
	}

	@Override
	public Geometry getGeometry() {
		Geometry result = geometry;
		geometry = null;
		return result;
	}

}
