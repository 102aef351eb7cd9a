/*
 * A leaf node with no terms that evaluates to its fixed value whatever the context.
 */
package com.ixvirix.functor.expr;

import com.ixvirix.functor.Expression;
import com.ixvirix.functor.FunctorContext;

public class ConstantExpr extends Expression {

	private Object value;

	public ConstantExpr(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public Type getType() {
		return Type.Constant;
	}

	@Override
	public Object getProperty(String name) {
		// Answers only the name constantValue; any other name gives null, as in Expression.
		return "constantValue".equals(name) ? value : null;
	}

	@Override
	public Object evaluate(FunctorContext context) {
		return value;
	}

}
