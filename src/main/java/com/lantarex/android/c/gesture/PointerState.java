package com.lantarex.android.c.gesture;

import com.lantarex.android.c.geometry.Vector2;

/**
 * Holds information about a pointer input.
 */
public class PointerState {

	/**
	 * Id of the pointer this state belongs to.
	 */
	protected int index = 0;

	/**
	 * The pointer location before the most recent update.
	 */
	protected Vector2<Float> oldest = null;

	/**
	 * The most recent pointer location.
	 */
	protected Vector2<Float> previous = null;

	/**
	 * The pointer location at creation.
	 */
	protected Vector2<Float> current = null;

	/**
	 * Construct a new pointer state with all zero information
	 */
	protected PointerState() {
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Returns the stored reference, while getPrevious and getOldest return copies.
	 */
	public Vector2<Float> getCurrent() {
		return current;
	}

	/**
	 * Returns a copy of the latest location, so callers cannot change the history through it.
	 */
	public Vector2<Float> getPrevious() {
		return previous.copy();
	}

	/**
	 * Returns a copy of the location before the latest update.
	 */
	public Vector2<Float> getOldest() {
		return oldest.copy();
	}
}
