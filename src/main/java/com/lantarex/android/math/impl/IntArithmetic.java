/*
 * Does int arithmetic on each operand's intValue and returns a boxed Integer; overflow wraps,
 * division truncates toward zero, and division by zero throws.
 */
package com.lantarex.android.math.impl;

import com.lantarex.android.math.NumberArithmetic;

public class IntArithmetic implements NumberArithmetic {

	public int asInt(final Number n){ return n.intValue(); }
	
	public Number add(Number a, Number b) {
		return (asInt(a) + asInt(b));
	}

	public Number subtract(Number a, Number b) {
		return (asInt(a) - asInt(b));
	}

	public Number multiply(Number a, Number b) {
		return (asInt(a) * asInt(b));
	}


	public Number divide(Number a, Number b) {
		return (asInt(a) / asInt(b) );
		
	}

}
