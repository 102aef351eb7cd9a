/*
 * Translates filter expression trees into Lucene queries by registering one finder per expression
 * kind, each bound to a marshaller. Logical And, Or and Not nodes become BooleanQuery objects
 * whose clauses come from marshalling each child back through the MarshalContext, so the tree is
 * walked recursively. Comparison marshallers resolve the property to an index field and Type
 * through the TypeSystem, then share termQuery and rangeQuery, which encode literals with
 * TypeUtils.format. Spatial marshallers turn a geometry or envelope argument into range clauses
 * over the four minx, maxx, miny and maxy fields.
 */
package com.ixvirix.cx.hbm.search.lucene;

import com.ixvirix.cx.hbm.search.lucene.TypeSystem.Type;
import com.ixvirix.functor.Expression;
import com.ixvirix.functor.expr.AndExpr;
import com.ixvirix.functor.expr.ConstantExpr;
import com.ixvirix.functor.expr.FunctionExpr;
import com.ixvirix.functor.expr.NotExpr;
import com.ixvirix.functor.expr.OrExpr;
import com.ixvirix.functor.filter.FilterConstants;
import com.ixvirix.functor.filter.PropertyName;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.StringUtils;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.DefaultFinder;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.util.CompositeModule;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreRangeQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class QueryFilterModule extends CompositeModule {
	
	@Override
	public void configure(Configuration cfg) {
		// Superclass configuration runs before the finders are added; And, Or and Not are matched
		// by input class, the comparison and spatial finders by function name.
		super.configure(cfg);
		// logical
		addFinder(new ExpressionFinder(new LogicalExprMarshaller()).inputType(AndExpr.class, OrExpr.class, NotExpr.class));
		// comparison
		addFinder(new ExpressionFinder(new EqualsMarshaller()).function(FilterConstants.PROPERTY_IS_EQUAL_TO));
		addFinder(new ExpressionFinder(new LikeMarshaller()).function(FilterConstants.PROPERTY_IS_LIKE));
		addFinder(new ExpressionFinder(new GreaterMarshaller()).function(FilterConstants.PROPERTY_IS_GREATER_THAN));
		addFinder(new ExpressionFinder(new LessMarshaller()).function(FilterConstants.PROPERTY_IS_LESS_THAN));
		addFinder(new ExpressionFinder(new BetweenMarshaller()).function(FilterConstants.PROPERTY_IS_BETWEEN));
		// spatial
		addFinder(new ExpressionFinder(new BBOXMarshaller()).function(FilterConstants.BOUNDING_BOX));
		// Both intersect function names map to the same marshaller.
		addFinder(new ExpressionFinder(new IntersectMarshaller()).function(FilterConstants.INTERSECT, FilterConstants.INTERSECTS));
	}

	/**
	 * logical expressions are mapped to boolean queries
	 */
	static class LogicalExprMarshaller implements Marshaller {

		/**
		 * Each child is marshalled through the context, so nested logic recurses into whichever
		 * finder matches that term; every child must yield a Query or the cast fails.
		 */
		public Object marshal(MarshalContext context, Object obj, Object out) {
			BooleanQuery result = new BooleanQuery();
			Expression expr = (Expression) obj;
			// SHOULD stays as the occurrence for any expression type not tested below.
			BooleanClause.Occur occur = BooleanClause.Occur.SHOULD;
			if (expr instanceof OrExpr) {
				occur = BooleanClause.Occur.SHOULD;
			} else if (expr instanceof AndExpr) {
				occur = BooleanClause.Occur.MUST;
			} else if (expr instanceof NotExpr) {
				occur = BooleanClause.Occur.MUST_NOT;
				// a boolean query with only prohibited clauses matches nothing
				result.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
			}
			List<?> terms = expr.getTerms();
			// With no terms a single match-all clause is added: an empty And or Or matches every
			// document, while an empty Not adds it as MUST_NOT beside the MUST match-all and so
			// matches nothing.
			if (terms.isEmpty()) {
				result.add(new MatchAllDocsQuery(), occur);
			}
			for (Object term : terms) {
				Query q = (Query)context.marshal((Expression) term);
				result.add(q, occur);
			}
			return result;
		}
	}

	/**
	 * Equality filter marshaller
	 */
	static class EqualsMarshaller extends ExpressionMarshaller {

		@Override
		public Object marshal(MarshalContext context, Object object, Object output) throws MarshalException {
			// The property is resolved to its index field and Type, and termQuery encodes the
			// literal for that type.
			TypeSystem types = getTypeSystem(context);
			FunctionExpr expr = (FunctionExpr)object;
			PropertyName propertyName = getPropertyName(expr);
			String literal = getLiteral(expr);
			String fieldName = types.getField(propertyName);
			Type type = types.getType(propertyName);
			Query query = termQuery(fieldName, literal, type);
			return query;
		}
	}

	/**
	 * Greater than filter marshaller
	 */
	static class GreaterMarshaller extends ExpressionMarshaller {

		@Override
		public Object marshal(MarshalContext context, Object object, Object output) throws MarshalException {
			TypeSystem types = getTypeSystem(context);
			FunctionExpr expr = (FunctionExpr)object;
			PropertyName propertyName = getPropertyName(expr);
			String literal = getLiteral(expr);
			String fieldName = types.getField(propertyName);
			Type type = types.getType(propertyName);
			// Only the lower bound is set; a one-sided range is exclusive, so greater than 5 does
			// not match 5.
			Query query = rangeQuery(fieldName, literal, null, type);
			return query;
		}
	}

	/**
	 * Less than filter marshaller
	 */
	static class LessMarshaller extends ExpressionMarshaller {

		@Override
		public Object marshal(MarshalContext context, Object object, Object output) throws MarshalException {
			TypeSystem types = getTypeSystem(context);
			FunctionExpr expr = (FunctionExpr)object;
			PropertyName propertyName = getPropertyName(expr);
			String literal = getLiteral(expr);
			String fieldName = types.getField(propertyName);
			Type type = types.getType(propertyName);
			// Only the upper bound is set, so less than 5 excludes 5 itself.
			Query query = rangeQuery(fieldName, null, literal, type);
			return query;
		}
	}

	/**
	 * Between filter marshaller
	 */
	static class BetweenMarshaller extends ExpressionMarshaller {

		@Override
		public Object marshal(MarshalContext context, Object object, Object output) throws MarshalException {
			TypeSystem types = getTypeSystem(context);
			FunctionExpr expr = (FunctionExpr)object;
			PropertyName propertyName = getPropertyName(expr);
			// The lower bound is taken from the term at index 1 and the upper from index 2; with
			// both present the range is inclusive, so between 1 and 5 matches 1 and 5.
			String lower = getLiteralAtIndex(expr, 1);
			String upper = getLiteralAtIndex(expr, 2);
			String fieldName = types.getField(propertyName);
			Type type = types.getType(propertyName);
			Query query = rangeQuery(fieldName, lower, upper, type);
			return query;
		}
	}

	/**
	 * Convenience method to create a finder for a marshaller
	 */
	protected DefaultFinder addMarshaller(Marshaller marshaller) {
		DefaultFinder finder = new DefaultFinder().inputType(Expression.class);
		finder.marshaller(marshaller);
		return finder;
	}

	/**
	 * Convenience method to create a finder for a marshaller class
	 */
	protected ExpressionFinder addMarshaller(Class<? extends Marshaller> marshallerClass) {
		ExpressionFinder finder = new ExpressionFinder(marshallerClass);
		return finder;
	}

	/**
	 * Create a query based on a term
	 */
	protected static Query termQuery(String fieldName, String literal, Type type) {
		Query result = null;
		// Every type except Text gets an exact TermQuery on the formatted value; Text falls to the
		// default branch.
		switch (type) {
			// primitive types
			case Bool : // boolean
			case Date : // date
			case Double : // floating point
			case Float : // floating point
			case Int : // integer
			case Short : // limited integer
			case Uint : // unsigned integer
			case Ushort : // unsigned limited integer
			case String : // string
				// The literal is encoded with the same TypeUtils format used when indexing, for
				// example the Double string form, so an exact term can match.
				String text = TypeUtils.format(type, literal);
				result = new TermQuery(new Term(fieldName, text));
				break;
			// free form text search
			default :
				String[] fields = new String[] { fieldName };
				try {
					MultiFieldQueryParser parser = new MultiFieldQueryParser(fields, new StandardAnalyzer());
					parser.setDefaultOperator(QueryParser.AND_OPERATOR);
					// Escaping turns query-syntax characters in the literal into plain text, and
					// the AND operator requires every analyzed token, so "red car" needs both red
					// and car in the field.
					result = parser.parse(QueryParser.escape(literal));
				} catch (ParseException e) {
					// A parse failure is rethrown as MarshalException, the only exception marshal
					// callers see.
					throw new MarshalException("Error building query", e);
				}
				break;
		}
		return result;
	}

	/**
	 * Create a range query for a field with a given type
	 */
	protected static Query rangeQuery(String fieldName, String lower, String upper, Type type) {
		ConstantScoreRangeQuery query = null;
		// For Bool no range is built and null is returned.
		switch (type) {
			// primitive types
			case Bool : // boolean
				break;
			case Date : // date
			case Double : // floating point
			case Float : // floating point
			case Int : // integer
			case Short : // limited integer
			case Uint : // unsigned integer
			case Ushort : // unsigned limited integer
			case String : // string
			case Text :
				String l = null;
				// A null or empty bound stays null, which leaves that side of the range open.
				if (StringUtils.isNotEmpty(lower)) {
					l = TypeUtils.format(type, lower);
				}
				String u = null;
				if (StringUtils.isNotEmpty(upper)) {
					u = TypeUtils.format(type, upper);
				}
				// Both ends are inclusive only when both bounds exist: between 1 and 5 includes 1
				// and 5, while greater than 5 has u null, so li and ui are false and 5 is
				// excluded.
				boolean ui = u != null && l != null;
				boolean li = ui;
				query = new ConstantScoreRangeQuery(fieldName, l, u, li, ui);
				break;
		}
		return query;
	}

	/**
	 * Like filters made into a wildcard query
	 */
	static class LikeMarshaller extends ExpressionMarshaller {

		@Override
		public Object marshal(MarshalContext context, Object object, Object output) throws MarshalException {
			TypeSystem types = getTypeSystem(context);
			FunctionExpr expr = (FunctionExpr) object;
			PropertyName propertyName = getPropertyName(expr);
			// a wildcard term has no escape character: backslashes are dropped
			String literal = getLiteral(expr).replaceAll("\\\\(.)", "$1");
			// The property Type is not consulted here, so the pattern is compared with indexed
			// terms without TypeUtils formatting.
			String fieldName = types.getField(propertyName);
			return new WildcardQuery(new Term(fieldName, literal));
		}
	}

	/**
	 * BBOX filters made into range filters
	 */
	static class BBOXMarshaller extends SpatialMarshaller {

		@Override
		public Object marshal(MarshalContext context, Object object, Object output) throws MarshalException {
			Envelope bbox = getEnvelope(object);
			if (bbox != null) {
				// The epsilon widens the box on every side; because one-sided ranges are
				// exclusive, this lets an envelope that just touches an edge match, for example
				// stored minx 10 against box maxX 10 is tested against 10.00001.
				double epsilon = 0.00001;
				String minX = Coerce.toString(bbox.getMinX() - epsilon);
				String minY = Coerce.toString(bbox.getMinY() - epsilon);
				String maxX = Coerce.toString(bbox.getMaxX() + epsilon);
				String maxY = Coerce.toString(bbox.getMaxY() + epsilon);
				// envelopes that are not entirely outside the box
				BooleanQuery query = new BooleanQuery();
				// These unprefixed names are the ones SpatialBridge writes when no namespace
				// parameter is set.
				query.add(rangeQuery("minx", null, maxX, Type.Double), BooleanClause.Occur.MUST);
				query.add(rangeQuery("maxx", minX, null, Type.Double), BooleanClause.Occur.MUST);
				query.add(rangeQuery("miny", null, maxY, Type.Double), BooleanClause.Occur.MUST);
				query.add(rangeQuery("maxy", minY, null, Type.Double), BooleanClause.Occur.MUST);
				return query;
			}
			return null;
		}
	}

	/**
	 * Intersects filters made into range filters
	 */
	static class IntersectMarshaller extends SpatialMarshaller {

		@Override
		public Object marshal(MarshalContext context, Object object, Object output) throws MarshalException {
			Envelope bbox = getEnvelope(object);
			if (bbox != null) {
				double epsilon = 0.00001;
				String minX = Coerce.toString(bbox.getMinX() - epsilon);
				String minY = Coerce.toString(bbox.getMinY() - epsilon);
				String maxX = Coerce.toString(bbox.getMaxX() + epsilon);
				String maxY = Coerce.toString(bbox.getMaxY() + epsilon);
				// minx< query.maxx and miny< query.maxy and maxx> query.minx and maxy> query.miny
				BooleanQuery query = new BooleanQuery();
				// These are the same four clauses as the bounding box filter in a different order,
				// so both filters select the same documents.
				query.add(rangeQuery("minx", null, maxX, Type.Double), BooleanClause.Occur.MUST);
				query.add(rangeQuery("miny", null, maxY, Type.Double), BooleanClause.Occur.MUST);
				query.add(rangeQuery("maxx", minX, null, Type.Double), BooleanClause.Occur.MUST);
				query.add(rangeQuery("maxy", minY, null, Type.Double), BooleanClause.Occur.MUST);
				return query;
			}
			return null;
		}
	}

	/**
	 * Disjoint filters made into range filters
	 */
	static class DisjointMarshaller extends SpatialMarshaller {

		@Override
		public Object marshal(MarshalContext context, Object object, Object output) throws MarshalException {
			Envelope bbox = getEnvelope(object);
			if (bbox != null) {
				double epsilon = 0.00001;
				String minX = Coerce.toString(bbox.getMinX() - epsilon);
				String minY = Coerce.toString(bbox.getMinY() - epsilon);
				String maxX = Coerce.toString(bbox.getMaxX() + epsilon);
				String maxY = Coerce.toString(bbox.getMaxY() + epsilon);
				// minx> query.maxx or maxx< query.minx or miny> query.maxy or maxy< query.miny
				BooleanQuery query = new BooleanQuery();
				// SHOULD clauses match when any one separation holds; with the widened bounds a
				// document must lie beyond a box edge by more than epsilon.
				query.add(rangeQuery("minx", maxX, null, Type.Double), BooleanClause.Occur.SHOULD);
				query.add(rangeQuery("maxx", null, minX, Type.Double), BooleanClause.Occur.SHOULD);
				query.add(rangeQuery("miny", maxY, null, Type.Double), BooleanClause.Occur.SHOULD);
				query.add(rangeQuery("maxy", null, minY, Type.Double), BooleanClause.Occur.SHOULD);
				return query;
			}
			return null;
		}
	}

	/**
	 * Abstract base class for spatial marshallers
	 */
	static abstract class SpatialMarshaller extends ExpressionMarshaller {

		/**
		 * Extract the envelope from the second argument
		 */
		public Envelope getEnvelope(Object object) {
			Envelope bbox = null;
			FunctionExpr expr = (FunctionExpr)object;
			// The geometry argument is the term at index 1 and is cast to ConstantExpr, so another
			// expression kind there throws ClassCastException; a value that is neither Geometry
			// nor Envelope leaves bbox null, and the marshallers then return null.
			ConstantExpr cexpr = (ConstantExpr)expr.getTerms().get(1);
			if (cexpr != null) {
				Object arg = cexpr.getValue();
				if (arg != null) {
					if (arg instanceof Geometry) {
						bbox = ((Geometry) arg).getEnvelopeInternal();
					} else if (arg instanceof Envelope) {
						bbox = (Envelope) arg;
					}
				}
			}
			return bbox;
		}
	}
}
