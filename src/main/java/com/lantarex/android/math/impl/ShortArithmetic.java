/*
 * Does short arithmetic: operands are narrowed with shortValue, computed in int, then cast back to
 * a boxed Short, so 200 * 200 = 40000 wraps to -25536.
 */
package com.lantarex.android.math.impl;

import com.lantarex.android.math.NumberArithmetic;

public class ShortArithmetic implements NumberArithmetic {

	public short asShort(final Number n){ return n.shortValue(); }
	
	public Number add(Number a, Number b) {
		return (short) (asShort(a) + asShort(b));
	}

	public Number subtract(Number a, Number b) {
		return (short) (asShort(a) - asShort(b));
	}

	public Number multiply(Number a, Number b) {
		return (short) (asShort(a) * asShort(b));
	}


	public Number divide(Number a, Number b) {
		return (short) (asShort(a) / asShort(b) );
		
	}

}
