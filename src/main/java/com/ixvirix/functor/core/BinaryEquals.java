package com.ixvirix.functor.core;

import com.ixvirix.functor.FunctorContext;

/**
 * True when both are equal, or both are null.
 */
public class BinaryEquals extends BinaryComparison {

	@Override
	public Object evaluate(FunctorContext context, Object... args) {
		// Checked first because the base class treats any null as no match.
		if (args[0] == null && args[1] == null) {
			return true;
		}
		return super.evaluate(context, args);
	}

	@Override
	protected boolean accept(int comparison) {
		return comparison == 0;
	}

}
