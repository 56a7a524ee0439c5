package com.lantarex.android.tuple.impl;

import com.lantarex.android.tuple.base.PairBase;

/**
 * Implements access for a tuple of two objects.
 * 
 * @param <A> Type of the first object.
 * @param <B> Type of the second object.
 */
public class PairImpl<A,B>
	extends PairBase<A,B>
{
	/**
	 * Constructor.
	 * 
	 * @param first First object.
	 * @param second Second object.
	 */
	public PairImpl(A first, B second)
	{
		super(first, second);
	}
	
	/**
	 * Makes the protected getters public while the setters stay protected. Pair is the subclass
	 * that opens those.
	 */
	@Override
	public A getFirst()
	{
		return super.getFirst();
	}
	
	@Override
	public B getSecond()
	{
		return super.getSecond();
	}
	
}
