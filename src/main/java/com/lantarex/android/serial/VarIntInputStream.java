/*
 * Reads, from a byte array, the format that VarIntOutputStream writes. readVarInt decodes length
 * prefixes; readByteArray and readString take that many following bytes; readCompressed reads an
 * expanded size, a stored size and the stored bytes, inflating them only when stored is smaller
 * than expanded.
 */
package com.lantarex.android.serial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class VarIntInputStream
	extends DataInputStream
{
	public VarIntInputStream(byte[] raw)
	{
		super(new ByteArrayInputStream(raw));
	}

	// Reads 7-bit groups, most significant first, while the high bit is set.
	public int readVarInt()
		throws IOException
	{
		int value = 0;
		int tmp = 0;
		do
		{
			tmp = readUnsignedByte();
			// Example: bytes 0x82, 0x2C give 2, then (2 << 7) | 44 = 300.
			value = (value << 7) | (tmp & 0x7F);
		} while ((tmp & 0x80) == 0x80);
		return value;
	}

	public byte[] readByteArray()
		throws IOException
	{
		int size = readVarInt();
		// A declared size larger than the bytes left in the array fails before anything is
		// allocated.
		if(size < 0 || available() < size)
		{
			throw new IOException("Data size mismatch");
		}
		
		byte[] bytes = new byte[size];
		read(bytes);
		return bytes;
	}

	public String readString()
		throws IOException
	{
		return new String(readByteArray(),"UTF-8");
	}

	public byte[] readCompressed()
		throws IOException
	{
		int expanded = readVarInt();
		int compressed = readVarInt();
		Inflater inflater = new Inflater();
		if(expanded < 0 || compressed < 0 || available() < compressed)
		{
			inflater.end();
			throw new IOException("Data size mismatch.");
		}
		byte[] raw = new byte[compressed];
		byte[] bytes;
		read(raw);
		// Equal sizes mean writeCompressed stored the bytes raw; a smaller stored size means
		// deflate data.
		if(compressed < expanded)
		{
			inflater.setInput(raw);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int size = 0;
			try
			{
				// Inflates in 4 KB chunks until the inflater yields nothing more; the output must
				// match expanded exactly and leave no input unread, or the data is rejected.
				while(size <= expanded)
				{
					int count = inflater.inflate(chunk);
					if(count == 0)
					{
						break;
					}
					out.write(chunk, 0, count);
					size += count;
				}
			} catch (DataFormatException e)
			{
				inflater.end();
				throw new IOException(e);
			}
			bytes = out.toByteArray();
			if(size != expanded || inflater.getRemaining() > 0)
			{
				inflater.end();
				throw new IOException("Data size mismatch.");
			}
		} else
		{
			// Data was stored uncompressed
			bytes = raw;
		}
		
		// Every path, including the error paths, ends the inflater to release its native memory.
		inflater.end();
		return bytes;
	}
}
