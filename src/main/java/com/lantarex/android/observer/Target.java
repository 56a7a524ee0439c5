/*
 * Callback a Dispatcher runs with the invocation object it was given.
 */
package com.lantarex.android.observer;

public interface Target {
    public void invoke(java.lang.Object invocation);
}
