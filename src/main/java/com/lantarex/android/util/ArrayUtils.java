/*
 * Holds shared zero-length arrays for primitive and boxed types, plus a helper that copies an
 * inclusive index range in either direction.
 */
package com.lantarex.android.util;

public class ArrayUtils {
	public static final byte [] EMPTY_BYTES = new byte[0];
	public static final short[] EMPTY_SHORTS = new short[0];
	public static final int [] EMPTY_INTS = new int[0];
	public static final long [] EMPTY_LONGS = new long[0];
	public static final float [] EMPTY_FLOATS = new float[0];
	public static final double [] EMPTY_DOUBLES = new double[0];
	public static final boolean [] EMPTY_BOOLEANS = new boolean [0];

	public static final Character [] EMPTY_CHARACTERS = new Character[0];
	public static final Byte [] EMPTY_BYTE_OBJECTS = new Byte[0];
	public static final Short [] EMPTY_SHORT_OBJECTS = new Short[0];
	public static final Integer [] EMPTY_INTEGERS = new Integer[0];
	public static final Long [] EMPTY_LONG_OBJECTS = new Long[0];
	public static final Float [] EMPTY_FLOAT_OBJECTS = new Float[0];
	public static final Double [] EMPTY_DOUBLE_OBJECTS = new Double[0];
	public static final Boolean [] EMPTY_BOOLEAN_OBJECTS = new Boolean[0];


	public static final char[] EMPTY_CHARS = new char[0];
	/**
	 * Wraps the shared EMPTY_BYTES instance, so it relies on EMPTY_BYTES being initialised above
	 * it in textual order.
	 */
	public static final ByteArray EMPTY_BYTE_ARRAY = new ByteArray(EMPTY_BYTES);

	public static byte[] copyRange(byte[] data, int from, int to) {
		// Both ends are inclusive, so the length is the distance plus one. For example, from=2,
		// to=4 copies data[2], data[3], data[4], and from=4, to=2 gives data[4], data[3], data[2].
		// Indices outside data throw ArrayIndexOutOfBoundsException.
		byte[] ret = new byte[Math.abs(from - to) + 1];
		int i = 0;
		if (from <= to) { // Build up elements in ascending order
			for(int j = from; j <= to; j++) {
				ret[i] = data[j];
				i++;
			}
		} else { // Build up elements in reverse
			for(int j = from; j >= to; j--) {
				ret[i] = data[j];
				i++;
			}
		}
		return ret;
	}
}
