/*
 * Checks how a DBF field turns the raw text of a record cell into a value, based on its type
 * letter, width and decimal count, and when it returns null or throws.
 */
package com.ixvirix.geo.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class DBFFieldTest {

	@Test
	public void parsesValuesByFieldType() throws Exception {
		// Character values are trimmed on both sides.
		assertEquals("Main St", new DBFField("NAME", 'C', 20, 0).parse(" Main St   "));
		// Type N with zero decimals gives Integer 42, but eleven digits in width 12 give a Long.
		// With 2 decimals the result is a Double.
		assertEquals(42, new DBFField("N", 'N', 4, 0).parse("  42"));
		assertEquals(12345678901L, new DBFField("N", 'N', 12, 0).parse("12345678901"));
		assertEquals(-1.5, new DBFField("N", 'N', 8, 2).parse("   -1.50"));
		assertEquals(3.0, new DBFField("F", 'F', 8, 0).parse("3"));
		// Y gives true and lowercase f gives false.
		assertEquals(true, new DBFField("L", 'L', 1, 0).parse("Y"));
		assertEquals(false, new DBFField("L", 'L', 1, 0).parse("f"));
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20200115"),
				new DBFField("D", 'D', 8, 0).parse("20200115"));
	}

	@Test
	public void blankOverflowAndUnknownAreNull() throws Exception {
		// A blank number, a number field filled with asterisks, a ? logical and a blank date all
		// parse to null.
		assertNull(new DBFField("N", 'N', 4, 0).parse("    "));
		assertNull(new DBFField("N", 'N', 4, 0).parse("****"));
		assertNull(new DBFField("L", 'L', 1, 0).parse("?"));
		assertNull(new DBFField("D", 'D', 8, 0).parse("        "));
	}

	@Test
	public void invalidValuesFail() {
		for (DBFField field : new DBFField[] { new DBFField("N", 'N', 4, 0), new DBFField("L", 'L', 1, 0),
				new DBFField("D", 'D', 8, 0) }) {
			try {
				// x1 is not a number, a known logical letter or a date, so each field type must
				// throw IOException.
				field.parse("x1");
				fail(field.getValueClass() + " parsed x1");
			} catch (IOException expected) {
			}
		}
	}

}
