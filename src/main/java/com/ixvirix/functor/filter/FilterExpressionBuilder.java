package com.ixvirix.functor.filter;

import com.ixvirix.functor.Expression;
import com.ixvirix.functor.expr.AndExpr;
import com.ixvirix.functor.expr.ConstantExpr;
import com.ixvirix.functor.expr.FunctionExpr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * Builds a filter of comparisons on properties, joined by And. Each comparison
 * is a function of a {@link FilterConstants#PROPERTY_NAME} node and the
 * literal (for Between, the lower and upper bounds).
 */
public class FilterExpressionBuilder {

	/**
	 * Comparisons in the order added; they become the And's terms in that order.
	 */
	private List<Expression> nodes = new ArrayList<Expression>();

	public void addPropertyEqualsNode(QName property, Object value) {
		// The name is a single step, taken as is, without path parsing.
		nodes.add(new FunctionExpr(FilterConstants.PROPERTY_IS_EQUAL_TO, propertyNode(new PropertyName(property)),
				new ConstantExpr(value)));
	}

	/**
	 * @param value
	 *            the literal; for Between an {@code Object[]} of the bounds, for
	 *            IsNull ignored
	 */
	public void function(QName functionName, String propertyPath, NamespaceContext namespaces, Object value) {
		List<Expression> terms = new ArrayList<Expression>();
		terms.add(propertyNode(new PropertyName(propertyPath, namespaces)));
		if (FilterConstants.PROPERTY_IS_BETWEEN.equals(functionName)) {
			// value must be an Object[] of at least two bounds, lower first; further entries are
			// ignored.
			Object[] bounds = (Object[]) value;
			terms.add(new ConstantExpr(bounds[0]));
			terms.add(new ConstantExpr(bounds[1]));
		} else if (!FilterConstants.PROPERTY_IS_NULL.equals(functionName)) {
			terms.add(new ConstantExpr(value));
		}
		nodes.add(new FunctionExpr(functionName, terms));
	}

	/**
	 * @return {@code null} when empty, the node when there is one, otherwise
	 *         an And of all nodes
	 */
	public Expression getExpression() {
		if (nodes.isEmpty()) {
			return null;
		}
		// One node is returned unwrapped, so the result is an And only for two or more
		// comparisons.
		return nodes.size() == 1 ? nodes.get(0) : new AndExpr(nodes);
	}

	public static Expression propertyNode(PropertyName name) {
		return new FunctionExpr(FilterConstants.PROPERTY_NAME, new ConstantExpr(name));
	}

}
