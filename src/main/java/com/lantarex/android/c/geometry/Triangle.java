/*
 * Generic triangle that only forwards its three points to TriangleBase, which copies them and
 * computes the side lengths.
 */
package com.lantarex.android.c.geometry;

import com.lantarex.android.c.geometry.base.NumericPoint;
import com.lantarex.android.c.geometry.base.TriangleBase;

public class Triangle<T extends Number> extends TriangleBase<T> {

	public Triangle(NumericPoint<T> p1, NumericPoint<T> p2, NumericPoint<T> p3) {
		super(p1, p2, p3);
	}

}
