/*
 * Emits five values as a five-element ArrayList in argument order; null arguments are kept, so the
 * size stays five.
 */
package com.lantarex.android.observer;

import java.util.ArrayList;

public class QuintSignal<T1, T2, T3, T4, T5>  extends Signal<QuintSlot<T1, T2, T3, T4, T5>>{

	public void emitQuint(T1 v1, T2 v2, T3 v3, T4 v4, T5 v5){
		ArrayList<Object> result = new ArrayList<Object>(5);
		result.add(v1);
		result.add(v2);
		result.add(v3);
		result.add(v4);
		result.add(v5);
		emit(result);
	}
}
