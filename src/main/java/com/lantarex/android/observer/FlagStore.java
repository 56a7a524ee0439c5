package com.lantarex.android.observer;

/**
 * Holds the flag that enables or disables signal dispatch to the slots
 * connected with it.
 * 
 * @see Hook
 *
 */
class FlagStore {
	
	class FlagState {
		boolean enabled = true;
	}
	
	private FlagState state = new FlagState();
	
	/**
	 * Hooks key their connections by this object, not by the store, so replacing it detaches them.
	 */
	FlagState getState( ){ return state ;}
	
	// Disables the current state and starts over with a fresh, enabled one.
	void reset( ){
		// Deactivating first stops emits still iterating the old state; the new state has no
		// connections in any hook.
		deactivate();
		state = new FlagState();
	}
	
	void activate( ){ state.enabled = true; }
	void deactivate( ){ state.enabled = false; }
	boolean isActive( ){ return state.enabled; }
	
}
