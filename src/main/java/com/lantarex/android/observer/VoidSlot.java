/*
 * Slot that ignores the emitted argument and simply calls perform.
 */
package com.lantarex.android.observer;

public abstract class VoidSlot extends SlotBase{

	public abstract void perform( );
	
	@Override
	public void onEvent(Hook hook, Object arg){
		perform();
	}
	
}
