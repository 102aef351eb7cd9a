/*
 * Checks how the LIKE and comparison binary functions evaluate a value against a literal, passing
 * null as the first argument of evaluate.
 */
package com.ixvirix.functor.core;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class BinaryFunctionsTest {

	private static Object like(String value, String pattern) {
		return new BinaryLike().evaluate(null, value, pattern);
	}

	@Test
	public void likeMatchesWholeValueIgnoringCase() {
		// Both * and % match any run of characters and _ matches exactly one, with case ignored.
		// The pattern must cover the whole value, so M_l and Street fail. Dots and parentheses
		// match only themselves, and a null value gives false.
		assertEquals(true, like("High Street", "high*"));
		assertEquals(true, like("High Street", "%STREET"));
		assertEquals(true, like("Mill", "M_ll"));
		assertEquals(false, like("Mill", "M_l"));
		assertEquals(false, like("High Street", "Street"));
		assertEquals(true, like("a.b (c)", "a.b (c)"));
		assertEquals(false, like("axb", "a.b"));
		assertEquals(false, like(null, "*"));
	}

	@Test
	public void comparisonsConvertLiteralToValueType() {
		// The type of the left value decides the comparison. The number 10 converts "9" to a
		// number, but the text "10" is compared as text and comes before "9". Two nulls are equal,
		// and a null against 1 gives false.
		assertEquals(true, new BinaryGreaterThan().evaluate(null, 10, "9"));
		assertEquals(false, new BinaryGreaterThan().evaluate(null, "10", "9"));
		assertEquals(true, new BinaryEquals().evaluate(null, 2.0, "2"));
		assertEquals(true, new BinaryLessThan().evaluate(null, new Date(0), "1999-12-31"));
		assertEquals(false, new BinaryEquals().evaluate(null, 2, "two"));
		assertEquals(true, new BinaryEquals().evaluate(null, null, null));
		assertEquals(false, new BinaryLessThanEquals().evaluate(null, null, 1));
	}

}
