/*
 * Dispatches by calling the target's invoke directly on the caller's thread and ignores the
 * blocking flag. While the paused field is set, calls are appended to a queue instead, and
 * dispatch returns true either way.
 */
package com.lantarex.android.observer;

import java.util.LinkedList;

/**
 * QueueDispatcher will provide a mechanism for dispatching signal events later.
 *
 */
public class QueueDispatcher implements Dispatcher{
	
	private boolean paused = false;
	private LinkedList<QueuedCall> queue;
	
	private static class QueuedCall {
		public final Target target;
		public Object arg;
		
		public QueuedCall (Target t, Object a){
			this.target = t; this.arg = a;
		} 
	}
	
	public QueueDispatcher(){
		queue = new LinkedList<QueuedCall>();
	}
	
	@Override
	public boolean dispatch(Target t, Object invoke, boolean blocking) {
		if(paused){
			queue.add(new QueuedCall(t, invoke));
		} else t.invoke(invoke);
		
		return true;
	}

	
}
