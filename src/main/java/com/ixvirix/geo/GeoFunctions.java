/*
 * Binds spatial filter functions to an expression function resolver under the filter operator
 * names. Each binding converts both arguments to JTS geometries, turning envelopes into polygons
 * and parsing strings as WKT, and applies a JTS predicate. BBOX, Intersects and Intersect all use
 * intersects.
 */
package com.ixvirix.geo;

import com.ixvirix.functor.expr.ExprFunctionResolver;
import com.ixvirix.functor.filter.FilterConstants;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.function.BiPredicate;

import javax.xml.namespace.QName;

/**
 * The spatial filter functions: each tests a property's geometry (first
 * argument) against a geometry, an envelope or WKT text (second); a missing
 * geometry does not match.
 */
public class GeoFunctions {

	/**
	 * A default factory, shared for converting envelopes and reading WKT.
	 */
	private static final GeometryFactory FACTORY = new GeometryFactory();

	public static void bindAll(ExprFunctionResolver resolver) {
		bind(resolver, FilterConstants.BOUNDING_BOX, Geometry::intersects);
		bind(resolver, FilterConstants.INTERSECTS, Geometry::intersects);
		bind(resolver, FilterConstants.INTERSECT, Geometry::intersects);
		bind(resolver, FilterConstants.DISJOINT, Geometry::disjoint);
		bind(resolver, FilterConstants.OVERLAPS, Geometry::overlaps);
		bind(resolver, FilterConstants.CONTAINS, Geometry::contains);
	}

	private static void bind(ExprFunctionResolver resolver, QName name, BiPredicate<Geometry, Geometry> predicate) {
		resolver.bindFunction(name, (context, args) -> {
			Geometry value = toGeometry(args[0]);
			Geometry literal = toGeometry(args[1]);
			// A null on either side gives false before the predicate is tested.
			return value != null && literal != null && predicate.test(value, literal);
		});
	}

	private static Geometry toGeometry(Object value) {
		if (value instanceof Envelope) {
			return FACTORY.toGeometry((Envelope) value);
		} else if (value instanceof String) {
			try {
				return new WKTReader(FACTORY).read((String) value);
			} catch (ParseException e) {
				// Unreadable WKT fails the evaluation instead of giving a non-match.
				throw new IllegalArgumentException("Invalid WKT: " + value, e);
			}
		}
		// A null stays null; any other type that is not a Geometry fails with a
		// ClassCastException.
		return (Geometry) value;
	}

}
