package com.lantarex.android.tuple.base;

/**
 * Base class for a tuple of four objects.
 * 
 * @param <A> Type of the first object.
 * @param <B> Type of the second object.
 * @param <C> Type of the third object.
 * @param <D> Type of the fourth object.
 */
public abstract class QuadBase<A, B, C, D>
	extends TupleBase
{
	/**
	 * Creates a new instance.
	 * 
	 * @param first The first value for the tuple at index 0.
	 * @param second The second value for the tuple at index 1.
	 * @param third The third value for the tuple at index 2.
	 * @param fourth The fourth value for the tuple at index 3.
	 */
	public QuadBase(A first, B second, C third, D fourth)
	{
		// Four slots are allocated first, since the setters write indices 0 to 3 directly.
		// Overridden setters run during construction.
		super(4);
		setFirst(first);
		setSecond(second);
		setThird(third);
		setFourth(fourth);
	}
	
	/**
	 * Sets the value at index 0.
	 * 
	 * @param first The value for index 0.
	 */
	protected void setFirst(A first)
	{
		set(0, first);
	}
	
	/**
	 * Sets the value at index 1.
	 * 
	 * @param second The value for index 1.
	 */
	protected void setSecond(B second)
	{
		set(1, second);
	}
	
	/**
	 * Sets the value at index 2.
	 * 
	 * @param third The value for index 2.
	 */
	protected void setThird(C third)
	{
		set(2, third);
	}
	
	/**
	 * Sets the value at index 3.
	 * 
	 * @param fourth The value for index 3.
	 */
	protected void setFourth(D fourth)
	{
		set(3, fourth);
	}
	
	/**
	 * @return Returns the value for index 0.
	 */
	protected A getFirst()
	{
		// Positions map first to index 0 through fourth to index 3. TupleBase equals, hashCode and
		// toString use the same order.
		return get(0);
	}
	
	/**
	 * @return Returns the value for index 1.
	 */
	protected B getSecond()
	{
		return get(1);
	}
	
	/**
	 * @return Returns the value for index 2.
	 */
	protected C getThird()
	{
		return get(2);
	}
	
	/**
	 * @return Returns the value for index 3.
	 */
	protected D getFourth()
	{
		return get(3);
	}
	
}
