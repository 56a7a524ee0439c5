package com.lantarex.android.tuple.base;

/**
 * Defines base for a tuple of two objects.
 * 
 * @param <A> Type of the first object.
 * @param <B> Type of the second object.
 */
public abstract class PairBase<A,B>
	extends TupleBase
{
	/**
	 * Constructor.
	 * 
	 * @param first First object.
	 * @param second Second object.
	 */
	public PairBase(A first, B second)
	{
		// Storage for two slots must exist before the setters index into it. Any subclass setter
		// override runs here, during construction.
		super(2);
		setFirst(first);
		setSecond(second);
	}
	
	/**
	 * Sets the object at position 1.
	 * 
	 * @param first Object for position 1.
	 */
	protected void setFirst(A first)
	{
		set(0, first);
	}
	
	/**
	 * Sets the object at position 2.
	 * 
	 * @param second Object for position 2.
	 */
	protected void setSecond(B second)
	{
		set(1, second);
	}
	
	/**
	 * @return The object at position 1.
	 */
	protected A getFirst()
	{
		return get(0);
	}
	
	/**
	 * @return The object at position 2.
	 */
	protected B getSecond()
	{
		return get(1);
	}
	
}
