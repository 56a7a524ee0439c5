/*
 * Turns an untyped event into a typed five-argument call: onEvent unpacks an ArrayList of exactly
 * five values and passes them to handle in list order, and ignores any other argument.
 */
package com.lantarex.android.observer;

import java.util.ArrayList;

public abstract class QuintSlot<T1, T2, T3, T4, T5>  extends SlotBase {
	public abstract void handle(T1 v1, T2 v2, T3 v3, T4 v4, T5 v5);
	
	/**
	 * The casts are unchecked, so a value of the wrong type fails only when a subclass with
	 * concrete types receives it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onEvent(Hook hook, Object arg){
		if(arg instanceof ArrayList<?>){
			ArrayList<Object> result = (ArrayList<Object>) arg;
			if(result.size() == 5)
				handle((T1) result.get(0), (T2) result.get(1), (T3) result.get(2), (T4) result.get(3), (T5) result.get(4));
		}
	}
}
