/*
 * Holds a shared TypeSystem reachable through static instance(), which returns the most recently
 * constructed TypeSystemUtils, or null before any exists.
 */
package com.ixvirix.cx.hbm.search.lucene;

public class TypeSystemUtils {
	
	private static TypeSystemUtils instance;

	/**
	 * Get the current instance
	 */
	public static TypeSystemUtils instance() {
		return instance;
	}
	private TypeSystem typeSystem;

	public TypeSystemUtils() {
		instance = this;
	}
	
	public TypeSystem getTypeSystem() {
		return typeSystem;
	}

	public void setTypeSystem(TypeSystem typeSystem) {
		this.typeSystem = typeSystem;
	}
}
