/*
 * Evaluates a named call: the function is looked up in the context's resolver when evaluated, each
 * term is evaluated in order, and the values are passed as its arguments.
 */
package com.ixvirix.functor.expr;

import com.ixvirix.functor.Expression;
import com.ixvirix.functor.Functor;
import com.ixvirix.functor.FunctorContext;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A call of the function bound to a name, with the values of its terms.
 */
public class FunctionExpr extends Expression {

	private QName functionName;

	public FunctionExpr(QName functionName, Expression... terms) {
		super(terms);
		this.functionName = functionName;
	}

	public FunctionExpr(QName functionName, List<Expression> terms) {
		super(terms);
		this.functionName = functionName;
	}

	public QName getFunctionName() {
		return functionName;
	}

	@Override
	public Type getType() {
		return Type.Function;
	}

	@Override
	public Object getProperty(String name) {
		return "functionName".equals(name) ? functionName : null;
	}

	@Override
	public Object evaluate(FunctorContext context) {
		// Resolved on every evaluation, so rebinding the name in the context changes the call
		// without rebuilding the tree.
		Functor function = context.getFunctionResolver().resolve(functionName);
		if (function == null) {
			// An unbound name aborts the whole evaluation instead of yielding null.
			throw new UnsupportedOperationException("No function bound to " + functionName);
		}
		List<Expression> terms = getTerms();
		Object[] args = new Object[terms.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = terms.get(i).evaluate(context);
		}
		return function.evaluate(context, args);
	}

}
