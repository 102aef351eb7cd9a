package com.ixvirix.functor;

import com.ixvirix.functor.expr.AndExpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A node of a filter or function tree. Nodes are immutable once built.
 */
public abstract class Expression {

	public enum Type {
		Constant, Function, And, Or, Not
	}

	private List<Expression> terms;

	protected Expression(Expression... terms) {
		this(Arrays.asList(terms));
	}

	protected Expression(List<Expression> terms) {
		// Copied before wrapping, so later changes to the caller's list or array never reach the
		// node.
		this.terms = Collections.unmodifiableList(new ArrayList<Expression>(terms));
	}

	public abstract Type getType();

	public List<Expression> getTerms() {
		return terms;
	}

	/**
	 * @return the named property of the node ({@code functionName},
	 *         {@code constantValue}), {@code null} when it has none
	 */
	public Object getProperty(String name) {
		return null;
	}

	/**
	 * @return a new And of this expression and the other one
	 */
	public Expression conjunction(Expression other) {
		List<Expression> result = new ArrayList<Expression>();
		// An And's own terms are reused rather than nested, so a.conjunction(b).conjunction(c)
		// gives one And of three terms.
		if (getType() == Type.And) {
			result.addAll(terms);
		} else {
			result.add(this);
		}
		result.add(other);
		return new AndExpr(result);
	}

	public abstract Object evaluate(FunctorContext context);

}
