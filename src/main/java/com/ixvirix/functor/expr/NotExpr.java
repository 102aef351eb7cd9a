/*
 * Negates its only term, read as a boolean with false as fallback, so a term not read as true
 * makes the Not true.
 */
package com.ixvirix.functor.expr;

import com.ixvirix.functor.Expression;
import com.ixvirix.functor.FunctorContext;
import com.ixvirix.util.Coerce;

public class NotExpr extends Expression {

	public NotExpr(Expression term) {
		super(term);
	}

	@Override
	public Type getType() {
		return Type.Not;
	}

	@Override
	public Object evaluate(FunctorContext context) {
		return !Coerce.toBoolean(getTerms().get(0).evaluate(context), false);
	}

}
