/*
 * Pair-backed point with x and y accessors and an arithmetic field that this class never assigns.
 * Its only constructor is protected and stores null for both coordinates.
 */
package com.lantarex.android.c.geometry.base;

import com.lantarex.android.math.Arithmetic;
import com.lantarex.android.math.OperationProvider;
import com.lantarex.android.tuple.base.PairBase;

public class NumericPointBase<T extends Number> extends PairBase<T, T> implements OperationProvider<T> {
	protected Arithmetic<T> converter;

	@Override
	public Arithmetic<T> getArithmetic() {
		return converter;
	}

	public T getX() {
		return getFirst();
	}

	public T getY() {
		return getSecond();
	}

	protected NumericPointBase() {
		super(null, null);
	}
}
