package com.lantarex.android.math.impl;

import com.lantarex.android.math.NumberArithmetic;

public class ByteArithmetic implements NumberArithmetic  {

	public byte asByte(final Number n){ return n.byteValue(); }
	
	public Number add(Number a, Number b) {
		// Operands are narrowed to byte and then promoted to int, so 100 + 100 yields Integer 200.
		return (asByte(a) + asByte(b));
	}

	public Number subtract(Number a, Number b) {
		return (asByte(a) - asByte(b));
	}

	public Number multiply(Number a, Number b) {
		return (asByte(a) * asByte(b));
	}


	public Number divide(Number a, Number b) {
		return (asByte(a) / asByte(b) );
		
	}

}
