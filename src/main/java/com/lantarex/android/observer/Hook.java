/*
 * Connects slot listeners to an emitter and groups each connection under the FlagStore state it
 * was made with. On emit, each listener in an enabled group goes to its Dispatcher, which calls
 * back invoke to run onEvent. Flag states are held weakly, so a group disappears once its state
 * object is collected; a static thread watches a reference queue and makes the affected hooks
 * expunge those entries. Connects and disconnects requested during an emit are queued, and the
 * outermost emit applies them when it finishes. Connect, disconnect, count and emit all
 * synchronize on the hook.
 */
package com.lantarex.android.observer;

import com.lantarex.android.util.Logger;
import com.lantarex.android.tuple.Pair;
import com.lantarex.android.tuple.Triple;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

public class Hook implements Target {

    /**
     * Receives each weak reference made in connectWith once its flag state has been collected.
     */
    private static final ReferenceQueue<FlagStore.FlagState> cleanupQueue = new ReferenceQueue<FlagStore.FlagState>();
    /**
     * Maps those references to the hooks that registered under them; it is synchronized because
     * connecting threads and the cleanup thread both use it. WeakReference keeps identity
     * equality, so only the same reference object finds its entry.
     */
    private static final Map<WeakReference<FlagStore.FlagState>, HashSet<Hook>> hooksByRef = Collections.synchronizedMap(new HashMap<WeakReference<FlagStore.FlagState>, HashSet<Hook>>());

    // Purges the registrations of flag states that have been garbage collected.
    private static final Thread cleanupThread = new Thread("HookCleanupThread") {
        public void run() {
            while (true) {
                try {
                    // Blocks until a collected state's reference is enqueued; each hook registered
                    // under it then expunges its stale groups.
                    WeakReference<FlagStore.FlagState> ref = (WeakReference<FlagStore.FlagState>) cleanupQueue.remove();

                    for (Hook h : hooksByRef.get(ref)) {

                        h.purgeStale();

                        // The reference's entry is removed as soon as one hook in its set reports
                        // zero listeners.
                        if (h.count() == 0) {
                            hooksByRef.remove(ref);
                        }

                    }

                } catch (InterruptedException ie) {
                   // An interrupt is only logged, and the loop goes back to waiting instead of
                   // exiting.
                   Logger.logWarning("HookCleanupThread", ie);
                }

            }
        }
    };

    static {
        // Starts once, when the class is initialized.
        cleanupThread.start();
    }

	private static final Dispatcher queueDispatcher;
	private static final Dispatcher uiDispatcher;
	/**
	 * Returns the shared QueueDispatcher, which calls targets directly on the emitting thread
	 * while it is not paused.
	 */
	public static Dispatcher getDispatcher( ){ return queueDispatcher;}
	static {
		queueDispatcher = new QueueDispatcher();
		uiDispatcher = new UiDispatcher();
	}
    
    // Connected slots, keyed by the flag state they were connected with.

    private WeakHashMap<FlagStore.FlagState, HashSet<Registration>> listeners = new WeakHashMap<FlagStore.FlagState, HashSet<Registration>>();

    /**
     * Set by disconnectAll during an emit; it stops the dispatch loops and makes the outermost
     * emit clear every group when it ends.
     */
    private boolean disconnectRequested = false;

    /**
     * Passed to each dispatch; with UiDispatcher, the emitting thread then waits for the main
     * thread to run the slot while emit still holds this hook's monitor.
     */
    private boolean blocking = false;

    /**
     * True while an emit is iterating. Connects and disconnects made during that time are queued,
     * so the HashSets being iterated are not changed, which would throw
     * ConcurrentModificationException.
     */
    private boolean dispatching = false;

    /**
     * Changes requested mid-emit, applied in order by the outermost emit; each list is created
     * lazily with room for three.
     */
    private ArrayList<Pair<FlagStore, SlotListener>> pendingRemovals;
    private ArrayList<Triple<FlagStore, SlotListener, Dispatcher>> pendingAdds;

    /**
     * When false, an emit made during another emit on this hook is dropped.
     */
    private boolean reentrant = true;

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    /**
     * Defaults to the UiDispatcher, so listeners run on the main thread, and at once when emit
     * itself is on the main thread.
     */
    public void connect(FlagStore flag, SlotListener listener) {
        connectWith(flag, listener, uiDispatcher);
    }

    public void connectWith(FlagStore flag, SlotListener listener, Dispatcher dispatcher) {
        synchronized (this) {
            if (flag == null) {
                throw new NullPointerException();
            }

            if (listener == null) {
                throw new NullPointerException();
            }

            // During an emit the request is queued, and the outermost emit replays it once
            // dispatch ends.
            if (!dispatching) {

                // Registered with the cleanup queue so the thread learns when this flag state is
                // collected.
                WeakReference<FlagStore.FlagState> ref = new WeakReference<FlagStore.FlagState>(flag.getState(), cleanupQueue);

                // Groups are keyed by the FlagState, not the FlagStore. After FlagStore.reset the
                // old group stays disabled, and new connects form a fresh group.
                HashSet<Registration> listeners = this.listeners.get(flag.getState());

                // The first listener for this state also records this hook in hooksByRef.
                if (listeners == null) {
                    listeners = new HashSet<Registration>();

                    this.listeners.put(flag.getState(), listeners);

                    HashSet<Hook> hooks = hooksByRef.get(ref);

                    if (hooks == null) {
                        hooks = new HashSet<Hook>();

                        hooksByRef.put(ref, hooks);
                    }

                    synchronized (this) {
                        hooks.add(this);
                    }
                }

                // Each connect adds a new Registration, and Registration uses identity equality,
                // so a listener connected twice receives each emit twice.
                Registration r = new Registration();
                r.receiver = listener;
                r.dispatcher = dispatcher;

                listeners.add(r);
            }else{
                queueAddition(new Triple<FlagStore, SlotListener, Dispatcher>(flag, listener, dispatcher));
            }
        }
    }

    /**
     * Totals the registrations across all flag states, e.g. two states with 2 and 3 listeners give
     * 5.
     */
    public synchronized int count() {
        int count = 0;

        for (HashSet<Registration> listeners : this.listeners.values()) {
            if (listeners != null) {
                count += listeners.size();
            }
        }

        return count;
    }

    public synchronized void disconnect(FlagStore flag, SlotListener listener) {
        if (flag == null) {
            throw new NullPointerException();
        }

        if (listener == null) {
            throw new NullPointerException();
        }

        if (!dispatching) {
            HashSet<Registration> listeners = this.listeners.get(flag.getState());

            if (listeners != null) {
                // Removes only the first registration whose receiver is this exact object, so a
                // listener connected twice needs two disconnects; the break also stops iteration
                // right after the removal.
                for (Registration r : listeners) {
                    if (r.receiver == listener) {
                        listeners.remove(r);
                        break;
                    }
                }

                // An emptied group is dropped so that count and emit no longer visit it.
                if (listeners.size() == 0) {
                    this.listeners.remove(flag.getState());
                }
            }
        } else{
            queueRemoval(new Pair<FlagStore, SlotListener>(flag, listener));
        }
    }

    public synchronized void disconnectAll() {
        // The clear is deferred; emit's loops check the flag and stop delivering to the remaining
        // listeners.
        if (dispatching) {
            disconnectRequested = true;
        } else {
            listeners.clear();
        }
    }

    public synchronized void emit(Object value) {
        if (!reentrant && dispatching) {
            return;
        }

        // Records whether this call runs inside another emit on the same hook, e.g. a slot
        // emitting again synchronously. Only the outermost call resets dispatching and applies the
        // queued changes.
        boolean nested = dispatching;
        dispatching = true;

        for (Map.Entry<FlagStore.FlagState, HashSet<Registration>> listeners : this.listeners.entrySet()) {

            if (disconnectRequested) {
                break;
            }

            // Disabled groups are skipped. The check repeats inside the loop, so a slot run
            // synchronously that disables its group or calls disconnectAll stops further delivery
            // at once.
            if (listeners.getKey().enabled) {
                for (Registration r : listeners.getValue()) {
                    if (!listeners.getKey().enabled || disconnectRequested) {
                        break;
                    }

                    SlotListener listener = r.receiver;
                    Dispatcher dispatcher = r.dispatcher;

                    // A fresh Invocation per listener carries the value and receiver through the
                    // dispatcher to invoke, possibly later and on another thread.
                    Invocation invoke = new Invocation();
                    invoke.arg = value;
                    invoke.receiver = listener;

                    dispatcher.dispatch(this, invoke, blocking);
                }
            }
        }

        // A nested emit leaves the flag and the queued changes to the pass it runs inside.
        if (nested) {
            return;
        }
        dispatching = false;

        // A disconnectAll requested mid-emit overrides queued removals, which are discarded;
        // queued additions are still applied below.
        if (disconnectRequested) {
            disconnectRequested = false;
            listeners.clear();
            if (pendingRemovals != null) {
                pendingRemovals.clear();
            }
        } else {
            while (pendingRemovals != null && !pendingRemovals.isEmpty()) {
                Pair<FlagStore, SlotListener> removal = pendingRemovals.remove(0);
                // Runs directly now because dispatching is false again.
                disconnect(removal.getFirst(), removal.getSecond());
            }
        }

        while(pendingAdds != null && !pendingAdds.isEmpty()){
            Triple<FlagStore, SlotListener, Dispatcher> add = pendingAdds.remove(0);
            // Adds run after removals, so a listener removed and then re-added during an emit ends
            // up connected.
            connectWith(add.getFirst(), add.getSecond(), add.getThird());
        }
    }

    // Accessing the WeakHashMap expunges the entries of collected keys.
    private synchronized void purgeStale() {
        listeners.get(null);
    }

    private void queueRemoval(Pair<FlagStore, SlotListener> flagToListener) {
        if (pendingRemovals == null) {
            pendingRemovals = new ArrayList<Pair<FlagStore, SlotListener>>(3);
        }

        pendingRemovals.add(flagToListener);
    }

    private void queueAddition(Triple<FlagStore, SlotListener, Dispatcher> flagToListenerToDispatcher) {
        if (pendingAdds == null) {
            pendingAdds = new ArrayList<Triple<FlagStore, SlotListener, Dispatcher>>(3);
        }

        pendingAdds.add(flagToListenerToDispatcher);
    }

    /**
     * Called by a dispatcher with the Invocation built in emit; it runs the receiver's onEvent
     * with this hook as the source.
     */
    public void invoke(Object arg) {
        Invocation invoke = (Invocation) arg;

        invoke.receiver.onEvent(this, invoke.arg);
    }


    /**
     * One connection: the listener and the dispatcher chosen for it at connect time.
     */
    private class Registration {
        Dispatcher dispatcher;
        SlotListener receiver;
    }

    /**
     * Payload that travels through a Dispatcher to invoke; it is package-visible so UiDispatcher
     * can inspect the receiver.
     */
    static class Invocation {
        SlotListener receiver;
        Object arg;
    }
}
