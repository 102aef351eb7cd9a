/*
 * Matches when BinaryComparison ranks the property value above the literal.
 */
package com.ixvirix.functor.core;

public class BinaryGreaterThan extends BinaryComparison {

	@Override
	protected boolean accept(int comparison) {
		return comparison > 0;
	}

}
