/*
 * Triangle stored as three Vector2 copies of its points, with each side length computed once at
 * construction into sides. focus returns the average of the vertices in float, each vertex
 * weighted by the length of the side opposite it, which is the incenter. converter is not assigned
 * in this class.
 */
package com.lantarex.android.c.geometry.base;

import com.lantarex.android.c.geometry.Vector2;
import com.lantarex.android.math.Arithmetic;
import com.lantarex.android.math.OperationProvider;
import com.lantarex.android.tuple.base.TripleBase;

public class TriangleBase<T extends Number> extends TripleBase<Vector2<T>, Vector2<T>, Vector2<T>> implements OperationProvider<T>{
	protected Arithmetic<T> converter;

	@Override
	public Arithmetic<T> getArithmetic() {
		return converter;
	}

	public TriangleBase(NumericPoint<T> p1, NumericPoint<T> p2, NumericPoint<T> p3) {
		// Each point becomes a new Vector2 with the same coordinate values and arithmetic.
		super(p1.copy(), p2.copy(), p3.copy());
		// Java runs the sides initializer after super returns, so the array exists here and the
		// points are stored.
		computeSides();
	}
	/** Lengths of the sides opposite the first, second and third point, used as weights */
	float[] sides = new float[3];

	public NumericPoint<T> getFirstPoint() {
		return getFirst();
	}

	public NumericPoint<T> getSecondPoint() {
		return getSecond();
	}

	public NumericPoint<T> getThirdPoint() {
		return getThird();
	}

	/**
	 * Perimeter; it is zero when all three points coincide, and focus then divides by this zero
	 * sum.
	 */
	public float sumSides() {
		return sides[0] + sides[1] + sides[2];
	}

	/**
	 * Example: vertices (0,0), (4,0), (0,3) give sides 5, 3, 4 and a sum of 12, so x =
	 * (5*0+3*4+4*0)/12 = 1 and y = (5*0+3*0+4*3)/12 = 1.
	 */
	public Vector2<Float> focus() {
		float sum = sumSides();
		return new Vector2<Float>(
				Arithmetic.getFloat().divide(
						Arithmetic.getFloat().add(
								Arithmetic.getFloat().multiply(sides[0], getFirstPoint().getX()),
								Arithmetic.getFloat().add(
										Arithmetic.getFloat().multiply(sides[1], getSecondPoint().getX()),
										Arithmetic.getFloat().multiply(sides[2], getThirdPoint().getX()))),
						sum),
				Arithmetic.getFloat().divide(
						Arithmetic.getFloat().add(
								Arithmetic.getFloat().multiply(sides[0], getFirstPoint().getY()),
								Arithmetic.getFloat().add(
										Arithmetic.getFloat().multiply(sides[1], getSecondPoint().getY()),
										Arithmetic.getFloat().multiply(sides[2], getThirdPoint().getY()))),
						sum));
	}

	/**
	 * Each side is the distance between the two other points, so sides[i] is opposite point i.
	 */
	private void computeSides() {
		sides[0] = (float) getSecondPoint().distance(getThirdPoint());
		sides[1] = (float) getThirdPoint().distance(getFirstPoint());
		sides[2] = (float) getFirstPoint().distance(getSecondPoint());
	}
	
}
