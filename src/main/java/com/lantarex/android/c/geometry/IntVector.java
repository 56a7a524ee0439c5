/*
 * Mutable integer 2D vector: negate and add change it in place, and sameAs compares both
 * components, returning false for null.
 */
package com.lantarex.android.c.geometry;

public class IntVector {
	public int horizontal;
	public int vertical;

	public IntVector() {}

	public IntVector(int horizontal, int vertical) {
		this.horizontal = horizontal;
		this.vertical = vertical;
	}

	public void negate() {
		horizontal = -horizontal;
		vertical = -vertical;
	}

	/**
	 * A null addend throws NullPointerException, and sums wrap on int overflow.
	 */
	public void add(IntVector addend) {
		horizontal += addend.horizontal;
		vertical += addend.vertical;
	}

	public boolean sameAs(IntVector vector) {
		if (this == vector) {
			return true;
		}
		if (vector == null) {
			return false;
		}

		if (horizontal != vector.horizontal) {
			return false;
		}
		if (vertical != vector.vertical) {
			return false;
		}

		return true;
	}
}
