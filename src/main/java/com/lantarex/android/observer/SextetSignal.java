/*
 * Emits six values packed in order into an ArrayList sized for six, which goes to emit as a single
 * argument.
 */
package com.lantarex.android.observer;

import java.util.ArrayList;

public class SextetSignal<T1, T2, T3, T4, T5, T6>  extends Signal<SextetSlot<T1, T2, T3, T4, T5, T6>>{

	public void emitSextet(T1 v1, T2 v2, T3 v3, T4 v4, T5 v5, T6 v6){
		ArrayList<Object> result = new ArrayList<Object>(6);
		result.add(v1);
		result.add(v2);
		result.add(v3);
		result.add(v4);
		result.add(v5);
		result.add(v6);
		emit(result);
	}
}
