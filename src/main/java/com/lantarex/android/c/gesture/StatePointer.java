package com.lantarex.android.c.gesture;

import com.lantarex.android.c.geometry.Vector2;

/**
 * Holds information about a pointer input.
 */
public class StatePointer extends PointerState {

	/**
	 * Construct a new StatePointer, identifiable by pointerId, starting at location position.
	 *
	 * @param pointerId to uniquely distinguish this pointer in the future.
	 * @param position where we should treat this pointer as being at.
	 */
	public StatePointer(int pointerId, Vector2<Float> position) {
		id = pointerId;
		// All three start as one copy of position, so no movement shows until the first update.
		start = position.copy();
		current = start;
		previous = current;
	}

	/**
	 * Updates pointer data based on position provided
	 *
	 * @param position the new location
	 * @return true if there was a move, false if this StatePointer was already at position.
	 */
	public boolean updatePosition(Vector2<Float> position) {
		// A repeat of the latest location leaves the history untouched and reports no move.
		if (!position.equals(current)) {
			// Shifts the history one step back; start keeps the starting location.
			previous = current;
			current = position.copy();

			return true;
		} else {
			return false;
		}
	}

	public boolean updateCoordinates(float x, float y) {
		return updatePosition(new Vector2<Float>(x, y));
	}
}
