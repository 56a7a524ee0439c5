/*
 * Emits three values as a three-element ArrayList, the exact size TripleSlot requires before
 * calling handle.
 */
package com.lantarex.android.observer;

import java.util.ArrayList;

public class TripleSignal<T1, T2, T3>  extends Signal<TripleSlot<T1, T2, T3>>{


	public void emitTriple(T1 v1, T2 v2, T3 v3){
		ArrayList<Object> result = new ArrayList<Object>(3);
		result.add(v1);
		result.add(v2);
		result.add(v3);
		emit(result);
	}
}
