package com.lantarex.android.tuple;

import com.lantarex.android.tuple.impl.TripleImpl;

/**
 * Defines a tuple of three mutable objects.
 * 
 * @param <A> Type of the first object.
 * @param <B> Type of the second object.
 * @param <C> Type of the third object.
 */
public class Triple<A, B, C>
	extends TripleImpl<A, B, C>
{
	/**
	 * Constructor.
	 * 
	 * @param first Object for position 1.
	 * @param second Object for position 2.
	 * @param third Object for position 3.
	 */
	public Triple(A first, B second, C third)
	{
		super(first, second, third);
	}
	
	/**
	 * Each override widens a protected TripleBase setter to public. TripleImpl exposes only
	 * getters, so Triple is the form whose values can be replaced.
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
	
}
