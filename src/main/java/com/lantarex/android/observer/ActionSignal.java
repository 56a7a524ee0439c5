/*
 * Signal with no payload: fire emits null, and VoidSlot ignores that argument when it calls
 * perform.
 */
package com.lantarex.android.observer;

public class ActionSignal extends Signal<VoidSlot> {

	public ActionSignal(){
		super();
	}
	
	public ActionSignal(SlotHandler<VoidSlot> handler) {
		super(handler);
	}
	
	public void fire( ){
		emit(null);
	}
}
