package com.lantarex.android.observer;

/**
 * Owns the flag store that a signal files its connections under.
 */
public interface FlagOwner {
	FlagStore getFlagStore();
}
