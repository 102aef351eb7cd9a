/*
 * Describes one DBF column of a shape record as a read-only attribute whose values are read by
 * position from the Object[] an entity exposes as its delegate. The column index fixes which array
 * slot it reads. Parsing turns the input into a string and hands it to the field's own parser.
 */
package com.ixvirix.cx.shp;

import com.ixvirix.cx.AttributeType;
import com.ixvirix.cx.Entity;
import com.ixvirix.geo.shape.DBFField;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class DBFAttributeType implements AttributeType {

	int column;
	private DBFField field;
	QName name;
	private List<Pair<String, String>> schemas = new ArrayList<Pair<String, String>>();

	/**
	 * The attribute name is the field name in lower case, so a field "NAME" becomes the QName
	 * "name".
	 */
	public DBFAttributeType(DBFField field, int column) {
		this(new QName(field.getName().toLowerCase()), field, column);
	}

	public DBFAttributeType(QName name, DBFField field, int column) {
		this.name = name;
		this.field = field;
		this.column = column;
	}

	@Override
	public Object createDefaultValue() {
		return field.getDefaultValue();
	}

	@Override
	public List<Pair<String, String>> getImportedSchemas() {
		return schemas;
	}

	@Override
	public int getMaxOccurs() {
		return 0;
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
		// The entity's delegate must be an Object[] with at least column + 1 slots, or the cast or
		// the index throws.
		Object[] values = (Object[]) entity.getDelegate();
		Object result = values[column];
		return result;
	}

	@Override
	public Class<?> getValueClass() {
		return field.getValueClass();
	}

	@Override
	public boolean isNillable() {
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean isAssociation() {
		return false;
	}

	@Override
	public Object parse(Object value) throws IllegalArgumentException {
		Object result = null;
		try {
			// Coerce.toString runs before the field parser, so any input object is parsed from its
			// string form.
			result = field.parse(Coerce.toString(value));
		} catch (IOException e) {
			// unparseable values yield null
		}
		return result;
	}

	@Override
	public void setValue(Entity entity, Object value) {
		// Writes are refused, which matches isReadOnly returning true.
		throw new UnsupportedOperationException();
	}

	@Override
	public void validate(Object value) throws IllegalArgumentException {
	}

}
