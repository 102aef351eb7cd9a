package com.ixvirix.cx.hbm.search.lucene;

import com.ixvirix.functor.filter.PropertyName;

public interface TypeSystem {
	
	/**
	 * Int, Short, Uint and Ushort all share one sortable int encoding in TypeUtils.
	 */
	public enum Type {
		Bool, // boolean
		Date, // date
		Double, // floating point
		Float, // floating point
		Int, // integer
		Short, // limited integer
		String, // string
		Text,
		Uint, // unsigned integer
		Ushort // unsigned limited integer
	}

	/**
	 * Get the field mapped to property
	 */
	String getField(PropertyName property);
	
	/**
	 * Get the type of a property
	 */
	Type getType(PropertyName property);
}
