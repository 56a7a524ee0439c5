package com.lantarex.android.tuple.impl;

import com.lantarex.android.tuple.base.QuadBase;

/**
 * Represents a tuple of four values.
 * 
 * @param <A> Type of first value.
 * @param <B> Type of second value.
 * @param <C> Type of third value.
 * @param <D> Type of fourth value.
 */
public class QuadImpl<A, B, C, D>
	extends QuadBase<A, B, C, D>
{
	
	/**
	 * Creates a new mutable quad instance.
	 * 
	 * @param first The value of the first element in the tuple.
	 * @param second The value of the second element in the tuple.
	 * @param third The value of the third element in the tuple.
	 * @param fourth The value of the fourth element in the tuple.
	 */
	public QuadImpl(A first, B second, C third, D fourth)
	{
		super(first, second, third, fourth);
	}
	
	/**
	 * Only the getters become public here. The setters stay protected from QuadBase, so a QuadImpl
	 * reference is read-only to callers outside that hierarchy.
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
	
	@Override
	public D getFourth()
	{
		return super.getFourth();
	}
	
}
