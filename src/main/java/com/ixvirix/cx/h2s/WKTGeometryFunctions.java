/*
 * Lets H2 SQL test spatial relations between geometries kept as WKT text. initialize registers
 * each static predicate below as an SQL alias on a connection. Each predicate then parses both
 * texts with JTS and applies the matching JTS relation.
 */
package com.ixvirix.cx.h2s;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Spatial predicates on geometries stored as WKT text, registered as H2
 * functions: {@code intersects(column, ?) = true}.
 */
public class WKTGeometryFunctions {

	/**
	 * Each name must match a public static method of this class, because the alias points at the
	 * class name plus this name.
	 */
	private static final String[] FUNCTIONS = { "intersects", "disjoint", "overlaps", "contains" };

	public static void initialize(Connection connection) throws SQLException {
		Statement st = connection.createStatement();
		try {
			for (String function : FUNCTIONS) {
				// IF NOT EXISTS lets initialize run again on the same database without failing,
				// and the alias name is upper-cased, e.g. INTERSECTS.
				st.execute("CREATE ALIAS IF NOT EXISTS " + function.toUpperCase() + " FOR \""
						+ WKTGeometryFunctions.class.getName() + "." + function + "\"");
			}
		} finally {
			st.close();
		}
	}

	public static boolean intersects(String a, String b) throws ParseException {
		// A null on either side yields false instead of a parse error, so a row with no geometry
		// does not satisfy the predicate.
		return a != null && b != null && fromText(a).intersects(fromText(b));
	}

	public static boolean disjoint(String a, String b) throws ParseException {
		return a != null && b != null && fromText(a).disjoint(fromText(b));
	}

	public static boolean overlaps(String a, String b) throws ParseException {
		return a != null && b != null && fromText(a).overlaps(fromText(b));
	}

	/**
	 * @return whether a contains b
	 */
	public static boolean contains(String a, String b) throws ParseException {
		return a != null && b != null && fromText(a).contains(fromText(b));
	}

	public static String toText(Geometry geometry) {
		// A null geometry gives null text, which the predicates above treat as no match.
		return geometry == null ? null : new WKTWriter().write(geometry);
	}

	private static Geometry fromText(String wkt) throws ParseException {
		return new WKTReader().read(wkt);
	}

}
