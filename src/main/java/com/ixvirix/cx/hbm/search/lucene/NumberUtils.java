package com.ixvirix.cx.hbm.search.lucene;

/**
 * Encodes numbers as fixed width hexadecimal strings whose lexical order is
 * the numeric order, so that Lucene term and range queries on them work.
 */
public class NumberUtils {

	/**
	 * Flipping the sign bit orders signed ints as unsigned
	 */
	public static String int2sortableStr(int value) {
		return String.format("%08x", value ^ Integer.MIN_VALUE);
	}

	/**
	 * Inverse of int2sortableStr. 0 is stored as "80000000" and -1 as "7fffffff", so lexical order
	 * matches numeric order.
	 */
	public static int SortableStr2int(String text) {
		return Integer.parseUnsignedInt(text, 16) ^ Integer.MIN_VALUE;
	}

	/**
	 * The bits of a negative float are inverted (but the sign) to order them
	 * as signed ints
	 */
	public static String float2sortableStr(float value) {
		int bits = Float.floatToIntBits(value);
		return int2sortableStr(bits < 0 ? bits ^ Integer.MAX_VALUE : bits);
	}

	public static float SortableStr2float(String text) {
		int bits = SortableStr2int(text);
		return Float.intBitsToFloat(bits < 0 ? bits ^ Integer.MAX_VALUE : bits);
	}

	public static String double2sortableStr(double value) {
		long bits = Double.doubleToLongBits(value);
		// Same scheme with 16 hex digits, where negative doubles have every bit but the sign
		// inverted.
		return String.format("%016x", (bits < 0 ? bits ^ Long.MAX_VALUE : bits) ^ Long.MIN_VALUE);
	}

	public static double SortableStr2double(String text) {
		long bits = Long.parseUnsignedLong(text, 16) ^ Long.MIN_VALUE;
		return Double.longBitsToDouble(bits < 0 ? bits ^ Long.MAX_VALUE : bits);
	}
}
