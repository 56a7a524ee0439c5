/*
 * Point of two same-typed numbers stored as a pair, with arithmetic in type T done through an
 * Arithmetic object taken from a provider. squaredDistance and distance use that arithmetic, while
 * midpoint always works in float. copy returns a Vector2 that shares the same arithmetic.
 */
package com.lantarex.android.c.geometry.base;

import com.lantarex.android.c.geometry.Vector2;
import com.lantarex.android.math.Arithmetic;
import com.lantarex.android.math.OperationProvider;
import com.lantarex.android.tuple.base.PairBase;

public class NumericPoint<T extends Number> extends PairBase<T, T> implements OperationProvider<T> {
	protected Arithmetic<T> converter;

	@Override
	public Arithmetic<T> getArithmetic() {
		return converter;
	}

	public NumericPoint(T x, T y) {
		// The arithmetic is chosen from x's runtime class, so a null x throws NullPointerException
		// here.
		this(x, y, Arithmetic.getType((Class<T>) x.getClass()));
	}

	public NumericPoint(T x, T y, OperationProvider<T> provider) {
		super(x, y);
		converter = provider.getArithmetic();
	}

	/**
	 * Averages in float whatever T is, e.g. (1,2) and (3,6) give (2.0,4.0).
	 */
	public Vector2<Float> midpoint(NumericPoint<T> other) {
		return new Vector2<Float>(
				(getX().floatValue() + other.getX().floatValue())/ 2,
				(getY().floatValue() + other.getY().floatValue())/ 2,Arithmetic.getFloat());
	}

	public Vector2<T> copy() {
		return new Vector2<T>(getX(), getY(), converter);
	}

	public T getX() {
		return getFirst();
	}

	public T getY() {
		return getSecond();
	}

	/**
	 * Computed in T through converter, e.g. from (0,0) to (3,4) gives 9+16=25.
	 */
	public T squaredDistance(NumericPoint<T> point) {
		T h = converter.subtract(point.getX(), this.getX());
		T v = converter.subtract(point.getY(), this.getY());
		return converter.add(converter.multiply(h, h), converter.multiply(v, v));
	}

	/**
	 * Euclidean distance to the given point; squaredDistance avoids the
	 * square root when distances are only compared.
	 */
	public double distance(NumericPoint<T> point) {
		return Math.sqrt(squaredDistance(point).doubleValue());
	}
}
