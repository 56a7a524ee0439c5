/*
 * Base slot whose shouldDefer defaults to false; UiDispatcher queries it while deferring.
 */
package com.lantarex.android.observer;

public abstract class SlotBase implements SlotListener {
	public boolean shouldDefer( ) { return false; } 
}
