/*
 * Does double arithmetic on each operand's doubleValue and returns a boxed Double; division by
 * zero gives Infinity or NaN instead of throwing, e.g. 1 / 0 is Infinity.
 */
package com.lantarex.android.math.impl;

import com.lantarex.android.math.NumberArithmetic;

public class DoubleArithmetic implements NumberArithmetic{

	public double asDouble(final Number n){ return n.doubleValue(); }
	
	public Number add(Number a, Number b) {
		return (asDouble(a) + asDouble(b));
	}

	public Number subtract(Number a, Number b) {
		return (asDouble(a) - asDouble(b));
	}

	public Number multiply(Number a, Number b) {
		return (asDouble(a) * asDouble(b));
	}


	public Number divide(Number a, Number b) {
		return (asDouble(a) / asDouble(b) );
		
	}

}
