/*
 * Maps unique string keys to string values in two parallel arrays kept sorted ascending by
 * String.compareTo, so keyAt walks keys in order. put either overwrites a value in place or builds
 * arrays one longer with the new pair at its sorted slot. A null key is ignored and a null value
 * is stored as "". get returns "" for a missing key and null for a null key.
 */
package com.lantarex.android.util;

public class KeyValueStore
{
	private String[]	keys;
	private String[]	values;

	public KeyValueStore()
	{
		clear();
	}

	public int indexOf(String key)
	{
		int pos = -1;

		for (int idx = 0; idx < keys.length; idx++)
		{
			if (keys[idx].compareTo(key) == 0)
			{
				pos = idx;
				break;
			}
		}

		return pos;
	}

	public void put(String key, String value)
	{
		int iIndex = 0;
		String[] sNewValues;
		String[] sNewKeys;

		if (key != null)
		{
			if (value == null)
				value = "";

			iIndex = indexOf(key);
			if (iIndex == -1)
			{
				sNewKeys = new String[keys.length + 1];
				sNewValues = new String[values.length + 1];

				// find the sorted insert position
				for (iIndex = 0; iIndex < keys.length; iIndex++) 
				{
					// Example: with keys [a, c] and key b, a is not greater but c is, so iIndex is
					// 1 and the result is [a, b, c].
					if (!(keys[iIndex].compareTo(key) <= 0)) 
						break;		  	
				}

				if (iIndex > 0)
					System.arraycopy(keys, 0, sNewKeys, 0, iIndex);

				if (iIndex > 0)	
					System.arraycopy(values, 0, sNewValues, 0, iIndex);

				sNewKeys[iIndex] = key;
				sNewValues[iIndex] = value;

				if (keys.length - iIndex > 0)
					System.arraycopy(keys, iIndex, sNewKeys, iIndex + 1, keys.length - iIndex);

				if (values.length - iIndex > 0)
					System.arraycopy(values, iIndex, sNewValues, iIndex + 1, values.length - iIndex);

				keys = sNewKeys; values = sNewValues;
			}
			else
				values[iIndex] = value;
		}
	}

	public String get(String key)
	{	  
		String s = "";
		int iIndex;

		if (key != null)
		{
			iIndex = indexOf(key);
			if (iIndex == -1)
				s = "";
			else
				s = values[iIndex];
		}
		else
			s = null;

		return s;
	}

	public String keyAt(int index)
	{
		return keys[index];
	}

	public int size()
	{
		return keys.length;
	}
	
	public void clear()
	{
		keys = new String[0];
		values = new String[0];
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < keys.length; i++)
		{
			if (i != 0)
				sb.append("; ");
			
			sb.append(keys[i]).append(" = ").append(values[i]);
		}
		
		return sb.toString();
	}
}
