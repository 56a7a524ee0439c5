package com.lantarex.android.tuple;

import com.lantarex.android.tuple.impl.PairImpl;

/**
 * Defines a tuple of two mutable objects.
 * 
 * @param <A> Type of the first object.
 * @param <B> Type of the second object.
 */
public class Pair<A,B>
	extends PairImpl<A,B>
{
	/**
	 * Constructor.
	 * 
	 * @param first First object.
	 * @param second Second object.
	 */
	public Pair(A first, B second)
	{
		super(first, second);
	}
	
	/**
	 * This only widens the protected setter to public. PairImpl publishes just the getters, so
	 * Pair is the mutable form.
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
	
}
