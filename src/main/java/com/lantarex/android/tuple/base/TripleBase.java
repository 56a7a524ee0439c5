package com.lantarex.android.tuple.base;

/**
 * Defines a base for a tuple of three objects.
 * 
 * @param <A> Type of the first object.
 * @param <B> Type of the second object.
 * @param <C> Type of the third object.
 */
public abstract class TripleBase<A, B, C>
	extends TupleBase
{
	/**
	 * Constructor.
	 * 
	 * @param first Object for position 1.
	 * @param second Object for position 2.
	 * @param third Object for position 3.
	 */
	public TripleBase(A first, B second, C third)
	{
		// Three slots are allocated before the setters write indices 0 to 2. Subclass setter
		// overrides are invoked from this constructor.
		super(3);
		setFirst(first);
		setSecond(second);
		setThird(third);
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
	 * Sets the object at position 3.
	 * 
	 * @param third Object for position 3.
	 */
	protected void setThird(C third)
	{
		set(2, third);
	}
	
	/**
	 * @return The object at position 1.
	 */
	protected A getFirst()
	{
		// The cast in get is unchecked, so a wrongly typed value fails only where the caller uses
		// it.
		return get(0);
	}
	
	/**
	 * @return The object at position 2.
	 */
	protected B getSecond()
	{
		return get(1);
	}
	
	/**
	 * @return The object at position 3.
	 */
	protected C getThird()
	{
		return get(2);
	}
	
}
