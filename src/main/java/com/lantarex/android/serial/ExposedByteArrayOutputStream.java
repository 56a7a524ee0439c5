package com.lantarex.android.serial;

import java.io.ByteArrayOutputStream;

public class ExposedByteArrayOutputStream
	extends ByteArrayOutputStream
{
	/**
	 * Package-private. VarIntOutputStream creates it with a preset initial buffer capacity.
	 */
	ExposedByteArrayOutputStream(int size)
	{
		super(size);
	}
	
	// Returns the internal buffer without copying; it may be longer than size().
	@Override
	public synchronized byte[] toByteArray()
	{
		return buf;
	}
}
