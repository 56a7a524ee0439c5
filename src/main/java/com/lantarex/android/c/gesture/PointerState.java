package com.lantarex.android.c.gesture;

import com.lantarex.android.c.geometry.Vector2;

/**
 * Holds information about a pointer input.
 */
public class PointerState {

	/**
	 * Id of the pointer this state belongs to.
	 */
	protected int id = 0;

	/**
	 * The pointer location before the most recent update.
	 */
	protected Vector2<Float> previous = null;

	/**
	 * The most recent pointer location.
	 */
	protected Vector2<Float> current = null;

	/**
	 * The pointer location at creation.
	 */
	protected Vector2<Float> start = null;

	/**
	 * Construct a new pointer state with all zero information
	 */
	protected PointerState() {
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns the stored reference, while getCurrent and getPrevious return copies.
	 */
	public Vector2<Float> getStart() {
		return start;
	}

	/**
	 * Returns a copy of the latest location, so callers cannot change the history through it.
	 */
	public Vector2<Float> getCurrent() {
		return current.copy();
	}

	/**
	 * Returns a copy of the location before the latest update.
	 */
	public Vector2<Float> getPrevious() {
		return previous.copy();
	}
}
