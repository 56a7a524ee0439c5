package com.lantarex.android.gesture;

import android.view.MotionEvent;

import com.lantarex.android.c.geometry.Vector2;

public interface TouchHandler {
	
	public boolean handleTouch(MotionEvent event);
	
	/**
	 * Gesture callbacks get the pointer index, the pointer id and the position; what each boolean
	 * result means is up to the implementation.
	 */
	public interface GestureListener {

		public boolean onMoveStart();
		
		public boolean onMoveEnd();
		
		public boolean onPointerUp(int pointerIndex, int pointerId, Vector2<Float> position);
		
		public boolean onPointerMove(int pointerIndex, int pointerId, Vector2<Float> position);
		
		public boolean onPointerDown(int pointerIndex, int pointerId, Vector2<Float> position);
		
		public boolean onLastPointerUp(int pointerIndex, int pointerId, Vector2<Float> position);
		
		public boolean onFirstPointerDown(int pointerIndex, int pointerId, Vector2<Float> position);
		
		public void reset();
		
	}
	
}
