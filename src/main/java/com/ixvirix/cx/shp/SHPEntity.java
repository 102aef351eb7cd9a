/*
 * Holds one shape record as an Object[] of attribute values. Reads and writes go through the
 * attribute types of its SHPEntityType, which index that array by column. The stored id is used
 * only when the type has no id attribute.
 */
package com.ixvirix.cx.shp;

import com.ixvirix.cx.AttributeType;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.EntityType;
import com.ixvirix.util.Coerce;

import javax.xml.namespace.QName;

public class SHPEntity implements Entity {

	String id = null;
	SHPEntityType entityType;
	Object[] values;

	public SHPEntity(SHPEntityType entityType, Object[] values) {
		this.entityType = entityType;
		this.values = values;
	}

	public SHPEntity(String id, SHPEntityType entityType, Object[] values) {
		this.id = id;
		this.entityType = entityType;
		this.values = values;
	}

	@Override
	public String getId() {
		String id = null;
		// With an id attribute, the id is that attribute's value as a string, and the stored id is
		// ignored.
		QName idAttr = getEntityType().getIdAttribute();
		if (idAttr != null) {
			id = Coerce.toString(getValue(idAttr));
		} else {
			id = this.id;
		}
		return id;
	}

	@Override
	public EntityType getEntityType() {
		return entityType;
	}

	@Override
	public void close() {
	}

	@Override
	public Object getValue(QName property) {
		// An unknown property gives null on read, and setValue ignores it without error.
		Object result = null;
		AttributeType att = entityType.getAttributeType(property);
		if (att != null) {
			result = att.getValue(this);
		}
		return result;
	}

	@Override
	public Object getDelegate() {
		return values;
	}

	@Override
	public void setValue(QName property, Object value) {
		AttributeType att = entityType.getAttributeType(property);
		if (att != null) {
			att.setValue(this, value);
		}
	}

}
