/*
 * Maps an immutable JTS Envelope to four double columns (minx, maxx, miny and maxy) as a Hibernate
 * composite user type. The index constants serve both as property positions and as column offsets
 * from the first bound parameter. Because envelopes are treated as immutable, copying, caching and
 * merging pass the same instance through, and setting a property throws.
 */
package com.ixvirix.cx.hbm.types;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

public class EnvelopeUserType implements CompositeUserType {

	/**
	 * Positions follow getPropertyNames and the Envelope constructor order: minx, maxx, miny,
	 * maxy.
	 */
	private static final int MINX = 0;
	private static final int MAXX = 1;
	private static final int MINY = 2;
	private static final int MAXY = 3;

	public EnvelopeUserType() {
		super();
	}

	public Object assemble(Serializable cached, SessionImplementor session, Object owner) throws HibernateException {
		return cached;
	}

	/**
	 * Returning the instance itself is enough, since isMutable is false and no property setter is
	 * supported.
	 */
	public Object deepCopy(Object value) throws HibernateException {
		return value;
	}

	public Serializable disassemble(Object value, SessionImplementor session) throws HibernateException {
		return (Serializable)value;
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		if(x == y) return true;
		if((x == null) || (y == null)) return false;
		return x.equals(y);
	}

	public String[] getPropertyNames() {
		return new String[] {"minx", "maxx", "miny", "maxy"};
	}

	public Type[] getPropertyTypes() {
		return new Type[] {Hibernate.DOUBLE, Hibernate.DOUBLE, Hibernate.DOUBLE, Hibernate.DOUBLE};
	}
	/**
	 * An index outside 0 to 3 returns null; the double that is read is boxed to a Double.
	 */
	public Object getPropertyValue(Object component, int property) throws HibernateException {
		Envelope envelope = (Envelope)component;
		Double value = null;
		if(MINX == property) {
			value = envelope.getMinX();
		} else if (MAXX == property) {
			value = envelope.getMaxX();
		} else if (MINY == property) {
			value = envelope.getMinY();
		} else if (MAXY == property) {
			value = envelope.getMaxY();
		}
		return value;
	}
	public int hashCode(Object value) throws HibernateException {
		return value.hashCode();
	}
	public boolean isMutable() {
		return false;
	}
	/**
	 * Only the last read, maxy, is checked with wasNull, which reports on the most recent column;
	 * a NULL there returns null, while a NULL in another column is read as 0.0.
	 */
	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws HibernateException, SQLException {
		double minx = rs.getDouble(names[MINX]);
		double maxx = rs.getDouble(names[MAXX]);
		double miny = rs.getDouble(names[MINY]);
		double maxy = rs.getDouble(names[MAXY]);
		if(rs.wasNull()) return null;
		return new Envelope(minx, maxx, miny, maxy);
	}
	/**
	 * Also accepts a Geometry and stores its bounding envelope; null or any other type writes four
	 * SQL NULLs. With a parameter index of 3, minx binds to 3 and maxy to 6.
	 */
	public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session) throws HibernateException, SQLException {
		Envelope envelope = null;
		if(value instanceof Envelope) {
			envelope = (Envelope)value;
		} else if (value instanceof Geometry) {
			envelope = ((Geometry)value).getEnvelopeInternal();
		}
		if(envelope == null) {
			st.setNull(index+MINX, Hibernate.DOUBLE.sqlType());
			st.setNull(index+MAXX, Hibernate.DOUBLE.sqlType());
			st.setNull(index+MINY, Hibernate.DOUBLE.sqlType());
			st.setNull(index+MAXY, Hibernate.DOUBLE.sqlType());
		} else {
			st.setDouble(index+MINX, envelope.getMinX());
			st.setDouble(index+MAXX, envelope.getMaxX());
			st.setDouble(index+MINY, envelope.getMinY());
			st.setDouble(index+MAXY, envelope.getMaxY());
		}
	}
	public Object replace(Object original, Object target, SessionImplementor session, Object owner) throws HibernateException {
		// Right now envelopes are immutable
		return original;
	}
	public Class returnedClass() {
		return Envelope.class;
	}
	public void setPropertyValue(Object component, int property, Object value) throws HibernateException {
		throw new UnsupportedOperationException("Envelope is immutable");
	}

}
