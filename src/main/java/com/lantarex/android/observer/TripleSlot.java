/*
 * Unpacks a three-element ArrayList into handle with unchecked casts; non-list arguments and lists
 * of any other size are dropped without error.
 */
package com.lantarex.android.observer;

import java.util.ArrayList;

public abstract class TripleSlot<T1, T2, T3> extends SlotBase {
	public abstract void handle(T1 v1, T2 v2, T3 v3);
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEvent(Hook hook, Object arg){
		if(arg instanceof ArrayList<?>){
			ArrayList<Object> result = (ArrayList<Object>) arg;
			if(result.size() == 3)
				handle((T1) result.get(0), (T2) result.get(1), (T3) result.get(2));
		}
	}
}
