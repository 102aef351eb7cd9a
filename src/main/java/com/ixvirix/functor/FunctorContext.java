package com.ixvirix.functor;

import com.ixvirix.functor.expr.ExprFunctionResolver;

/**
 * The functions and the object an expression is evaluated against.
 */
public class FunctorContext {

	/**
	 * Each context starts with no functions bound; they must be bound before evaluating.
	 */
	private ExprFunctionResolver functionResolver = new ExprFunctionResolver();
	/**
	 * Starts null, so a property path then reads as null.
	 */
	private Object contextObject;

	public ExprFunctionResolver getFunctionResolver() {
		return functionResolver;
	}

	public Object getContextObject() {
		return contextObject;
	}

	public void setContextObject(Object contextObject) {
		this.contextObject = contextObject;
	}

}
