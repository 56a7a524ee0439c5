/*
 * Does long arithmetic on each operand's longValue and returns a boxed Long; overflow wraps
 * silently, e.g. Long.MAX_VALUE + 1 is Long.MIN_VALUE, and division by zero throws.
 */
package com.lantarex.android.math.impl;

import com.lantarex.android.math.NumberArithmetic;

public class LongArithmetic implements NumberArithmetic {

	public long asLong(final Number n){ return n.longValue(); }
	
	public Number add(Number a, Number b) {
		return (asLong(a) + asLong(b));
	}

	public Number subtract(Number a, Number b) {
		return (asLong(a) - asLong(b));
	}

	public Number multiply(Number a, Number b) {
		return (asLong(a) * asLong(b));
	}


	public Number divide(Number a, Number b) {
		return (asLong(a) / asLong(b) );
		
	}

}
