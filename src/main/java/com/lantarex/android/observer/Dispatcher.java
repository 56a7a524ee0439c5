package com.lantarex.android.observer;

/**
 * Both implementations shown return true, except UiDispatcher when interrupted while blocking.
 * QueueDispatcher ignores blocking, and
 * UiDispatcher honors it only when called off the main thread.
 */
public interface Dispatcher {
    /**
     * Request that the given Target be called with the given invocation object.
     * 
     * 
     * @param t The target to be invoked
     * @param invoke The arguments to pass to the given target t
     * @param blocking is a flag determining whether the call should be blocking or not.
     */
    public boolean dispatch(Target t, Object invoke, boolean blocking);

    
}
