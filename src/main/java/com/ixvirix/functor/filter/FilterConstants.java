/*
 * Lists the OGC Filter names, all in one namespace with the ogc prefix, that serve as function
 * names when a filter is built as an expression tree. A FunctionExpr looks its name up in the
 * context's resolver, so each operator used needs a function bound under the matching name here.
 */
package com.ixvirix.functor.filter;

import javax.xml.namespace.QName;

/**
 * Names of the OGC Filter operators, used as function names of filter
 * expressions.
 */
public interface FilterConstants {

	public static final String NAMESPACE = "http://www.opengis.net/ogc";

	public static final String PREFIX = "ogc";

	public static final QName FILTER = new QName(NAMESPACE, "Filter", PREFIX);

	/**
	 * Names the function node FilterExpressionBuilder wraps around a PropertyName constant; a
	 * function must be bound to it for a filter to evaluate.
	 */
	public static final QName PROPERTY_NAME = new QName(NAMESPACE, "PropertyName", PREFIX);

	public static final QName FEATURE_ID = new QName(NAMESPACE, "FeatureId", PREFIX);

	public static final QName GML_OBJECT_ID = new QName(NAMESPACE, "GmlObjectId", PREFIX);

	public static final QName PROPERTY_IS_EQUAL_TO = new QName(NAMESPACE, "PropertyIsEqualTo", PREFIX);

	public static final QName PROPERTY_IS_LESS_THAN = new QName(NAMESPACE, "PropertyIsLessThan", PREFIX);

	public static final QName PROPERTY_IS_LESS_THAN_OR_EQUAL_TO = new QName(NAMESPACE, "PropertyIsLessThanOrEqualTo", PREFIX);

	public static final QName PROPERTY_IS_GREATER_THAN = new QName(NAMESPACE, "PropertyIsGreaterThan", PREFIX);

	public static final QName PROPERTY_IS_GREATER_THAN_OR_EQUAL_TO = new QName(NAMESPACE, "PropertyIsGreaterThanOrEqualTo", PREFIX);

	public static final QName PROPERTY_IS_LIKE = new QName(NAMESPACE, "PropertyIsLike", PREFIX);

	/**
	 * Its nodes carry three terms, the property and both bounds, where most comparisons carry two
	 * and IS_NULL only the property.
	 */
	public static final QName PROPERTY_IS_BETWEEN = new QName(NAMESPACE, "PropertyIsBetween", PREFIX);

	public static final QName PROPERTY_IS_NULL = new QName(NAMESPACE, "PropertyIsNull", PREFIX);

	public static final QName BOUNDING_BOX = new QName(NAMESPACE, "BBOX", PREFIX);

	public static final QName INTERSECTS = new QName(NAMESPACE, "Intersects", PREFIX);

	public static final QName INTERSECT = new QName(NAMESPACE, "Intersect", PREFIX);

	public static final QName DISJOINT = new QName(NAMESPACE, "Disjoint", PREFIX);

	public static final QName OVERLAPS = new QName(NAMESPACE, "Overlaps", PREFIX);

	public static final QName CONTAINS = new QName(NAMESPACE, "Contains", PREFIX);

}
