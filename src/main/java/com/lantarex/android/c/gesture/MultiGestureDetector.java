package com.lantarex.android.c.gesture;

import android.view.MotionEvent;

import com.lantarex.android.util.DelayedMessenger;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util.MultiTouchHandler;
import com.lantarex.android.gesture.TouchHandler;
import com.lantarex.android.gesture.ValueListener;
import com.lantarex.android.c.geometry.Triangle;
import com.lantarex.android.c.geometry.Vector2;
import com.lantarex.android.c.geometry.base.NumericPoint;

/**
 * Turns touch events of up to three pointers into taps, holds, drags, pans and scale gestures.
 */
public class MultiGestureDetector implements TouchHandler {

	private static final String logTag = MultiGestureDetector.class.getName();

	public static interface GestureCallback {
		/**
		 * A pointer has been touched on screen.
		 *
		 * @param pointer the state of the pointer
		 */
		void onPointerDown(PointerState pointer);

		/**
		 * Delivered for a pointer through the delayed MESSAGE_ON_PRESS message.
		 *
		 * @param pointer the state of the pointer
		 */
		void onPointerPress(PointerState pointer);

		/**
		 * A tap was detected.
		 */
		void onTapDown(int tapCount, int pointerCount, NumericPoint<Float> focus);

		/**
		 * A tap sequence is over.
		 */
		void onTapUp(int tapCount, int pointerCount, NumericPoint<Float> focus);

		/**
		 * Notify the callback that a hold (long tap) is detected
		 *
		 * @param pointer this notification is based on.
		 */
		void onHold(PointerState pointer);

		/**
		 * Starts a drag gesture.
		 *
		 * @param tapCount number of taps in a row before the initiating tap, none is 0, double is 1, etc.
		 * @param numPointers up to 3 (max) pointers touching screen.
		 */
		void onDragStart( int tapCount, int numPointers );

		/**
		 * Ends a drag gesture.
		 *
		 * @param tapCount number of taps in a row before the initiating tap, none is 0, double is 1, etc.
		 * @param numPointers up to 3 (max) pointers touching screen.
		 */
		void onDragEnd( int tapCount, int numPointers );

		/**
		 * Notification of a pan in progress with the focus and its movement since the previous update
		 *
		 * @param tapCount number of taps in a row before the initiating tap, none is 0, double is 1, etc.
		 * @param numPointers up to 3 (max) pointers touching screen.
		 * @param focus currently determined focus point
		 */
		void onPan( int tapCount, int numPointers, NumericPoint<Float> focus, float deltaHorizontal, float deltaVertical );

		/**
		 * Notification that a gesture in progress detected
		 */
		void onGestureStart();

		/**
		 * Notification that a gesture is ending.
		 */
		void onGestureEnd();

		/**
		 * Notification that a scale gesture is active
		 *
		 * @param focus currently determined focus point
		 * @param factorChange 1.0 : unchanged, change expected above 1.0 and below 1.0
		 */
		void onScale( NumericPoint<Float> focus, float factorChange );
	}

	public static class NoOpGestureCallback implements GestureCallback {

		@Override
		public void onPointerDown(PointerState pointer) {
			// NOP!
		}

		@Override
		public void onPointerPress(PointerState pointer) {
			// NOP!
		}

		@Override
		public void onHold(PointerState pointer) {
			// NOP
		}

		@Override
		public void onTapDown(int tapCount, int pointerCount, NumericPoint<Float> focus) {
			// NOP!
		}

		@Override
		public void onTapUp(int tapCount, int pointerCount, NumericPoint<Float> focus) {
			// NOP!
		}

		@Override
		public void onGestureStart() {
			// NOP!
		}

		@Override
		public void onScale(NumericPoint<Float> focus, float factorChange) {
			// NOP!
		}

		@Override
		public void onGestureEnd() {
			// NOP!
		}

		@Override
		public void onDragStart(int tapCount, int numPointers) {
			// NOP!
		}

		@Override
		public void onPan(int tapCount, int numPointers, NumericPoint<Float> focus, float deltaHorizontal,
				float deltaVertical) {
			// NOP!
		}

		@Override
		public void onDragEnd(int tapCount, int numPointers) {
			// NOP!
		}
	}

	/**
	 * The active mode. Only M_PAN, M_GESTURE and M_HOLD fire start and end callbacks in setState.
	 */
	private static final int M_NONE = 0;
	private static final int M_PAN = 1; // Panning with 1 or 2 fingers
	private static final int M_HOLD = 2; // Non-panning 1 finger
	private static final int M_GESTURE = 3; // Gesture with 2 or more fingers

	/**
	 * Taps in a row that end the sequence at release instead of waiting for MESSAGE_TAP_UP.
	 */
	private static final int M_EXPECT_COUNT = 2;

	private static final int MESSAGE_ON_HOLD = 4;
	private static final int MESSAGE_TAP_UP = 5;
	private static final int MESSAGE_ON_PRESS = 6;

	private int state = M_NONE;
	private int pointerCount = 0;
	/**
	 * Pointer count when the current mode began; 0 while in M_NONE.
	 */
	private int maxPointers = 0;
	/**
	 * Most pointers down at once in this sequence; it is reported with taps.
	 */
	private int peakPointers = 0;
	/**
	 * Taps before the current press: 0 for the first tap, 1 for a double tap.
	 */
	private int tapCount;
	private Vector2<Float> lastFocus;

	/**
	 * Pointers are packed at indices 0..pointerCount-1 in arrival order.
	 */
	private StatePointer[] pointers = new StatePointer[3];
	private TouchHandler dispatcher;
	private DelayedMessenger messageQueue;
	private GestureConfig thresholds;

	private GestureCallback callback;

	private int requiredTaps = M_EXPECT_COUNT;
	/**
	 * @param thresholds to use for making decisions on where to put the cursor, and how to treat taps
	 * @param callback to register events with.
	 */
	public MultiGestureDetector(GestureConfig thresholds,
			GestureCallback callback) {
		this.thresholds = thresholds;
		this.callback = callback;

		if (this.callback == null) {
			throw new RuntimeException("You must specify a MultiGestureListener!");
		}

		messageQueue = new DelayedMessenger(new MessageRouter());
		dispatcher = new MultiTouchHandler(new PointerListener());
	}

	@Override
	public boolean handleTouch(MotionEvent event) {
		return dispatcher.handleTouch(event);
	}

	/**
	 * In the event of a not recoverable condition, there may be partial data in here.  If so,
	 * reset everything.
	 */
	public void reset() {
		// setState runs before the pointers are cleared, so end callbacks still get the current
		// tapCount and maxPointers.
		setState(M_NONE);
		messageQueue.removeMessages(MESSAGE_TAP_UP);
		clearPointers();
		lastFocus = null;
	}

	/**
	 * The old mode ends before the new one starts. Setting the same mode again fires both
	 * callbacks again.
	 */
	private void setState(int newState) {
		switch (state) {
		case M_PAN :
			callback.onDragEnd( tapCount, maxPointers );
			break;
		case M_GESTURE :
			callback.onGestureEnd();
			break;
		}

		messageQueue.removeMessages(MESSAGE_ON_HOLD);
		messageQueue.removeMessages(MESSAGE_ON_PRESS);
		state = newState;
		if (state == M_NONE) {
			maxPointers = 0;
		} else {
			maxPointers = pointerCount;
			// Entering any mode cancels the pending tap, so a pan, hold or gesture never counts as
			// a tap.
			messageQueue.removeMessages(MESSAGE_TAP_UP);

			switch (state) {
			case M_PAN :
				callback.onDragStart( tapCount, maxPointers );
				break;
			case M_GESTURE :
				callback.onGestureStart();
				break;
			case M_HOLD :
				callback.onHold(pointers[0]);
				break;
			}
		}
	}

	private void notifyTapDown() {
		// The +1 makes a first tap report 1.
		callback.onTapDown(tapCount + 1, peakPointers, lastFocus);
	}

	private void notifyTapUp() {
		callback.onTapUp(tapCount + 1, peakPointers, lastFocus);
	}

	private void handlePointerDown(StatePointer pointer) {
		switch (state) {
		case M_NONE :
			// Only the first pointer starts the tap and hold timers. Any later pointer cancels a
			// pending hold.
			if (pointerCount == 1) {
				// A pending tap up means this press continues a tap sequence
				boolean hasTapUp = messageQueue.hasMessages(MESSAGE_TAP_UP);
				messageQueue.removeMessages(MESSAGE_TAP_UP);
				if (hasTapUp) {
					tapCount++;
				} else {
					tapCount = 0;
				}
				// The press counts as a tap only if the last pointer lifts before this fires.
				messageQueue.sendDelayed(MESSAGE_TAP_UP, null, thresholds.getTapTimeout());
				messageQueue.removeMessages(MESSAGE_ON_HOLD);
				messageQueue.sendDelayed(MESSAGE_ON_HOLD, null, thresholds.getPressTimeout() + thresholds.getHoldTimeout());
				break;
			}
			messageQueue.removeMessages(MESSAGE_ON_HOLD);
			break;
		}

		// onPointerPress arrives only if the pointer stays down past the press timeout with no mode
		// change. Lifting earlier cancels it.
		messageQueue.sendDelayed(MESSAGE_ON_PRESS, pointer, thresholds.getPressTimeout());

		callback.onPointerDown(pointer);
	}

	private void updateGesture() {
		if (state == M_NONE) {
			// Entering a gesture state using pan or scale
			if (pointerCount == 2 && tapCount == 0) {
				// The spans are squared. E.g. going from 100 to 110 apart gives a difference of
				// 2100, so the scale threshold is in squared units.
				float oldSpan = pointers[0].getStart().squaredDistance(pointers[1].getStart());
				float newSpan = pointers[0].getCurrent().squaredDistance(pointers[1].getCurrent());
				if ((Math.abs(newSpan - oldSpan) > thresholds.getScaleThreshold())) {
					// Pinching based off first two points
					setState(M_GESTURE);
				}
			} else if (startFocus().squaredDistance(currentFocus()) > thresholds.getPanThreshold()) {
				setState(M_PAN);
			}
		}

		// Update whatever is active (pan or gesture)
		if ( pointerCount == maxPointers) {
			switch (state) {
			case M_PAN :
				if ( pointerCount == maxPointers ) {
					Vector2<Float> current = currentFocus();
					Vector2<Float> previous = previousFocus();
					// Gives the latest focus minus the focus before it; e.g. (10,10) to (13,14)
					// gives 3, 4.
					callback.onPan( tapCount, pointerCount, current, 
								current.getX() - previous.getX(), current.getY() - previous.getY() );
				}
				break;
			case M_GESTURE :
				Vector2<Float> focus = currentFocus();
				// Span between the first two pointers at their latest locations
				float currentSpan = (float) Math.sqrt(pointers[0].getCurrent().squaredDistance(pointers[1].getCurrent()));
				// Span between them before the latest update
				float previousSpan = (float) Math.sqrt(pointers[0].getPrevious().squaredDistance(pointers[1].getPrevious()));
				// Skip when the earlier span is zero
				if ( previousSpan != 0 ) {
					// A ratio above 1 means spreading apart; e.g. 120 over 100 gives 1.2.
					callback.onScale( focus, currentSpan / previousSpan );
				}	
				break;
			}
		}

	}

	private void handlePointerUp(StatePointer pointer) {
		// Only the last pointer lifting ends the mode and may report a tap.
		if (pointerCount == 1) {
			messageQueue.removeMessages(MESSAGE_ON_HOLD);
			// M_NONE keeps MESSAGE_TAP_UP queued, so the check below still sees a pending tap.
			setState(M_NONE);

			if (messageQueue.hasMessages(MESSAGE_TAP_UP)) {
				notifyTapDown();
				
				// Once the required tap count is reached, the sequence ends now. Otherwise
				// MESSAGE_TAP_UP ends it when it fires.
				if (tapCount + 1 == requiredTaps) {
					messageQueue.removeMessages(MESSAGE_TAP_UP);
					notifyTapUp();
				}
			}
		}

		messageQueue.removeMessages(MESSAGE_ON_PRESS, pointer);
	}

	private boolean addPointer(StatePointer pointer) {
		// A fourth pointer or a repeated id is logged and rejected with false.
		if ( pointerCount < pointers.length ) {
			int indexOfPrevious = indexOfPointer(pointer.getId());
			if ( indexOfPrevious == -1 ) {
				pointers[pointerCount] = pointer;
				pointerCount++;
				return true;
			} else {
				Logger.logInfo( logTag, "MultiGestureDetector: ERROR: Pointer already added!" );
			}
		} else {
			Logger.logInfo( logTag, "MultiGestureDetector: ERROR: There is some kind of bug leading "
											+ "us to attempt to add too many pointers!" );
		}
		return false;
	}

	private StatePointer findPointer(int pointerId) {
		int foundIndex = indexOfPointer( pointerId );
		return foundIndex == -1 ? null : pointers[foundIndex];
	}

	private int indexOfPointer(int pointerId) {
		for(int i=0;i<pointerCount;i++) {
			if ( pointers[i].getId() == pointerId ) {
				return i;
			}
		}

		return -1;
	}

	private void clearPointers() {
		// Drop the references so released pointers can be collected
		for(int i=0;i<pointerCount;i++) {
			pointers[i] = null;
		}
		pointerCount = 0;
	}

	/**
	 * Later entries move down one slot, keeping arrival order; e.g. removing a from [a,b,c] leaves
	 * [b,c]. An unknown id changes nothing and returns false.
	 */
	private boolean removePointer(int pointerId) {
		boolean shift = false;
		for(int i=0;i<pointerCount;i++) {
			if ( shift ) {
				pointers[i-1] = pointers[i];
			}

			if ( shift || pointers[i].getId() == pointerId ) {
				shift = true;
			}
		}

		if (shift) {
			pointers[pointerCount - 1] = null;
		}
		
		if ( shift ) {
			pointerCount--;
		}

		return shift;
	}

	private Vector2<Float> getCurrentPosition(int pointerIndex) {
		return (pointerIndex >= 0 && pointerIndex < pointerCount) ? pointers[pointerIndex].getCurrent() : null;
	}

	private Vector2<Float> getPreviousPosition(int pointerIndex) {
		return (pointerIndex >= 0 && pointerIndex < pointerCount) ? pointers[pointerIndex].getPrevious() : null;
	}

	private Vector2<Float> getStartPosition(int pointerIndex) {
		return (pointerIndex >= 0 && pointerIndex < pointerCount) ? pointers[pointerIndex].getStart() : null;
	}

	/**
	 * The branch follows pointerCount, not which arguments are null. Zero pointers throws.
	 */
	private Vector2<Float> computeFocus(Vector2<Float> p1, Vector2<Float> p2, Vector2<Float> p3) {
		Vector2<Float> focus;
		switch (pointerCount) {
		case 1:
			focus = p1.copy();
			break;
		case 2:
			focus = p1.midpoint(p2);
			break;
		case 3:
			focus = new Triangle<Float>(p1, p2, p3).focus();
			break;
		default:
			throw new RuntimeException("MultiGestureDetector ERROR: Unsupported number of StatePointers in focus calculation!");
		}
		return focus;
	}

	/**
	 * Focus of the latest locations.
	 */
	private Vector2<Float> currentFocus() {
		return computeFocus(getCurrentPosition(0), getCurrentPosition(1),
				getCurrentPosition(2));
	}

	/**
	 * Focus of the locations before the latest update.
	 */
	private Vector2<Float> previousFocus() {
		return computeFocus(getPreviousPosition(0), getPreviousPosition(1),
				getPreviousPosition(2));
	}

	/**
	 * Focus of the start locations.
	 */
	private Vector2<Float> startFocus() {
		return computeFocus(getStartPosition(0), getStartPosition(1),
				getStartPosition(2));
	}

	private class MessageRouter implements ValueListener {

		@Override
		public void accept(int what, Object value) {
			switch (what) {
				case MESSAGE_ON_HOLD:
					// A hold is reported only for the first press of a sequence.
					if (tapCount == 0) {
						setState(M_HOLD);
					}
					break;
				case MESSAGE_TAP_UP:
					// If a pointer is still down when the timer fires, the tap up is dropped.
					if (pointerCount == 0) {
						notifyTapUp();
					}
					break;
				case MESSAGE_ON_PRESS:
					callback.onPointerPress((StatePointer) value);
					break;
				default:
					throw new RuntimeException("Unknown message " + what);
			}
		}
	}

	/**
	 * Handles the dispatcher callbacks. onFirstPointerDown and onPointerDown add a pointer;
	 * onLastPointerUp and onPointerUp lift one. onMoveStart clears moved, onPointerMove moves a
	 * pointer, and onMoveEnd applies the moves.
	 */
	public class PointerListener implements TouchHandler.GestureListener {
		/* Whether a tracked pointer moved during the current event */
		boolean moved;

		@Override
		public boolean onFirstPointerDown(int pointerIndex, int pointerId,
				Vector2<Float> position) {
			// Start over from a clean pointer state
			clearPointers();
			// Peak and focus start over along with the pointers.
			peakPointers = 0;
			lastFocus = null;

			return onPointerDown(pointerIndex, pointerId, position);
		}

		@Override
		public boolean onPointerDown(int pointerIndex, int pointerId,
				Vector2<Float> position) {
			// During a mode, a lifted pointer may be replaced, but the count cannot exceed the
			// count the mode began with.
			if ( pointerCount < 3 && (maxPointers == 0 || pointerCount < maxPointers)) {
				StatePointer pointer = new StatePointer(pointerId, position);
				addPointer( pointer );

				handlePointerDown(pointer);

				// Update peak additions...
				if (peakPointers <= pointerCount) {
					peakPointers = pointerCount;
					// Re-schedule the tap up message
					if ( peakPointers > 1 && messageQueue.hasMessages( MESSAGE_TAP_UP ) ) {
						messageQueue.removeMessages(MESSAGE_TAP_UP);
						messageQueue.sendDelayed(MESSAGE_TAP_UP, null, thresholds.getTapTimeout());						
					}
					lastFocus = currentFocus();
				}
				return true;
			} else {
				// No room, take no action.
				return false;
			}
		}

		@Override
		public boolean onLastPointerUp(int pointerIndex, int pointerId,
				Vector2<Float> position) {
			return onPointerUp(pointerIndex, pointerId, position);
		}

		@Override
		public boolean onPointerUp(int pointerIndex, int pointerId,
				Vector2<Float> position) {
			StatePointer pointer = findPointer(pointerId);
			if ( pointer != null ) {
				// This runs before removePointer, so pointerCount still includes the lifting
				// pointer for the check there.
				handlePointerUp(pointer);
				removePointer(pointerId);
			}
			return true;
		}

		@Override
		public boolean onMoveStart() {

			moved = false;
			return true;
		}

		@Override
		public boolean onPointerMove(int pointerIndex, int pointerId,
				Vector2<Float> position) {
			StatePointer pointer = findPointer(pointerId);
			if ( pointer != null ) {
				// Stays true if any pointer in the event moved.
				moved |= pointer.updateCoordinates(position.getX(), position.getY());
			}
			return true;
		}

		@Override
		public boolean onMoveEnd() {
			if (moved) {
				// The gesture is evaluated once, after all pointers in the event are updated.
				updateGesture();
			}

			return true;
		}

		@Override
		public void reset() {
			MultiGestureDetector.this.reset();
		}
		
	}
}
