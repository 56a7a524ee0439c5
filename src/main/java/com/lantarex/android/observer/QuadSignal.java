/*
 * Emits four values as a four-element ArrayList in argument order, which QuadSlot checks by size
 * and unpacks.
 */
package com.lantarex.android.observer;

import java.util.ArrayList;

public class QuadSignal<T1, T2, T3, T4>  extends Signal<QuadSlot<T1, T2, T3, T4>>{

	public void emitQuad(T1 v1, T2 v2, T3 v3, T4 v4){ 
		ArrayList<Object> result = new ArrayList<Object>(4);
		result.add(v1);
		result.add(v2);
		result.add(v3);
		result.add(v4);
		emit(result);
	}
}
