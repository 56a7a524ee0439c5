/*
 * Holds a start index and count over an int array, keeping the array reference passed in.
 */
package com.lantarex.android.message.slice;

import com.lantarex.android.util.ArrayUtils;

public class Slice {
	private int[] values = ArrayUtils.EMPTY_INTS;
	private int start;
	private int count;

	public Slice(int start, int count, int[] values) {
		this.start = start;
		this.count = count;
		this.values = values;
	}
}
