/*
 * Throws NullPointerException naming the 1-based position of the first null argument.
 */
package com.lantarex.android.util;

public class Assertions {
	public static void requireNonNull(Object... objs) {
		int index = 1;
		for(Object obj : objs) {
			if (obj == null) {
				throw new NullPointerException("Assertion failed on argument " + index);
			}
			index++;
		}
	}
}
