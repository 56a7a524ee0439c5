/*
 * Two-component numeric vector that only exposes NumericPoint's constructors; the two-argument
 * form picks its arithmetic from the runtime class of x.
 */
package com.lantarex.android.c.geometry;

import com.lantarex.android.c.geometry.base.NumericPoint;
import com.lantarex.android.math.OperationProvider;

public class Vector2<T extends Number> extends NumericPoint<T> {

	public Vector2(T x, T y) {
		super(x, y);
	}

	public Vector2(T x, T y, OperationProvider<T> converter) {
		super(x, y, converter);
	}

}
