/*
 * Maps a mutable KML LookAt to seven columns as a Hibernate composite user type: longitude,
 * latitude, altitude, range, heading and tilt as doubles, and the altitude mode as a string. The
 * index constants serve as property positions, as column offsets, and as the bounds of the loops
 * in deepCopy and equals, which walk every property through getPropertyValue and setPropertyValue.
 * A null or unparsable altitude mode is treated as clampToGround both when reading and when
 * writing.
 */
package com.ixvirix.cx.hbm.types;

import com.ixvirix.pub.kml.LookAt;
import com.ixvirix.util.Coerce;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

public class LookAtUserType implements CompositeUserType {

	/**
	 * The order must match getPropertyNames and getPropertyTypes, and ALTITUDE_MODE must stay
	 * last, since the copy and compare loops run from LONGITUDE to ALTITUDE_MODE.
	 */
	private static final int LONGITUDE = 0;
	private static final int LATITUDE = 1;
	private static final int ALTITUDE = 2;
	private static final int RANGE = 3;
	private static final int HEADING = 4;
	private static final int TILT = 5;
	private static final int ALTITUDE_MODE = 6;

	public LookAtUserType() {
		super();
	}

	public Object assemble(Serializable cached, SessionImplementor session, Object owner) throws HibernateException {
		return cached;
	}

	/**
	 * Because the type is mutable, a fresh LookAt is built and filled property by property, so
	 * later changes to the entity's value do not reach the snapshot Hibernate keeps.
	 */
	public Object deepCopy(Object value) throws HibernateException {
		if (value == null) return null;
		LookAt copy = new LookAt();
		for (int i = LONGITUDE; i <= ALTITUDE_MODE; i++) {
			setPropertyValue(copy, i, getPropertyValue(value, i));
		}
		return copy;
	}

	public Serializable disassemble(Object value, SessionImplementor session) throws HibernateException {
		return (Serializable)value;
	}

	/**
	 * Compares all seven properties with equals; because getPropertyValue turns a null altitude
	 * mode into clampToGround, a null mode and clampToGround count as equal.
	 */
	public boolean equals(Object x, Object y) throws HibernateException {
		if(x == y) return true;
		if((x == null) || (y == null)) return false;
		for (int i = LONGITUDE; i <= ALTITUDE_MODE; i++) {
			if (!getPropertyValue(x, i).equals(getPropertyValue(y, i))) return false;
		}
		return true;
	}

	public String[] getPropertyNames() {
		return new String[] {"longitude", "latitude", "altitude", "range", "heading", "tilt", "altitudeMode"};
	}

	public Type[] getPropertyTypes() {
		return new Type[] {Hibernate.DOUBLE, Hibernate.DOUBLE, Hibernate.DOUBLE, Hibernate.DOUBLE, Hibernate.DOUBLE, Hibernate.DOUBLE, Hibernate.STRING};
	}
	public Object getPropertyValue(Object component, int property) throws HibernateException {
		LookAt lookat = (LookAt)component;
		Object value = null;
		if(LONGITUDE == property) {
			value = lookat.getLongitude();
		} else if (LATITUDE == property) {
			value = lookat.getLatitude();
		} else if (ALTITUDE == property) {
			value = lookat.getAltitude();
		} else if (RANGE == property) {
			value = lookat.getRange();
		} else if (HEADING == property) {
			value = lookat.getHeading();
		} else if (TILT == property) {
			value = lookat.getTilt();
		} else if (ALTITUDE_MODE == property) {
			// A null mode is reported as clampToGround, so copies and comparisons see the same
			// value that nullSafeSet writes.
			value = ((lookat.getAltitudeMode() != null) ? lookat.getAltitudeMode().toString() : LookAt.AltitudeMode.clampToGround.toString());
		}
		return value;
	}

	public int hashCode(Object value) throws HibernateException {
		return value.hashCode();
	}

	public boolean isMutable() {
		return true;
	}

	/**
	 * wasNull reflects only the last double read, tilt; a SQL NULL there makes the whole value
	 * null, while NULLs in the other double columns arrive as 0.0.
	 */
	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws HibernateException, SQLException {
		LookAt lookat = new LookAt();
		lookat.setLongitude(rs.getDouble(names[LONGITUDE]));
		lookat.setLatitude(rs.getDouble(names[LATITUDE]));
		lookat.setAltitude(rs.getDouble(names[ALTITUDE]));
		lookat.setRange(rs.getDouble(names[RANGE]));
		lookat.setHeading(rs.getDouble(names[HEADING]));
		lookat.setTilt(rs.getDouble(names[TILT]));
		if(rs.wasNull()) return null;

		// Any failure to parse the stored mode falls back to clampToGround, including a NULL
		// column or text that is not an enum constant.
		LookAt.AltitudeMode mode = LookAt.AltitudeMode.clampToGround;
		try {
			mode = LookAt.AltitudeMode.valueOf(rs.getString(names[ALTITUDE_MODE]));
		} catch (Exception e) {}
		lookat.setAltitudeMode(mode);
		
		return lookat;
	}

	/**
	 * A null LookAt writes SQL NULL to all seven columns. Columns start at the given index, so
	 * with index 5, longitude binds to 5 and the altitude mode to 11.
	 */
	public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session) throws HibernateException, SQLException {
		if(value == null) {
			st.setNull(index+LONGITUDE, Hibernate.DOUBLE.sqlType());
			st.setNull(index+LATITUDE, Hibernate.DOUBLE.sqlType());
			st.setNull(index+ALTITUDE, Hibernate.DOUBLE.sqlType());
			st.setNull(index+RANGE, Hibernate.DOUBLE.sqlType());
			st.setNull(index+HEADING, Hibernate.DOUBLE.sqlType());
			st.setNull(index+TILT, Hibernate.DOUBLE.sqlType());
			st.setNull(index+ALTITUDE_MODE, Hibernate.STRING.sqlType());
		} else {
			LookAt lookat = (LookAt)value;
			st.setDouble(index+LONGITUDE, lookat.getLongitude());
			st.setDouble(index+LATITUDE, lookat.getLatitude());
			st.setDouble(index+ALTITUDE, lookat.getAltitude());
			st.setDouble(index+RANGE, lookat.getRange());
			st.setDouble(index+HEADING, lookat.getHeading());
			st.setDouble(index+TILT, lookat.getTilt());
			String mode = ((lookat.getAltitudeMode() != null) ? lookat.getAltitudeMode().toString() : LookAt.AltitudeMode.clampToGround.toString());
			st.setString(index+ALTITUDE_MODE, mode);
		}
	}

	public Object replace(Object original, Object target, SessionImplementor session, Object owner) throws HibernateException {
		// Right now lookats are immutable
		return original;
	}

	public Class returnedClass() {
		return LookAt.class;
	}

	public void setPropertyValue(Object component, int property, Object value) throws HibernateException {
		LookAt lookat = (LookAt)component;
		if(property == LONGITUDE) {
			lookat.setLongitude(Coerce.toDouble(value));
		} else if (property == LATITUDE) {
			lookat.setLatitude(Coerce.toDouble(value));
		} else if (property == ALTITUDE) {
			lookat.setAltitude(Coerce.toDouble(value));
		} else if (property == RANGE) {
			lookat.setRange(Coerce.toDouble(value));
		} else if (property == HEADING) {
			lookat.setHeading(Coerce.toDouble(value));
		} else if (property == TILT) {
			lookat.setTilt(Coerce.toDouble(value));
		} else if (property == ALTITUDE_MODE) {
			// Mirrors nullSafeGet: a value that does not convert to an enum constant name leaves
			// the mode at clampToGround.
			LookAt.AltitudeMode mode = LookAt.AltitudeMode.clampToGround;
			try {
				mode = LookAt.AltitudeMode.valueOf(Coerce.toString(value));
			} catch (Exception e) {}
			
			lookat.setAltitudeMode(mode);
		}
	}

}
