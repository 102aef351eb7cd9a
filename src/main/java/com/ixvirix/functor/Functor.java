package com.ixvirix.functor;

/**
 * A function bound by name in a {@link FunctorContext}, called with the values
 * of its terms.
 */
public interface Functor {

	/**
	 * args holds the values of the call's terms, in term order.
	 */
	public Object evaluate(FunctorContext context, Object... args);

}
