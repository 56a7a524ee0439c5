/*
 * Receives each delivered event together with the Hook that emitted it.
 */
package com.lantarex.android.observer;

public interface SlotListener {
    public void onEvent(Hook hook, Object arg);
}
