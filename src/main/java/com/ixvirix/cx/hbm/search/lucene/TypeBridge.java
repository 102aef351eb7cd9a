package com.ixvirix.cx.hbm.search.lucene;

import java.util.Map;

import org.hibernate.search.bridge.ParameterizedBridge;
import org.hibernate.search.bridge.StringBridge;

/**
 * Lucene/HSearch type bridge to encode/decode types according to TypeSystem
 */
public class TypeBridge implements StringBridge, ParameterizedBridge {
	
	public static final String TYPE_PROPERTY = "type";
	/**
	 * Without a type parameter, values are kept in their plain string form.
	 */
	private TypeSystem.Type type = TypeSystem.Type.Text;

	@SuppressWarnings("unchecked")
	public void setParameterValues(Map parameters) {
		Object type = parameters.get(TYPE_PROPERTY);
		if (type != null) {
			// The parameter must be a String that names a Type constant exactly, e.g. "Double";
			// otherwise this throws.
			this.type = TypeSystem.Type.valueOf((String)type);
		}
	}

	/**
	 * Convert a string into an object as specified
	 */
	public Object stringToObject(String stringValue) {
		return TypeUtils.parse(type, stringValue);
	}

	/**
	 * Convert a object into a string s specified
	 */
	public String objectToString(Object object) {
		String result = TypeUtils.format(type, object);
		return result;
	}
}
