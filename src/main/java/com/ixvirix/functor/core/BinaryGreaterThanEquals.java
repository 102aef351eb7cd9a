/*
 * Matches when BinaryComparison ranks the value at or above the literal.
 */
package com.ixvirix.functor.core;

public class BinaryGreaterThanEquals extends BinaryComparison {

	@Override
	protected boolean accept(int comparison) {
		return comparison >= 0;
	}

}
