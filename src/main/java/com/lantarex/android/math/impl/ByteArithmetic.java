/*
 * Does byte arithmetic: each operand is narrowed with byteValue, the operation runs in int, and
 * the result is cast back to a boxed Byte. So 7 / 2 gives 3, and division by zero throws
 * ArithmeticException.
 */
package com.lantarex.android.math.impl;

import com.lantarex.android.math.NumberArithmetic;

public class ByteArithmetic implements NumberArithmetic  {

	public byte asByte(final Number n){ return n.byteValue(); }
	
	public Number add(Number a, Number b) {
		// Operands and result are narrowed to byte, so 100 + 100 yields Byte -56.
		return (byte) (asByte(a) + asByte(b));
	}

	public Number subtract(Number a, Number b) {
		return (byte) (asByte(a) - asByte(b));
	}

	public Number multiply(Number a, Number b) {
		return (byte) (asByte(a) * asByte(b));
	}


	public Number divide(Number a, Number b) {
		return (byte) (asByte(a) / asByte(b) );
		
	}

}
