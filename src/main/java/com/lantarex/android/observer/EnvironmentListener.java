package com.lantarex.android.observer;

/**
 * The lifecycle scope that slots are connected under: emits reach them while it is ready,
 * are dropped while it is paused, and dispose detaches every slot connected so far while the
 * listener stays usable for new connections.
 */
public class EnvironmentListener extends FlagStore implements FlagOwner {

	@Override
	public FlagStore getFlagStore( ){ return this; }

	public boolean isReady( ){ return isActive(); }

	public void initialize( ){ activate(); }

	public void pause( ){ deactivate(); }

	public void dispose( ){ reset(); }
}
