/*
 * Builds messages in memory for VarIntInputStream: big-endian octets and shorts, varint lengths,
 * length-prefixed strings and arrays, and optionally compressed blocks. Every write goes to a
 * ByteArrayOutputStream that toByteArray and getByteCount read back after flushing.
 */
package com.lantarex.android.serial;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class VarIntOutputStream
	extends DataOutputStream
{
	public VarIntOutputStream()
	{
		super(new ByteArrayOutputStream());
	}
	
	/**
	 * With a preset size the buffer is exposed, so toByteArray returns the whole internal array,
	 * which may run past getByteCount(); callers must use that count.
	 */
	public VarIntOutputStream(int bytes)
	{
		super(new ExposedByteArrayOutputStream(bytes));
	}

	public void writeOctet(int value)
		throws IOException
	{
		write((byte) (value & 0xFF));
	}

	/**
	 * High byte first: 0x1234 writes 0x12 then 0x34.
	 */
	public void writeUnsignedShort(int value)
		throws IOException
	{
		write((byte) ((value & 0xFF00) >> 8));
		write((byte) (value & 0xFF));
	}

	public void writeVarInt(int value)
		throws IOException
	{
		// Counts 7-bit groups: 300 needs two, and zero needs none, so it gets only the final byte.
		int pieces = 0;
		int tmp = value;
		while (tmp > 0)
		{
			tmp >>= 7;
			pieces++;
		}

		// Higher 7-bit groups first, each with the continuation bit; cases fall through.
		switch (pieces)
		{
			case 5:
				writeOctet(((value >> 28) & 0x7F) | 0x80);
			case 4:
				writeOctet(((value >> 21) & 0x7F) | 0x80);
			case 3:
				writeOctet(((value >> 14) & 0x7F) | 0x80);
			case 2:
				writeOctet(((value >> 7) & 0x7F) | 0x80);
		}

		// The last group carries no continuation bit; for 300 the output is 0x82, 0x2C.
		writeOctet(value & 0x7F);
	}

	public void writeString(String value)
		throws IOException
	{
		writeByteArray(value.getBytes("UTF-8"));
	}

	public void writeByteArray(byte[] bytes)
		throws IOException
	{
		writeVarInt(bytes.length);
		write(bytes);
	}
	
	public void writeByteArrayPrefix(byte[] bytes, int length)
			throws IOException
	{
		writeVarInt(length);
		write(bytes, 0, length);
	}

	public void writeByteBuffer(ByteBuffer data)
		throws IOException
	{
		// Writes the full capacity with absolute gets, ignoring position and limit and leaving the
		// position unchanged.
		int size = data.capacity();
		
		writeVarInt(size);
		for(int ii = 0; ii < size; ii++)
		{
			write(data.get(ii));
		}
	}

	public void writeCompressed(byte[] bytes)
		throws IOException
	{
		Deflater deflater = new Deflater();
		deflater.setInput(bytes);
		deflater.finish();

		// The output buffer is only as large as the input, so data that does not shrink fills it
		// and is stored raw; the reader tells the two cases apart by comparing the sizes.
		byte[] compressed = new byte[bytes.length];
		int size = deflater.deflate(compressed);
		
		deflater.end();
		writeVarInt(bytes.length);
		if(size >= bytes.length)
		{
			writeVarInt(bytes.length);
			write(bytes);
		} else
		{
			writeVarInt(size);
			write(compressed, 0, size);
		}
	}

	public byte[] toByteArray()
	{
		ByteArrayOutputStream out = (ByteArrayOutputStream) this.out;
		try
		{
			// Flushes the DataOutputStream before reading the buffer; a failed flush is ignored.
			flush();
		} catch (Exception e)
		{
			//Nop
		}
		return out.toByteArray();
	}
	
	public int getByteCount()
	{
		ByteArrayOutputStream out = (ByteArrayOutputStream) this.out;
		try
		{
			flush();
		} catch (Exception e) {
			//Nop
		}
		return out.size();
	}
}
