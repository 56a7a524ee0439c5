/*
 * Wraps one value in a one-element list so SingleSlot can check its size.
 */
package com.lantarex.android.observer;

import java.util.ArrayList;

public class SingleSignal<T1> extends Signal<SingleSlot<T1>> {

	public void emitSingle(T1 value){
		ArrayList<T1> result = new ArrayList<T1>(1);
		result.add(value);
		emit(result);
	}
}
