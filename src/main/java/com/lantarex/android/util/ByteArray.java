package com.lantarex.android.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Wraps the given array without copying it. Changes made through the caller's array or getBytes()
 * therefore alter equals, hashCode and ordering, even while the object sits in a hash collection.
 */
public final class ByteArray implements Comparable {
	private final byte[] bytes;

	@Override
	public int compareTo(Object o) {
		return compare((ByteArray) o);
	}

	public ByteArray(byte[] bytes) {
		if (bytes == null) {
		  throw new NullPointerException();
		}
		this.bytes = bytes;
	}

	public ByteArray(String string) {
		if (string == null) {
		  throw new NullPointerException();
		}
		byte[] tempByteArray = ArrayUtils.EMPTY_BYTES;
		// If UTF-8 is unavailable, the content falls back to an empty array instead of failing.
		try { tempByteArray = string.getBytes("UTF-8"); } catch (UnsupportedEncodingException e) { Logger.logWarning(this, e); }
		this.bytes = tempByteArray;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ByteArray) {
			return Arrays.equals(bytes, ((ByteArray)obj).bytes);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	/**
	 * Get the number of bytes stored by this object
	 * @return The number of bytes stored here
	 */
	public int size() {
		return bytes.length;
	}

	/**
	 * Get the actual byte array stored within this object
	 * @return An array containing the stored bytes
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Shorter arrays always sort first. Equal lengths compare byte by byte as signed values, so
	 * 0x80 (-128) sorts before 0x00.
	 */
	public int compare(ByteArray rhs) {
		if (bytes.length < rhs.bytes.length)
			return -1;
		
		if (rhs.bytes.length < bytes.length)
			return 1;
		
		for (int i = 0; i < bytes.length; ++i) {
			int cmp = bytes[i] - rhs.bytes[i];
			if (cmp != 0) {
				return cmp;
			}
		}
		
		return 0;
	}

	@Override
	public String toString() {
		try {
			return new String(bytes, "UTF-8");
		} catch(UnsupportedEncodingException ex) {
		  throw new Error(ex);
		}
	}

	/**
	 * Retrieve a String containing details about the byte array, suitable for logging and debugging
	 */
	public String toDebugString() {
		// An empty array prints "[]"; otherwise the trailing comma is replaced by the bracket,
		// e.g. "[1,2]".
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for(byte b : bytes) {
			sb.append(b).append(',');
		}
		if(sb.length() > 1)
			sb.replace(sb.length()-1, sb.length(), "]");
		else
			sb.append(']');
		return sb.toString();
	}

	public String toSummary() {
		return "ByteArray[" + bytes.length + "]";
	}

}
