/*
 * Keeps a list of listeners and calls them in order on dispatch. It also supports one-time
 * listeners and removal while a dispatch is running. A listener removed during a dispatch goes
 * into pendingRemoval: the loop skips it, and the outermost dispatch drops it from the list once
 * it ends. List changes are made under synchronized(this).
 */
package app.values

import core.Logger as DebugLog
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.asListener
import rs.lib.mp.thread.ThreadManager

open class RewardState {
    /**
     * While false, checkThread returns at once. When true, it asks the thread ThreadManager
     * reports as current to assert the caller.
     */
    private var threadCheck = false
    private var dispatching = false
    private val listeners = ArrayList<EventListener<Any?>>()
    // Listeners removed while dispatching; dropped once the dispatch is over
    private val pendingRemoval = HashSet<EventListener<Any?>>()
    private val oneTimeListeners = HashSet<EventListener<Any?>>()

    private fun checkThread() {
        if (!threadCheck) return
        val thread = ThreadManager.current()
        thread?.assertThread()
    }

    /**
     * Re-adding a listener that waits in pendingRemoval only cancels its removal. Re-adding one
     * that is still present logs a warning and a stack trace instead of adding a second copy. The
     * once flag is recorded in both cases.
     */
    private fun addInternal(listener: EventListener<Any?>, once: Boolean) {
        checkThread()
        synchronized (this) {
            if (once) {
                oneTimeListeners.add(listener)
            }
            if (listeners.contains(listener)) {
                if (pendingRemoval.contains(listener)) {
                    pendingRemoval.remove(listener)
                } else {
                    DebugLog.warn("Signal.add(), listener is already added")
                    DebugLog.dumpStack()
                }
            } else {
                listeners.add(listener)
            }
        }
    }

    fun addFunction(listener: (Any?) -> Unit) {
        this.addListener(asListener(RewardState.LambdaListener(listener)))
    }

    fun addListener(listener: EventListener<Any?>) {
        this.addInternal(listener, false)
    }

    /**
     * The unchecked casts let listeners of any data type be stored in the Any? list.
     */
    @Suppress("UNCHECKED_CAST")
    fun add(listener: EventListener<out Any?>) = addListener(listener as EventListener<Any?>)

    @Suppress("UNCHECKED_CAST")
    fun remove(listener: EventListener<out Any?>) = removeListener(listener as EventListener<Any?>)

    /** Makes [listener] the only listener; null leaves none. */
    fun setListener(listener: EventListener<Any?>?) {
        clear()
        if (listener != null) addListener(listener)
    }

    fun addOnce(listener: EventListener<Any?>?) {
        if (listener != null) {
            this.addInternal(listener, true)
        }

    }

    fun notifyValueChanged(value: Any?) {
        this.dispatch(value)
    }

    fun notifyListeners() = dispatch(null)

    fun dispatchEmpty() {
        this.dispatch()
    }

    fun onEvent(data: Any? = null) = dispatch(data)

    /**
     * n is read before the loop, so listeners added during the dispatch wait for the next one. For
     * example, with [A, B, C], if A removes B, B lands in pendingRemoval, is skipped, and is
     * dropped after the loop.
     */
    fun dispatch(data: Any? = null) {
        checkThread()
        val wasDispatching: Boolean
        synchronized (this) {
            wasDispatching = dispatching
            dispatching = true
        }

        val n = listeners.size

        for (i in 0 until n) {
            val listener = listeners.get(i)
            if (!pendingRemoval.contains(listener)) {
                listener.onEvent(data)
                // A one-time listener is removed after its first call
                if (oneTimeListeners.remove(listener)) {
                    pendingRemoval.add(listener)
                }
            }
        }

        // An Event is told the dispatch is complete only after every listener has run.
        if (data is Event) {
            data.dispatchComplete()
        }

        checkThread()
        synchronized(this) { 
            // A nested dispatch leaves the removals to the outer one, whose loop still walks the
            // list by index.
            dispatching = wasDispatching
            if (!wasDispatching && pendingRemoval.size != 0) {
                for (listener in pendingRemoval) {
                    listeners.remove(listener)
                }

                pendingRemoval.clear()
            }

        }
    }

    /**
     * During a dispatch, this still returns true for a listener that is pending removal.
     */
    fun hasListener(listener: EventListener<Any?>): Boolean {
        return listeners.contains(listener)
    }

    /**
     * Outside a dispatch the listener goes at once. During one it is only marked, so the index
     * loop in dispatch is not disturbed.
     */
    fun removeListener(listener: EventListener<Any?>) {
        checkThread()
        synchronized(this) { 
            oneTimeListeners.remove(listener)
            if (!dispatching) {
                listeners.remove(listener)
            } else {
                pendingRemoval.add(listener)
            }
        }
    }

    /**
     * During a dispatch, every current listener is marked, so the ones the loop has not reached
     * yet are skipped.
     */
    fun clear() {
        checkThread()
        synchronized(this) {
            // During a dispatch the removal is deferred, as in removeListener.
            if (!dispatching) {
                listeners.clear()
            } else {
                pendingRemoval.addAll(listeners)
            }
            oneTimeListeners.clear()
        }
    }

    fun removeAll() = clear()

    /** Drops the pending listeners: nothing waits on this any more. */
    fun cancel() = clear()

    /**
     * Adapts a plain lambda to the function type that asListener wraps.
     */
    private class LambdaListener(private val listener: (Any?) -> Unit) : (Any?) -> Unit {
        fun call(data: Any?) {
            this.listener.invoke(data)
        }

        override fun invoke(data: Any?) {
            call(data)
        }
    }
}
