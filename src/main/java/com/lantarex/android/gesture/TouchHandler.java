package com.lantarex.android.gesture;

import android.view.MotionEvent;

import com.lantarex.android.c.geometry.Vector2;

public interface TouchHandler {
	
	public boolean handleTouch(MotionEvent navigationMotionEvent);
	
	/**
	 * Gesture callbacks get integer coordinates plus a float velocity vector; what each boolean
	 * result means is up to the implementation.
	 */
	public interface GestureListener {

		public boolean isActive();
		
		public boolean isEnabled();
		
		public boolean onDoubleTap(int x, int y, Vector2<Float> velocity);
		
		public boolean onLongPress(int x, int y, Vector2<Float> velocity);
		
		public boolean onScaleStart(int x, int y, Vector2<Float> velocity);
		
		public boolean onScale(int x, int y, Vector2<Float> velocity);
		
		public boolean onScroll(int x, int y, Vector2<Float> velocity);
		
		public void reset();
		
	}
	
}
