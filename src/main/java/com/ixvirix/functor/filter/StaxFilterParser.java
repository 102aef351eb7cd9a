/*
 * Reads an ogc:Filter element from a StAX reader into an expression tree. parse gathers the
 * Filter's child operators through parseChildren, and parseOperator dispatches on each child's
 * name to a logical node, an id equality or parseFunction. parseFunction collects PropertyName
 * nodes, literal text and GML geometries as the terms of a FunctionExpr. Each loop keeps reading
 * while the reader's depth stays at or above the depth where it started, and nested calls consume
 * their own elements. Like literals are rewritten into a fixed pattern syntax by toPattern.
 */
package com.ixvirix.functor.filter;

import com.ixvirix.functor.Expression;
import com.ixvirix.functor.expr.AndExpr;
import com.ixvirix.functor.expr.ConstantExpr;
import com.ixvirix.functor.expr.FunctionExpr;
import com.ixvirix.functor.expr.NotExpr;
import com.ixvirix.functor.expr.OrExpr;
import com.ixvirix.geo.gml.GMLStaxParser;
import com.ixvirix.util.stax.ExtendedXMLStreamReader;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Parses an OGC Filter (1.0 or 1.1) into a filter expression: a comparison or
 * spatial operator becomes a function of a {@link FilterConstants#PROPERTY_NAME}
 * node and its literals, a FeatureId or GmlObjectId an equality on the
 * {@link FilterConstants#FEATURE_ID} or {@link FilterConstants#GML_OBJECT_ID}
 * property. An empty Filter gives {@code null}, several ids an Or.
 */
public class StaxFilterParser extends StaxParser {

	/**
	 * Operators matched by full QName and kept under the same name; PropertyIsNotEqualTo is absent
	 * because it is handled as a Not around an equality.
	 */
	private static final List<QName> OPERATORS = Arrays.asList(FilterConstants.PROPERTY_IS_EQUAL_TO,
			FilterConstants.PROPERTY_IS_LESS_THAN, FilterConstants.PROPERTY_IS_LESS_THAN_OR_EQUAL_TO,
			FilterConstants.PROPERTY_IS_GREATER_THAN, FilterConstants.PROPERTY_IS_GREATER_THAN_OR_EQUAL_TO,
			FilterConstants.PROPERTY_IS_LIKE, FilterConstants.PROPERTY_IS_BETWEEN, FilterConstants.PROPERTY_IS_NULL,
			FilterConstants.BOUNDING_BOX, FilterConstants.INTERSECTS, FilterConstants.INTERSECT,
			FilterConstants.DISJOINT, FilterConstants.OVERLAPS, FilterConstants.CONTAINS);

	/**
	 * One GML parser instance is reused for every geometry operand.
	 */
	private GMLStaxParser gmlParser = new GMLStaxParser();

	@Override
	public Object parse(MarshalContext ctx, ExtendedXMLStreamReader in, Object out) throws MarshalException,
			XMLStreamException {
		List<Expression> terms = parseChildren(ctx, in);
		if (terms.isEmpty()) {
			return null;
		}
		// Several top-level children, such as a list of FeatureId elements, are combined into an
		// Or; a single child is returned as it is.
		return terms.size() == 1 ? terms.get(0) : new OrExpr(terms.toArray(new Expression[0]));
	}

	private List<Expression> parseChildren(MarshalContext ctx, ExtendedXMLStreamReader in) throws XMLStreamException {
		List<Expression> result = new ArrayList<Expression>();
		// The starting depth bounds the loop: it runs while the reader stays at or below this
		// element, so the loop covers the element's content.
		int depth = in.getDepth();
		in.next();
		while (depth <= in.getDepth() && in.hasNext()) {
			if (in.isStartElement()) {
				// parseOperator is entered on the child's start tag and reads that child's content
				// itself.
				result.add(parseOperator(ctx, in));
			}
			in.next();
		}
		return result;
	}

	private Expression parseOperator(MarshalContext ctx, ExtendedXMLStreamReader in) throws XMLStreamException {
		String name = in.getLocalName();
		if (name.equals("And")) {
			return new AndExpr(parseChildren(ctx, in));
		} else if (name.equals("Or")) {
			return new OrExpr(parseChildren(ctx, in).toArray(new Expression[0]));
		} else if (name.equals("Not")) {
			// Only the first child is used; a Not with no children fails in get(0) with an
			// IndexOutOfBoundsException.
			return new NotExpr(parseChildren(ctx, in).get(0));
		} else if (name.equals("FeatureId")) {
			// The id is taken from the attribute, fid for FeatureId and id for GmlObjectId, and
			// the element's content is not used for it.
			return parseId(in, FilterConstants.FEATURE_ID, in.getAttributeValue("fid"));
		} else if (name.equals("GmlObjectId")) {
			return parseId(in, FilterConstants.GML_OBJECT_ID, in.getAttributeValue("id"));
		} else if (name.equals("PropertyIsNotEqualTo")) {
			return new NotExpr(parseFunction(ctx, in, FilterConstants.PROPERTY_IS_EQUAL_TO));
		} else if (OPERATORS.contains(in.getName())) {
			return parseFunction(ctx, in, new QName(FilterConstants.NAMESPACE, name, FilterConstants.PREFIX));
		}
		throw new MarshalException("Unsupported filter element " + in.getName());
	}

	private Expression parseId(ExtendedXMLStreamReader in, QName property, String id) throws XMLStreamException {
		// The element's text is read and discarded.
		StaxUtils.getText(in);
		return new FunctionExpr(FilterConstants.PROPERTY_IS_EQUAL_TO, FilterExpressionBuilder
				.propertyNode(new PropertyName(property)), new ConstantExpr(id));
	}

	/**
	 * Reads the property name and the literals, bounds or geometry of an
	 * operator.
	 */
	private Expression parseFunction(MarshalContext ctx, ExtendedXMLStreamReader in, QName function)
			throws XMLStreamException {
		String wildCard = in.getAttributeValue("wildCard");
		String singleChar = in.getAttributeValue("singleChar");
		String escapeChar = in.getAttributeValue("escapeChar");
		// The attribute named escape is used when escapeChar is absent.
		escapeChar = escapeChar == null ? in.getAttributeValue("escape") : escapeChar;
		List<Expression> terms = new ArrayList<Expression>();
		int depth = in.getDepth();
		in.next();
		while (depth <= in.getDepth() && in.hasNext()) {
			// PropertyName is matched by local name in any namespace, and its path is resolved
			// against the reader's namespace context at this point so that its prefixes are bound.
			if (in.isStartElement() && in.getLocalName().equals("PropertyName")) {
				String path = StaxUtils.getText(in);
				terms.add(FilterExpressionBuilder.propertyNode(new PropertyName(path, in.getNamespaceContext())));
			} else if (in.isStartElement() && FilterConstants.NAMESPACE.equals(in.getNamespaceURI())) {
				// Inside the filter namespace, only Literal, LowerBoundary and UpperBoundary are
				// accepted, and each one's text becomes a string constant.
				if (!in.getLocalName().matches("Literal|LowerBoundary|UpperBoundary")) {
					throw new MarshalException("Unsupported filter element " + in.getName());
				}
				String text = StaxUtils.getText(in);
				if (FilterConstants.PROPERTY_IS_LIKE.equals(function)) {
					text = toPattern(text, wildCard, singleChar, escapeChar);
				}
				terms.add(new ConstantExpr(text));
			} else if (in.isStartElement()) {
				terms.add(new ConstantExpr(gmlParser.parse(ctx, in, null)));
			}
			in.next();
		}
		// Terms follow document order, so the property node is first only when PropertyName comes
		// first in the element.
		return new FunctionExpr(function, terms);
	}

	/**
	 * @return the pattern with {@code *} for the wild card, {@code _} for the
	 *         single character, and a backslash before each plain {@code *},
	 *         {@code _}, {@code %} or backslash
	 */
	private static String toPattern(String text, String wildCard, String singleChar, String escapeChar) {
		// For example, with wildCard "%", singleChar "#" and escapeChar "!", the text "a%b#!%_"
		// becomes "a*b_\%\_".
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			String c = text.substring(i, i + 1);
			// An escape character in the last position has no following character, so it goes to
			// the else branch and is kept as itself.
			if (c.equals(escapeChar) && i + 1 < text.length()) {
				// The pre-increment consumes the escaped character, so it is never read as a wild
				// card or single character.
				result.append(text.substring(++i, i + 1).replaceAll("[*_%\\\\]", "\\\\$0"));
			} else {
				// A null wildCard or singleChar never equals c, so without those attributes no
				// substitution happens and special characters are only escaped.
				result.append(c.equals(wildCard) ? "*" : c.equals(singleChar) ? "_" : c.replaceAll("[*_%\\\\]", "\\\\$0"));
			}
		}
		return result.toString();
	}

}
