/*
 * Callback taking an int value number and an untyped value object.
 */
package com.lantarex.android.gesture;

public interface ValueListener {

	public void accept(int valueNum, Object value);
	
}
