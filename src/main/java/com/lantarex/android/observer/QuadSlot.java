/*
 * Calls handle only for an ArrayList of exactly four elements; the casts are unchecked, so a
 * mismatched element type fails with ClassCastException once a typed subclass receives it.
 */
package com.lantarex.android.observer;

import java.util.ArrayList;

public abstract class QuadSlot<T1, T2, T3, T4>  extends SlotBase {
	public abstract void handle(T1 v1, T2 v2, T3 v3, T4 v4);
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEvent(Hook hook, Object arg){
		if(arg instanceof ArrayList<?>){
			ArrayList<Object> result = (ArrayList<Object>) arg;
			if(result.size() == 4)
				handle((T1) result.get(0), (T2) result.get(1), (T3) result.get(2), (T4) result.get(3));
		}
	}
}
