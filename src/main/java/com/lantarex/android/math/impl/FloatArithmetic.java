/*
 * Does float arithmetic on each operand's floatValue and returns a boxed Float, so double inputs
 * lose precision first; division by zero gives infinity or NaN, not an exception.
 */
package com.lantarex.android.math.impl;

import com.lantarex.android.math.NumberArithmetic;

public class FloatArithmetic implements NumberArithmetic {

	public float asFloat(final Number n){ return n.floatValue(); }
	
	public Number add(Number a, Number b) {
		return (asFloat(a) + asFloat(b));
	}

	public Number subtract(Number a, Number b) {
		return (asFloat(a) - asFloat(b));
	}

	public Number multiply(Number a, Number b) {
		return (asFloat(a) * asFloat(b));	
	}

	public Number divide(Number a, Number b) {
		return (asFloat(a) / asFloat(b) );
	}

}
