/*
 * Unpacks a two-element ArrayList into handle with unchecked casts; any other argument, or a list
 * of another size, is silently ignored.
 */
package com.lantarex.android.observer;

import java.util.ArrayList;

public abstract class PairSlot<T1, T2> extends SlotBase {

	public abstract void handle(T1 v1, T2 v2);
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEvent(Hook hook, Object arg){
		if(arg instanceof ArrayList<?>){
			ArrayList<Object> result = (ArrayList<Object>) arg;
			if(result.size() == 2)
				handle((T1) result.get(0), (T2) result.get(1));
		}
	}
}
