package com.ixvirix.cx;

import com.ixvirix.util.Pair;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Describes one attribute of an entity type: its name, value class and occurrence bounds, and how
 * its value is read from and written to an entity.
 */
public interface AttributeType {

	public Object createDefaultValue();

	/**
	 * @return pairs of (namespace URI, schema location)
	 */
	public List<Pair<String, String>> getImportedSchemas();

	public int getMaxOccurs();

	public int getMinOccurs();

	public QName getName();

	public Object getValue(Entity entity);

	public Class<?> getValueClass();

	public boolean isNillable();

	public boolean isReadOnly();

	public boolean isAssociation();

	/**
	 * Converts an external form to the value class.
	 */
	public Object parse(Object value) throws IllegalArgumentException;

	public void setValue(Entity entity, Object value);

	public void validate(Object value) throws IllegalArgumentException;

}
