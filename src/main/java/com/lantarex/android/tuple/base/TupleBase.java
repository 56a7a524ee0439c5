package com.lantarex.android.tuple.base;

import com.lantarex.android.util.Hashes;

/**
 * Defines base for a tuple of objects.
 */
public abstract class TupleBase
{
	/**
	 * The length is fixed at construction. equals, hashCode and toString walk these slots in index
	 * order.
	 */
	private Object[] values;
	
	/**
	 * Creates a new instance.
	 *
	 * @param size The number of objects in the tuple.
	 */
	protected TupleBase(int size)
	{
		values = new Object[size];
	}
	
	/**
	 * @return The number of values in the tuple.
	 */
	protected int size()
	{
		return values.length;
	}
	
	/**
	 * Gets the object at the specified index within the tuple.
	 *
	 * @param index The index of the value to return.
	 * @param <T> The type of the returned value.
	 * @return Returns the value at the specified index.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T get(int index)
	{
		// Unchecked cast: a mismatched T surfaces as a ClassCastException at the caller, not here.
		return (T)values[index];
	}
	
	/**
	 * Sets the object at the specified index within the tuple.
	 *
	 * @param index The index of the value to set.
	 * @param value The object to put at the specified index.
	 * @param <T> The type of the object that is set.
	 */
	protected <T> void set(int index, T value)
	{
		values[index] = value;
	}
	
	/**
	 * Returns a hash code value for the object.
	 *
	 * @return Returns a hash code value for the object.
	 */
	@Override
	public int hashCode()
	{
		// Covers the same slots equals compares, which equal tuples need in order to hash alike.
		return Hashes.appendHash(23, values);
	}
	
	/**
	 * Compares the tuple to another for equality.
	 *
	 * @param obj The object to compare to.
	 * @return True if the other object is a tuple of the same size with equal values; otherwise, false.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean equal = this == obj;
		// Any TupleBase subclass qualifies, so a Pair and a PairImpl holding equal values compare
		// equal.
		if (!equal && (obj instanceof TupleBase))
		{
			TupleBase other = (TupleBase)obj;
			
			int size = this.size();
			
			if (size == other.size())
			{
				equal = true;
				for (int i = 0; i < size; i++)
				{
					Object left = get(i);
					Object right = other.get(i);
					
					// The same reference, including both null, counts as equal. A null on one side
					// only does not.
					if ((left != right) && ((left == null) || (right == null) || !left.equals(right)))
					{
						equal = false;
						break;
					}
				}
			}
		}
		
		return equal;
	}
	
	/**
	 * Creates a string representation of the tuple.
	 *
	 * @return The string representation of the tuple.
	 */
	@Override
	public String toString()
	{
		boolean first = true;
		StringBuilder builder = new StringBuilder();
		builder.append('(');
		
		for (Object s : values)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				builder.append(',');
			}
			
			// String.valueOf prints null slots as "null", for example (1,null).
			builder.append(String.valueOf(s));
		}
		
		builder.append(')');
		
		return builder.toString();
	}
	
}
