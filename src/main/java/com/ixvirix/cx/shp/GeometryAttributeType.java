/*
 * Describes the writable geometry slot of a shape record, held at a fixed column of the Object[]
 * that an entity exposes as its delegate. Reads and writes both index that array directly.
 * setValue calls validate first, but validate accepts any value, so any object can be stored.
 * createDefaultValue returns a field that is never assigned here, so it gives null, and parse
 * always returns null.
 */
package com.ixvirix.cx.shp;

import com.ixvirix.cx.AttributeType;
import com.ixvirix.cx.Entity;
import com.ixvirix.util.Pair;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GeometryAttributeType implements AttributeType {

	private int column;
	private Geometry defaultValue = null;
	private QName name;
	private List<Pair<String, String>> schemas = new ArrayList<Pair<String, String>>();

	public GeometryAttributeType(QName name, int column) {
		this.name = name;
		this.column = column;
	}

	public GeometryAttributeType(String name, int column) {
		this(new QName(name), column);
	}

	@Override
	public Object createDefaultValue() {
		return defaultValue;
	}

	@Override
	public List<Pair<String, String>> getImportedSchemas() {
		return schemas;
	}

	@Override
	public int getMaxOccurs() {
		// A record holds at most one geometry and may hold none, which matches isNillable
		// returning true.
		return 1;
	}

	@Override
	public int getMinOccurs() {
		return 0;
	}

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public Object getValue(Entity entity) {
		Object[] values = (Object[]) entity.getDelegate();
		Object result = values[column];
		return result;
	}

	@Override
	public Class<?> getValueClass() {
		return Geometry.class;
	}

	@Override
	public boolean isNillable() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean isAssociation() {
		return false;
	}

	@Override
	public Object parse(Object value) throws IllegalArgumentException {
		return null;
	}

	@Override
	public void setValue(Entity entity, Object value) {
		// The delegate must be an Object[] long enough to hold column, as with reads.
		Object[] values = (Object[]) entity.getDelegate();
		validate(value);
		values[column] = value;
	}

	@Override
	public void validate(Object value) throws IllegalArgumentException {
	}

}
