package com.ixvirix.xmf2.stax;

import com.ixvirix.util.Coerce;
import com.ixvirix.xmf2.MarshalException;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Collection;

/**
 * Reads and writes the bean properties that parsers and formatters name,
 * matching the name exactly or else ignoring case.
 */
class BeanProperties {

	private static PropertyDescriptor find(Object bean, String name) throws Exception {
		PropertyDescriptor result = null;
		// Introspection also yields the read-only "class" property from getClass().
		for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
			// An exact match wins at once; among several case-insensitive matches the last one is
			// used, so "ID" finds "id".
			if (property.getName().equals(name)) {
				return property;
			} else if (property.getName().equalsIgnoreCase(name)) {
				result = property;
			}
		}
		return result;
	}

	/**
	 * @return the value, {@code null} when the bean has no such property
	 */
	static Object get(Object bean, String name) {
		try {
			PropertyDescriptor property = find(bean, name);
			// Write-only and unknown properties both read as null.
			return property == null || property.getReadMethod() == null ? null : property.getReadMethod().invoke(bean);
		} catch (Exception e) {
			throw new MarshalException("Cannot read " + name + " of " + bean, e);
		}
	}

	/**
	 * Sets the value, or adds it when the property holds a collection; a
	 * {@code null} bean or value, or an unknown property, changes nothing.
	 */
	@SuppressWarnings("unchecked")
	static void set(Object bean, String name, Object value) {
		if (bean == null || value == null) {
			return;
		}
		try {
			PropertyDescriptor property = find(bean, name);
			Object current = property == null || property.getReadMethod() == null ? null : property.getReadMethod()
					.invoke(bean);
			// A single value is added to the collection the getter returns, so that collection
			// must already exist; a collection value goes through the setter instead.
			if (current instanceof Collection && !(value instanceof Collection)) {
				((Collection<Object>) current).add(value);
			} else if (property != null && property.getWriteMethod() != null) {
				// Without a setter the value is dropped.
				property.getWriteMethod().invoke(bean, Coerce.toType(value, property.getPropertyType()));
			}
		} catch (Exception e) {
			// Failures thrown inside getters and setters are wrapped as well.
			throw new MarshalException("Cannot set " + name + " of " + bean + " to " + value, e);
		}
	}

}
