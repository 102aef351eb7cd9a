/*
 * Evaluates a conjunction, testing the terms in order and stopping at the first that is not read
 * as true.
 */
package com.ixvirix.functor.expr;

import com.ixvirix.functor.Expression;
import com.ixvirix.functor.FunctorContext;
import com.ixvirix.util.Coerce;

import java.util.List;

/**
 * True when every term is; an empty And is true.
 */
public class AndExpr extends Expression {

	public AndExpr(Expression... terms) {
		super(terms);
	}

	public AndExpr(List<Expression> terms) {
		super(terms);
	}

	@Override
	public Type getType() {
		return Type.And;
	}

	@Override
	public Object evaluate(FunctorContext context) {
		for (Expression term : getTerms()) {
			// False is the fallback of the conversion, so a term not read as true ends the loop
			// before later terms run.
			if (!Coerce.toBoolean(term.evaluate(context), false)) {
				return false;
			}
		}
		return true;
	}

}
