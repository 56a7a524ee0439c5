package com.lantarex.android.util;

import java.lang.reflect.Array;

public final class Hashes {

	private static int multiply(int hash) {
		// Equals hash * 31 computed by shift, since (h << 5) - h = 32h - h; overflow wraps
		// silently.
		return (hash << 5) - hash;
	}

	private static boolean isArray(Object o) {
		return o.getClass().isArray();
	}

	/**
	 * Combine the results of a new hash value with an existing hash.
	 *
	 * @param hash
	 *            The existing hash, usually 0.
	 * @param val
	 *            The value of the next item to hash.
	 */
	public static int combine(int hash, int val) {
		// e.g. combine(1, 2) = 31 + 2 = 33.
		return multiply(hash) + val;
	}

	/**
	 * Calculate the hash code of an object.
	 *
	 * @param hash
	 *            The current hash from a previous invocation.
	 * @param obj
	 *            The object to be hashed. This may legally be an array.
	 * @return A new hash value
	 */
	public static int appendHash(int hash, Object obj) {
		// Null contributes 0, the same as an element whose hashCode is 0. Arrays are folded in
		// element by element, recursing into nested arrays, and an empty array leaves the hash
		// unchanged.
		if (obj == null) {
			hash = combine(hash, 0);
		} else if (!isArray(obj)) {
			hash = combine(hash, obj.hashCode());
		} else {
			int len = Array.getLength(obj);
			for (int i = 0; i < len; ++i) {
				hash = appendHash(hash, Array.get(obj, i));
			}
		}
		return hash;
	}
}
