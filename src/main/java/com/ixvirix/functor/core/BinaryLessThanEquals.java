/*
 * Matches when BinaryComparison ranks the value at or below the literal.
 */
package com.ixvirix.functor.core;

public class BinaryLessThanEquals extends BinaryComparison {

	@Override
	protected boolean accept(int comparison) {
		return comparison <= 0;
	}

}
