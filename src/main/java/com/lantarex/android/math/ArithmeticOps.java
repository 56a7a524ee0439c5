package com.lantarex.android.math;

// Generic Number interface

/**
 * A utility interface used to tag classes that perform
 * generified arithmetic.
 * 
 * @param <T> The generic type of a given Number
 */

public interface ArithmeticOps<T extends Number> {

	/**
	 * Operands accept any Number; each implementation shown converts both operands to its own
	 * primitive first.
	 */
	public T add(Number a, Number b);
	
	public T subtract(Number a, Number b);
	
	public T multiply(Number a, Number b);
	
	public T divide(Number a, Number b);
	
	
}
