/*
 * Converts a search query's sort and filter expression tree into HQL through an HQLBuilder, doing
 * all of this work in the constructor. Sort fields are resolved first. The filter is then walked
 * recursively: And/Or nodes open and close builder junctions, and function nodes are turned into a
 * Hibernate property name, type, operator and values that are added as criteria. The main query
 * and the count query are built lazily from the builder and cached, while a facet query is built
 * fresh on each call. While names are being resolved, the path mapper fills the shared alias map.
 */
package com.ixvirix.cx.hbm.search;

import com.ixvirix.cx.hbm.HibernatePathMapper;
import com.ixvirix.cx.search.Sort;
import com.ixvirix.cx.search.SortField;
import com.ixvirix.functor.Expression;
import com.ixvirix.functor.expr.ConstantExpr;
import com.ixvirix.functor.filter.FilterConstants;
import com.ixvirix.functor.filter.PropertyName;
import com.ixvirix.util.Coerce;
import com.ixvirix.xmf2.MarshalException;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.dao.InvalidDataAccessApiUsageException;

/**
 * Marshals an Expression to a Hibernate (hbm-like) Query and its count Query
 * instance.
 * 
 * 
 */
@SuppressWarnings("deprecation")
public class ExprToHbmQueryMarshaller {

	private HibernatePathMapper pathMapper;
	/**
	 * Filled by the path mapper while sort and filter paths are resolved; getAliases exposes it.
	 */
	Map<String, String> aliases = new HashMap<>();
	HQLBuilder builder;
	/**
	 * Cached after the first call; later calls return the same object whatever session they pass.
	 */
	Query query = null;
	Query countQuery = null;

	/**
	 * @param pathMapper
	 */
	public ExprToHbmQueryMarshaller(final SessionFactory sessionFactory, final HibernatePathMapper pathMapper,
			com.ixvirix.cx.search.Query query) {
		this.pathMapper = pathMapper;
		builder = new HQLBuilder(sessionFactory, pathMapper);
		// Sort is resolved before the filter, so aliases from sort paths enter the map first.
		setSort(query.getSort());
		marshal(query.getFilter());
	}

	/**
	 * Gets, and lazyly creates, the HQL query.
	 * 
	 * @return Query
	 */
	public Query getQuery(Session session) {
		if (query == null) {

			query = builder.getQuery(session);

		}
		return query;
	}

	/**
	 * Gets, and lazyly creates, the HQL count query.
	 * 
	 * @return Query
	 */
	public Query getCountQuery(Session session) {
		if (countQuery == null) {

			countQuery = builder.getCountQuery(session);

		}
		return countQuery;
	}

	/**
	 * Creates the HQL facet query for the given property.
	 * 
	 * @return Query
	 */
	public Query getFacetQuery(String property, Session session) {
		return builder.getFacetQuery(property, session);

	}

	public Map<String, String> getAliases() {
		return aliases;
	}

	/**
	 * Marshals the expression node into the HQL builder.
	 * 
	 * @param node
	 *            Expression
	 * @throws MarshalException
	 */
	protected void marshal(final Expression node) throws MarshalException {

		if (node != null) {

			Expression.Type type = node.getType();

			// Only junction and function nodes return normally; a Constant node, like any other
			// type, reaches the MarshalException below.
			switch (type) {
				case And:
				case Or:
					marshalJunction(node);
					return;

				case Constant:
					marshalConstant(node);
					break;

				case Function:
					marshalFunction(node);
					return;

				default:
					break;
			}

			throw new MarshalException("Unrecognized Expression type " + (type != null ? type.name() : "null"));

		}
	}

	protected Object marshalConstant(Expression node) {

		Object result = node.getProperty("constantValue");

		return result;
	}

	protected void marshalFunction(Expression node) throws MarshalException {

		QName functionName = (QName) node.getProperty("functionName");

		// A path the mapper cannot resolve gives null and raises Spring's
		// InvalidDataAccessApiUsageException.
		String name = getHibernateName(node);
		if (name == null) {
			throw new InvalidDataAccessApiUsageException("Unsupported property name");
		}

		// May be null when type lookup fails; the Coerce calls below then receive a null target
		// type.
		Class<?> type = getHibernateType(node);

		if (FilterConstants.PROPERTY_IS_BETWEEN.equals(functionName)) {
			// Term 0 holds the property; terms 1 and 2 hold the lower and upper constants, each
			// coerced to the property type.
			Object value1 = Coerce.toType(marshalConstant(node.getTerms().get(1)), type);
			Object value2 = Coerce.toType(marshalConstant(node.getTerms().get(2)), type);
			builder.addCriterion(name, Operators.BETWEEN, value1, value2);

		} else if (FilterConstants.PROPERTY_IS_LIKE.equals(functionName)) {

			Object value = ((ConstantExpr) node.getTerms().get(1)).getValue();

			if (value instanceof String) {

				String like = (String) value;
				// Turns the '*' wildcard into HQL's '%'; for example, "ab*" becomes "ab%". Values
				// that are not strings pass through unchanged.
				value = like.replaceAll("\\*", "%");

			}

			builder.addCriterion(name, Operators.LIKE, value);

		} else if (FilterConstants.PROPERTY_IS_NULL.equals(functionName)) {

			builder.addCriterion(name, Operators.NULL);

		} else if (ExprConstants.HQL_IN.equals(functionName)) {

			Object value = marshalConstant(node.getTerms().get(1));

			// The IN list must be a Collection or an array; anything else is rejected.
			if (value instanceof Collection) {
				builder.addCriterion(name, Operators.IN, (Collection<?>) value);
			} else if (value instanceof Object[]) {
				builder.addCriterion(name, Operators.IN, (Object[]) value);
			} else {
				throw new IllegalArgumentException("Constant value must be an instanceof Collection or an Array");
			}

		} else if (FilterConstants.INTERSECT.equals(functionName) || FilterConstants.INTERSECTS.equals(functionName)
				|| FilterConstants.DISJOINT.equals(functionName) || FilterConstants.OVERLAPS.equals(functionName)
				|| FilterConstants.CONTAINS.equals(functionName)) {

			// A JTS Envelope value is wrapped as a geometry by toGeometry, and any other
			// non-geometry value becomes null.
			Geometry value = toGeometry(marshalConstant(node.getTerms().get(1)));

			builder.addCriterion(name, getOperator(functionName), value);

		} else if (FilterConstants.BOUNDING_BOX.equals(functionName)) {

			Object value = marshalConstant(node.getTerms().get(1));

			// The criterion depends on the property type. Envelope-typed properties get
			// BOUNDING_BOX with an envelope, Geometry-typed ones get INTERSECTS, and any other
			// type adds no criterion.
			if (Envelope.class.isAssignableFrom(type) || com.ixvirix.jts.Envelope.class.isAssignableFrom(type)) {

				Envelope envelope = null;
				if (value instanceof Geometry) {
					envelope = ((Geometry) value).getEnvelopeInternal();
				} else if (value instanceof Envelope) {
					envelope = (Envelope) value;
				}

				if (envelope == null) {
					throw new NullPointerException("Envelope was null");
				}

				builder.addCriterion(name, Operators.BOUNDING_BOX, envelope);

			} else if (Geometry.class.isAssignableFrom(type)) {

				Geometry g = toGeometry(marshalConstant(node.getTerms().get(1)));
				builder.addCriterion(name, Operators.INTERSECTS, g);

			}

		} else if (FilterConstants.PROPERTY_IS_EQUAL_TO.equals(functionName)) {

			String operator = Operators.EQUALS;

			Object value = marshalConstant(node.getTerms().get(1));
			// Equality with a null constant becomes an IS NULL test.
			if (value != null) {

				value = Coerce.toType(value, type);
				builder.addCriterion(name, operator, value);

			} else {
				builder.addCriterion(name, Operators.NULL);
			}

		} else {

			// The remaining comparisons go through getOperator; an unknown function name raises a
			// MarshalException.
			String operator = getOperator(functionName);
			if (operator == null) {
				throw new MarshalException("Unrecognized Operation " + functionName);
			}

			Object value = marshalConstant(node.getTerms().get(1));
			if (value != null) {

				value = Coerce.toType(value, type);
				builder.addCriterion(name, operator, value);

			} else {
				builder.addCriterion(name, Operators.NULL);
			}

		}

	}

	public void setSort(Sort sort) {
		// Fields the mapper cannot resolve are skipped, and a field is sorted ascending unless it
		// is marked reverse.
		for (SortField sf : sort.getFields()) {

			boolean reverse = sf.isReverse();
			QName field = sf.getField();
			String hbmName = pathMapper.getHibernateName(aliases, field);

			if (hbmName != null) {
				builder.addSort(hbmName, !reverse);
			}
		}
	}

	protected Geometry toGeometry(Object value) {
		Geometry result = null;
		// Returns null for values that are neither a Geometry nor an Envelope.
		if (value instanceof Geometry) {
			result = (Geometry) value;
		} else if (value instanceof Envelope) {
			Envelope env = (Envelope) value;
			result = new com.ixvirix.jts.Envelope(env);
		}

		return result;
	}

	protected void marshalJunction(final Expression node) {

		// An empty And/Or adds nothing and opens no scope.
		if (node.getTerms().isEmpty()) {
			return;
		}

		switch (node.getType()) {
			case And:
				builder.startConjunction();
				break;
			case Or:
				builder.startDisjunction();
				break;
			default:
				throw new MarshalException("Invalid Junction expression");
		}

		for (Expression term : node.getTerms()) {
			marshal(term);
		}

		// The scope is closed only after every term is marshalled, so nested terms land inside
		// this junction.
		builder.endJunction();
	}

	protected String getHibernateName(final Expression expr) {

		String result = null;

		PropertyName pName = getPropertyName(expr);
		List<QName> path = pName.getParsedPath();

		// Maps the parsed QName path to a Hibernate property name and may record join aliases in
		// the shared map.
		result = pathMapper.getHibernateName(aliases, path);

		return result;
	}

	protected Class<?> getHibernateType(final Expression expr) {

		Class<?> result = null;
		// Any failure is swallowed and leaves the type null.
		try {
			PropertyName pName = getPropertyName(expr);
			result = pathMapper.getHibernateType(pName.getParsedPath());
		} catch (Throwable t) {
			// no op...we may get here if a value is being compared against a constant. in
			// some instances this is not supported
		}

		return result;

	}

	protected PropertyName getPropertyName(final Expression expr) {

		// the terms of this node should contain a property name as the first value.

		// the first term is a value (type) container expression
		// the parsed property name is a constant in this container
		PropertyName result = (PropertyName) ((ConstantExpr) expr.getTerms().get(0).getTerms().get(0)).getValue();
		return result;
	}

	protected String getOperator(final QName functionName) {

		// Maps filter function names to builder operators, with both INTERSECT and INTERSECTS
		// becoming INTERSECTS; returns null for any name it does not recognise.
		if (FilterConstants.PROPERTY_IS_EQUAL_TO.equals(functionName)) {

			return Operators.EQUALS;

		}
		if (FilterConstants.PROPERTY_IS_GREATER_THAN.equals(functionName)) {

			return Operators.GREATER_THAN;

		}
		if (FilterConstants.PROPERTY_IS_GREATER_THAN_OR_EQUAL_TO.equals(functionName)) {

			return Operators.GREATER_THAN_OR_EQUALS;

		}
		if (FilterConstants.PROPERTY_IS_LESS_THAN.equals(functionName)) {

			return Operators.LESS_THAN;

		}
		if (FilterConstants.PROPERTY_IS_LESS_THAN_OR_EQUAL_TO.equals(functionName)) {

			return Operators.LESS_THAN_OR_EQUALS;

		}

		if (FilterConstants.PROPERTY_IS_BETWEEN.equals(functionName)) {
			return Operators.BETWEEN;
		}
		if (FilterConstants.PROPERTY_IS_LIKE.equals(functionName)) {

			return Operators.LIKE;

		}

		if (FilterConstants.PROPERTY_IS_NULL.equals(functionName)) {
			return Operators.NULL;
		}

		if (FilterConstants.INTERSECT.equals(functionName)) {
			return Operators.INTERSECTS;
		}
		if (FilterConstants.INTERSECTS.equals(functionName)) {
			return Operators.INTERSECTS;
		} else if (FilterConstants.DISJOINT.equals(functionName)) {
			return Operators.DISJOINT;
		} else if (FilterConstants.CONTAINS.equals(functionName)) {
			return Operators.CONTAINS;
		} else if (FilterConstants.OVERLAPS.equals(functionName)) {
			return Operators.OVERLAPS;
		} else if (FilterConstants.BOUNDING_BOX.equals(functionName)) {
			return Operators.BOUNDING_BOX;
		}

		if (ExprConstants.HQL_IN.equals(functionName)) {
			return Operators.IN;
		}

		return null;
	}
}
