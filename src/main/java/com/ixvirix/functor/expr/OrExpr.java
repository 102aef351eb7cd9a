/*
 * Evaluates a disjunction, stopping at the first term read as true.
 */
package com.ixvirix.functor.expr;

import com.ixvirix.functor.Expression;
import com.ixvirix.functor.FunctorContext;
import com.ixvirix.util.Coerce;

/**
 * True when any term is; an empty Or is true.
 */
public class OrExpr extends Expression {

	public OrExpr(Expression... terms) {
		super(terms);
	}

	@Override
	public Type getType() {
		return Type.Or;
	}

	@Override
	public Object evaluate(FunctorContext context) {
		for (Expression term : getTerms()) {
			if (Coerce.toBoolean(term.evaluate(context), false)) {
				return true;
			}
		}
		// Reached only when no term was true: zero terms give true, while two false terms, for
		// example, give false.
		return getTerms().isEmpty();
	}

}
