/*
 * Wraps a persistent object for the connector API, reading and writing its properties through the
 * attribute types of its entity type, which are handed this wrapper.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.AttributeType;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.EntityType;
import com.ixvirix.util.Coerce;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateEntity extends HibernateConnector implements Entity {

	private Logger logger = LoggerFactory.getLogger(HibernateEntity.class);
	private EntityType entityType;
	private Object delegate;

	public HibernateEntity(HibernateEntityType entityType, Object delegate) {
		this.entityType = entityType;
		this.delegate = delegate;
	}

	@Override
	public Object getDelegate() {
		return delegate;
	}

	public String getId() {
		// Reads the value of the entity type's identifier attribute.
		AttributeType type = ((HibernateEntityType) entityType)
				.getIdentifierAttributeType();
		QName name = type.getName();
		// Coerced to a string whatever type the identifier is stored as.
		String result = Coerce.toString(getValue(name));
		return result;
	}

	public void setId(String value) {
		// Writes the value of the entity type's identifier attribute as an integer.
		AttributeType type = ((HibernateEntityType) entityType)
				.getIdentifierAttributeType();
		QName name = type.getName();
		Integer id = Coerce.toInteger(value);
		setValue(name, id);
	}

	@Override
	public Object getValue(QName property) {
		// An unknown property gives null instead of failing.
		Object result = null;
		AttributeType type = entityType.getAttributeType(property);
		if (type != null) {
			result = type.getValue(this);
		}

		return result;
	}

	@Override
	public void close() {
		// NOP
	}

	@Override
	public EntityType getEntityType() {
		return entityType;
	}

	public void setValue(QName property, Object value) {
		HibernateAttributeType type = (HibernateAttributeType) entityType
				.getAttributeType(property);
		// An unknown property is only logged at info level and the value dropped, matching
		// getValue's null for unknown properties.
		if (type != null) {
			type.setValue(this, value);
		} else {
			logger.info("missing attribute: " + property);
		}
	}
}
