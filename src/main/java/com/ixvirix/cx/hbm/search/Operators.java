/*
 * Holds query-language operator fragments as string constants. Most are padded with spaces so they
 * can be concatenated between an operand and a value. NULL and the spatial operators carry only a
 * leading space, so they read as suffixes to the preceding operand.
 */
package com.ixvirix.cx.hbm.search;

public interface Operators
{
	public static final String EQUALS = " = ";
	public static final String EQUALS_COLLECTION = "";
	public static final String LESS_THAN = " < ";
	public static final String GREATER_THAN = " > ";
	public static final String LESS_THAN_OR_EQUALS = " <= ";
	public static final String GREATER_THAN_OR_EQUALS = " >= ";
	public static final String BETWEEN = " between ";
	public static final String LIKE = " ilike ";
	public static final String NULL = " is null";
	public static final String IN = " in ";
	public static final String OR = " or ";
	public static final String AND = " and ";
	public static final String NOT = " not ";
	public static final String INTERSECTS = " intersects";
	public static final String DISJOINT = " disjoint";
	public static final String OVERLAPS = " overlaps";    	
	public static final String CONTAINS = " contains";
	public static final String BOUNDING_BOX = " bbox";
}
