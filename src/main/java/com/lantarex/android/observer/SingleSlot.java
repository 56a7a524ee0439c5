/*
 * Passes the only element of a one-element ArrayList to handle; other arguments, including a bare
 * unwrapped value, are ignored.
 */
package com.lantarex.android.observer;

import java.util.ArrayList;

public abstract class SingleSlot<T1> extends SlotBase {

	public abstract void handle(T1 a);
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEvent(Hook hook, Object arg){
		if(arg instanceof ArrayList<?>){
			ArrayList<Object> result = (ArrayList<Object>) arg;
			if(result.size() == 1)
				handle((T1) result.get(0));
		}
	}
}
