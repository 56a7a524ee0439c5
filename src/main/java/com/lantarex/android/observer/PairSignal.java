/*
 * Emits two values packed as a two-element ArrayList, the shape PairSlot unpacks.
 */
package com.lantarex.android.observer;

import java.util.ArrayList;

public class PairSignal<T1, T2>  extends Signal<PairSlot<T1, T2>>{


	public void emitPair(T1 v1, T2 v2){
		ArrayList<Object> result = new ArrayList<Object>(2);
		result.add(v1);
		result.add(v2);
		emit(result);
	}
}
