package com.lantarex.android.util;

import android.view.MotionEvent;

import com.lantarex.android.c.geometry.Vector2;
import com.lantarex.android.gesture.TouchHandler;

public class MultiTouchHandler implements TouchHandler
{
	private TouchHandler.GestureListener listener;

	public MultiTouchHandler(TouchHandler.GestureListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Takes the pointer index from the action bits. Example: POINTER_DOWN for the second pointer,
	 * 0x0105, gives 1.
	 */
	public static int getPointerIndex(int action)
	{
		return (action & MotionEvent.ACTION_POINTER_ID_MASK)
			>> MotionEvent.ACTION_POINTER_ID_SHIFT;
	}

	@Override
	public boolean handleTouch(MotionEvent e)
	{
		boolean isFirstOrLast = false;
		Vector2<Float> pos;
		int num;

		int iAction = e.getAction();
		switch (iAction & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_UP:
				// Falls through on purpose, so both up actions share the index lookup;
				// isFirstOrLast then picks the callback.
				isFirstOrLast = true;
			case MotionEvent.ACTION_POINTER_UP:
				num = getPointerIndex(iAction);
				pos = new Vector2<Float>(e.getX(num), e.getY(num));
				if (isFirstOrLast)
					listener.onLastPointerUp(num, e.getPointerId(num), pos);
				else
					listener.onPointerUp(num, e.getPointerId(num), pos);
				break;

			case MotionEvent.ACTION_DOWN:
				// Falls through on purpose, in the same way as the up cases.
				isFirstOrLast = true;
			case MotionEvent.ACTION_POINTER_DOWN:
				num = getPointerIndex(iAction);
				pos = new Vector2<Float>(e.getX(num), e.getY(num));
				if (isFirstOrLast)
					listener.onFirstPointerDown(num, e.getPointerId(num), pos);
				else
					listener.onPointerDown(num, e.getPointerId(num), pos);
				break;

			case MotionEvent.ACTION_MOVE:
				// A move event carries every active pointer, so each one is reported with its
				// index and id, between the onMoveStart() and onMoveEnd() calls.
				num = e.getPointerCount();
				if (num > 0)
				{
					listener.onMoveStart();
					for (int idx = 0; idx < num; idx++)
					{
						pos = new Vector2<Float>(e.getX(idx), e.getY(idx));
						listener.onPointerMove(idx, e.getPointerId(idx), pos);
					}
					listener.onMoveEnd();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				listener.reset();
				break;
		}

		// Always returns true, so the view keeps receiving the rest of the gesture after the down
		// event.
		return true;
	}
}
