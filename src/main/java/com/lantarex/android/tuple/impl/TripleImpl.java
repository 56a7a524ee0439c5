package com.lantarex.android.tuple.impl;

import com.lantarex.android.tuple.base.TripleBase;

/**
 * Implements a mutable triple of values.
 * 
 * @param <A> Type of the first object.
 * @param <B> Type of the second object.
 * @param <C> Type of the third object.
 */
public class TripleImpl<A, B, C>
	extends TripleBase<A, B, C>
{
	/**
	 * Constructor.
	 * 
	 * @param first Object for position 1.
	 * @param second Object for position 2.
	 * @param third Object for position 3.
	 */
	public TripleImpl(A first, B second, C third)
	{
		super(first, second, third);
	}
	
	/**
	 * Only the getters become public here. The setters remain protected, and Triple is the
	 * subclass that widens them.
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
	
	@Override
	public C getThird()
	{
		return super.getThird();
	}
	
}
