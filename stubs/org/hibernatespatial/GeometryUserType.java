/*
 * Stand-in for Hibernate Spatial's GeometryUserType (no registry serves it):
 * stores a JTS Geometry as WKT text in one column.
 */
package org.hibernatespatial;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

public class GeometryUserType implements UserType {

	/**
	 * This stub always uses one text column, unlike Hibernate Spatial's class, which takes its SQL
	 * types from the configured spatial dialect.
	 */
	public int[] sqlTypes() {
		return new int[] { Types.LONGVARCHAR };
	}

	public Class returnedClass() {
		return Geometry.class;
	}

	public boolean equals(Object x, Object y) {
		return x == y || (x != null && y != null && ((Geometry) x).equalsExact((Geometry) y));
	}

	public int hashCode(Object x) {
		return x.hashCode();
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
		String wkt = rs.getString(names[0]);
		try {
			return wkt == null ? null : new WKTReader().read(wkt);
		} catch (ParseException e) {
			throw new HibernateException(e);
		}
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		if (value == null) {
			st.setNull(index, Types.LONGVARCHAR);
		} else {
			st.setString(index, new WKTWriter().write((Geometry) value));
		}
	}

	public Object deepCopy(Object value) {
		return value;
	}

	public boolean isMutable() {
		return false;
	}

	public Serializable disassemble(Object value) {
		return (Serializable) value;
	}

	public Object assemble(Serializable cached, Object owner) {
		return cached;
	}

	public Object replace(Object original, Object target, Object owner) {
		return original;
	}

}
