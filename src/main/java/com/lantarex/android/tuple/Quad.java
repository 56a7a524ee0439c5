package com.lantarex.android.tuple;

import com.lantarex.android.tuple.impl.QuadImpl;

/**
 * Represents a tuple of four mutable values.
 * 
 * @param <A> Type of first value.
 * @param <B> Type of second value.
 * @param <C> Type of third value.
 * @param <D> Type of fourth value.
 */
public class Quad<A, B, C, D>
	extends QuadImpl<A, B, C, D>
{
	
	/**
	 * Creates a new mutable quad instance.
	 * 
	 * @param first The value of the first element in the tuple.
	 * @param second The value of the second element in the tuple.
	 * @param third The value of the third element in the tuple.
	 * @param fourth The value of the fourth element in the tuple.
	 */
	public Quad(A first, B second, C third, D fourth)
	{
		super(first, second, third, fourth);
	}
	
	/**
	 * Each override only widens the inherited protected setter to public. QuadImpl leaves the
	 * setters protected, so code holding a QuadImpl reference can read values but cannot replace
	 * them through it.
	 */
	@Override
	public void setFirst(A first)
	{
		super.setFirst(first);
	}
	
	@Override
	public void setSecond(B second)
	{
		super.setSecond(second);
	}
	
	@Override
	public void setThird(C third)
	{
		super.setThird(third);
	}
	
	@Override
	public void setFourth(D fourth)
	{
		super.setFourth(fourth);
	}
	
}
