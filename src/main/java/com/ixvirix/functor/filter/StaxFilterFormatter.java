/*
 * Writes a filter expression tree as an ogc:Filter element. format opens the Filter element and
 * passes the root to formatExpression, which writes one element per node and nests each node's
 * terms inside it. A function node's first term must wrap a PropertyName constant, and its later
 * terms must be constants. An equality on the feature-id or GML-object-id property is written back
 * as an id element, not as a comparison. Geometry and envelope operands go to the marshal context,
 * and other values become Literal text.
 */
package com.ixvirix.functor.filter;

import com.ixvirix.functor.Expression;
import com.ixvirix.functor.expr.ConstantExpr;
import com.ixvirix.functor.expr.FunctionExpr;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxFormatter;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Formats a filter expression as an OGC Filter, the inverse of
 * {@link StaxFilterParser}; geometries and envelopes are formatted by the
 * context (as GML).
 */
public class StaxFilterFormatter extends StaxFormatter {

	/**
	 * Namespace of the gml:id attribute written on a GmlObjectId element.
	 */
	private static final String GML = "http://www.opengis.net/gml";

	@Override
	public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
			XMLStreamException {
		writer.element(FilterConstants.FILTER);
		// The cast requires an Expression, which is the input type StaxFilterModule registers this
		// formatter for.
		formatExpression(ctx, (Expression) object, writer);
		return writer.end();
	}

	private void formatExpression(MarshalContext ctx, Expression expression, ExtendedXMLStreamWriter writer)
			throws XMLStreamException {
		// Non-function nodes become an element named after their type's enum name, with every term
		// formatted recursively inside it before the element is closed.
		if (expression.getType() != Expression.Type.Function) {
			element(writer, expression.getType().name());
			for (Expression term : expression.getTerms()) {
				formatExpression(ctx, term, writer);
			}
			writer.end();
			return;
		}
		QName function = ((FunctionExpr) expression).getFunctionName();
		List<Expression> terms = expression.getTerms();
		// The first term is the property node built by FilterExpressionBuilder.propertyNode, and
		// its own first term must be a ConstantExpr holding a PropertyName; any other shape fails
		// with a ClassCastException.
		PropertyName property = (PropertyName) value(terms.get(0).getTerms().get(0));
		QName id = property.getParsedPath().get(0);
		// This is the form the parser gives a FeatureId or GmlObjectId, so it is turned back into
		// that element, named by the id QName's local part, with the id value as an attribute.
		if (FilterConstants.PROPERTY_IS_EQUAL_TO.equals(function)
				&& (FilterConstants.FEATURE_ID.equals(id) || FilterConstants.GML_OBJECT_ID.equals(id))) {
			element(writer, id.getLocalPart());
			if (FilterConstants.FEATURE_ID.equals(id)) {
				writer.attribute("fid", value(terms.get(1)));
			} else {
				writer.attribute("gml", GML, "id", value(terms.get(1)));
			}
			writer.end();
			return;
		}
		element(writer, function.getLocalPart());
		// These are the wild card, single character and escape that the parser's toPattern
		// produces, so a Like literal can be written unchanged.
		if (FilterConstants.PROPERTY_IS_LIKE.equals(function)) {
			writer.attribute("wildCard", "*");
			writer.attribute("singleChar", "_");
			writer.attribute("escapeChar", "\\");
		}
		formatPropertyName(property, writer);
		// Terms after index 0 are the operands; for Between, term 1 is wrapped in LowerBoundary
		// and every later term in UpperBoundary.
		for (int i = 1; i < terms.size(); i++) {
			Object value = value(terms.get(i));
			if (FilterConstants.PROPERTY_IS_BETWEEN.equals(function)) {
				element(writer, i == 1 ? "LowerBoundary" : "UpperBoundary");
			}
			// Geometries and envelopes are marshalled through the context, which reaches the GML
			// formatter that GMLStaxModule registers.
			if (value instanceof Geometry || value instanceof Envelope) {
				ctx.marshal(value, writer);
			} else {
				element(writer, "Literal").text(Coerce.toString(value));
				writer.end();
			}
			if (FilterConstants.PROPERTY_IS_BETWEEN.equals(function)) {
				writer.end();
			}
		}
		writer.end();
	}

	/**
	 * Writes the path with the prefixes of its steps, and declares them.
	 */
	private void formatPropertyName(PropertyName property, ExtendedXMLStreamWriter writer) throws XMLStreamException {
		element(writer, "PropertyName");
		Set<String> prefixes = new HashSet<String>();
		StringBuilder path = new StringBuilder();
		for (QName step : property.getParsedPath()) {
			String prefix = step.getPrefix();
			// The set ensures that each prefix is declared only once on this PropertyName element,
			// even when several steps share it.
			if (!prefix.isEmpty() && prefixes.add(prefix)) {
				writer.writeNamespace(prefix, step.getNamespaceURI());
			}
			// Steps are joined with "/"; a step without a prefix is appended through
			// QName.toString, which gives "{uri}local" when it has a namespace. For example, steps
			// app:road and name give "app:road/name".
			path.append(path.length() == 0 ? "" : "/").append(prefix.isEmpty() ? step : prefix + ":" + step.getLocalPart());
		}
		writer.text(path);
		writer.end();
	}

	private static Object value(Expression constant) {
		return ((ConstantExpr) constant).getValue();
	}

	private static ExtendedXMLStreamWriter element(ExtendedXMLStreamWriter writer, String localPart)
			throws XMLStreamException {
		// Every filter element is written in FilterConstants.NAMESPACE with
		// FilterConstants.PREFIX.
		return writer.element(new QName(FilterConstants.NAMESPACE, localPart, FilterConstants.PREFIX));
	}

}
