package com.lantarex.android.observer;

import com.lantarex.android.util.Logger;

import java.util.LinkedList;

/**
 * Signal will dispatch signal data on emit to connected slots.
 * 
 * For convenient use per event style (i.e., some callbacks require one parameter, others will require two), use the included
 * generic SlotType abstraction to identify the given Type through a given signal emit system.
 * 
 *
 * @param <SlotType> used for the enforcement of given proper slot callback invocation
 */

public class Signal<SlotType extends SlotBase> extends Hook {

	
	
	private boolean paused = false;
	/**
	 * Non-null exactly while paused; it holds emitted values in arrival order.
	 */
	private LinkedList<Object> queue;
	
	protected SlotHandler<SlotType> handler;
	public interface SlotHandler<SlotType> {
		public void handle( SlotType slotValue );
	}

	public Signal( ){
		
	}
	
	public Signal(SlotHandler<SlotType> handler){
		this.handler = handler;
	}
	
	protected void deliver(SlotType slotValue){
		if(null != handler)
			handler.handle(slotValue);
	}
	
	public void emitTo(FlagOwner user, SlotType slot) {
		connect(user.getFlagStore(), slot);
	}
	
	public void emitToWith(FlagOwner user, SlotType slot, Dispatcher dispatcher) {
		connectWith(user.getFlagStore(), slot, dispatcher);
	}
	
	/**
	 * Connects the slot, then passes that same slot object straight to the handler, if one is set.
	 */
	public void emitAndDeliver(FlagOwner user, SlotType slot){
		connect(user.getFlagStore(), slot);
		deliver(slot);
	}
	
	public void disconnectFrom(FlagOwner user, SlotType slot){
		disconnect(user.getFlagStore(), slot);
	}
	
	public void clear(){ disconnectAll(); }
	
	public void pause(){
		if(!paused){
			Logger.logInfo(this, "Pausing signal.");
			
			queue = new LinkedList<Object>();
			paused = true;
		}
	}
	
	public void resume(){
		if(paused){
			Logger.logInfo(this, "Resuming signal.");
			
			// Cleared before the replay, so values emitted during the replay are delivered
			// immediately instead of being queued again.
			paused = false;
			for(Object o : queue){
				super.emit(o);
			}
			// A slot may have paused the signal again during the replay; its new queue stays.
			if(!paused)
				queue = null;
		}
	}
	
	@Override
	public void emit(Object arg){
		if(paused){
			Logger.logInfo(this, "Queueing signal event.");
			queue.add(arg);
		} else super.emit(arg);
	}
}
