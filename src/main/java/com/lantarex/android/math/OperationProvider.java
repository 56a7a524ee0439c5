package com.lantarex.android.math;

/**
 * Implementing classes provide access to the arithmetic for their
 * Number type, as the generic type information isn't available at runtime.
 * 
 * @param <T> The generic type of a given Number
 */

public interface OperationProvider<T extends Number> {
	
	/**
	 * Arithmetic returns itself, so each registered instance is its own provider.
	 */
	public Arithmetic<T> getArithmetic();

}
