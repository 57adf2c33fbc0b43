/*
 * Holds an ordered list of listeners and calls each, in the order added, with the value passed to
 * dispatch; one-time listeners are dropped after their first call. Removal while a dispatch runs
 * is deferred: the listener goes into removedDuringDispatch, is skipped for the rest of the pass
 * and is taken out of the list when the outermost dispatch ends, so the indices the loop walks
 * stay valid. With checkThreadEnabled, each public add, remove, clear and dispatch first runs
 * Clock's thread checker.
 */
package rs.lib.mp.event

import core.Clock
import core.Logger

open class MpSignal @JvmOverloads constructor(private val checkThreadEnabled: Boolean = false) {

  private fun checkThread() {
      if (!checkThreadEnabled) return
      val checker = Clock.threadChecker() ?: error("Required value was null.")
      checker.check()
  }

  /**
   * Maps each lambda passed to subscribe to the wrapper it was registered as, so hasFunction and
   * removeFunction can find it by the lambda alone.
   */
  private val listenerMap: MutableMap<(Any?) -> Unit, EventListener<Any?>> by lazy { mutableMapOf() }
  private val listeners: MutableList<EventListener<Any?>> by lazy { mutableListOf() }
  /**
   * Subset of listeners to drop after their next call; created on the first one-time add.
   */
  private var oneTimeListeners: MutableSet<EventListener<Any?>>? = null
  /**
   * Listeners waiting to be taken out when the outermost dispatch finishes; dispatch skips them.
   */
  private var removedDuringDispatch: MutableSet<EventListener<Any?>>? = null
  private var parent: MpSignal? = null
  private var dispatching: Boolean = false

  private fun addListenerInternal(listener: EventListener<Any?>, oneTime: Boolean) {
      if (oneTime) {
          var set = oneTimeListeners
          if (set == null) {
              set = HashSet()
              oneTimeListeners = set
          }
          set.add(listener)
          parent?.dispatch()
      }
      // Re-adding a listener that is waiting for removal just cancels the removal, so it keeps its
      // old place; any other duplicate is ignored with a warning, though a one-time add has
      // already marked it one-time.
      if (listeners.contains(listener)) {
          var removed = removedDuringDispatch
          if (removed != null && removed.contains(listener)) {
              removed.remove(listener)
              return
          }
          Logger.warn("MpSignal.add(), listener is already added")
          return
      }
      listeners.add(listener)
      parent?.dispatch()
  }

  /** Takes a listener of any event type; the dispatched events must be of that type. */
  @Suppress("UNCHECKED_CAST")
  fun addListener(listener: EventListener<out Any?>) {
      checkThread()
      addListenerInternal(listener as EventListener<Any?>, false)
  }

  fun subscribe(f: (Any?) -> Unit): Subscription {
      checkThread()
      val listener = asListener(f)
      // Subscribing the same lambda twice registers two distinct wrappers, but the map keeps only
      // the latest, so removeFunction then removes just that one.
      listenerMap[f] = listener
      addListenerInternal(listener, false)
      return Subscription(this, listener)
  }

  /** Adds [listener] (as addListener). */
  fun subscribe(listener: EventListener<out Any?>) = addListener(listener)

  fun register(listener: EventListener<out Any?>) = addListener(listener)

  fun unregister(listener: EventListener<out Any?>) = removeListener(listener)

  fun addOnceFunction(f: (Any?) -> Unit) {
      checkThread()
      // The wrapper is not stored in listenerMap, so hasFunction and removeFunction can't find it.
      addListenerInternal(asListener(f), true)
  }

  @Suppress("UNCHECKED_CAST")
  fun once(listener: EventListener<out Any?>) = addOnce(listener)

  fun addOnce(listener: EventListener<out Any?>) {
      checkThread()
      addListenerInternal(listener as EventListener<Any?>, true)
  }

  fun dispatch(event: Any? = null) {
      checkThread()
      // Saved so a nested dispatch from inside a listener leaves dispatching true and leaves the
      // cleanup to the outer call.
      val wasDispatching = dispatching
      dispatching = true
      var removed0: MutableSet<EventListener<Any?>>?
      // Listeners added during dispatch are not notified in this pass
      val size = listeners.size
      for (i in 0 until size) {
          val listener = listeners[i]
          removed0 = removedDuringDispatch
          if (removed0 != null && removed0.contains(listener)) continue
          listener.onEvent(event)
          // Example: with [A (one-time), B], A is called and moved from oneTimeListeners to
          // removedDuringDispatch, then B is called; the cleanup below leaves [B].
          val once = oneTimeListeners
          if (once != null) {
              if (once.remove(listener)) {
                  var removed = removedDuringDispatch
                  if (removed == null) {
                      removed = HashSet()
                      removedDuringDispatch = removed
                  }
                  removed.add(listener)
              }
              parent?.dispatch()
          }
      }
      if (event is Event) event.dispatchComplete()
      dispatching = wasDispatching
      removed0 = removedDuringDispatch
      // Only the outermost dispatch removes deferred listeners, since an inner one would shift the
      // indices that the outer loop is still using.
      if (!wasDispatching && removed0 != null && removed0.size != 0) {
          for (removed in removed0) {
              listeners.remove(removed)
          }
          removed0.clear()
      }
      parent?.dispatch()
  }

  fun hasListeners(): Boolean {
      val once = oneTimeListeners
      if (once != null && once.isNotEmpty()) return true
      return listeners.isNotEmpty()
  }

  fun hasFunction(f: (Any?) -> Unit): Boolean {
      return listenerMap[f] != null
  }

  /** Whether [listener] is among the listeners. */
  fun <E> has(listener: EventListener<E>): Boolean = hasListener(listener)

  fun hasListener(listener: EventListener<out Any?>): Boolean {
      return listeners.contains(listener)
  }

  @Suppress("UNCHECKED_CAST")
  fun removeListener(listener0: EventListener<out Any?>) {
      val listener = listener0 as EventListener<Any?>
      checkThread()
      // The one-time mark is dropped at once, even when removal from the list is deferred.
      oneTimeListeners?.remove(listener)
      if (dispatching) {
        var removed = removedDuringDispatch
        if (removed == null) {
            removed = HashSet()
            removedDuringDispatch = removed
        }
        removed.add(listener)
      } else {
          listeners.remove(listener)
          parent?.dispatch()
      }
  }

  /** The same as removeListener, under the name some callers use. */
  fun removeEventListener(listener: EventListener<out Any?>) = removeListener(listener)

  /** The same as addListener, under the name some callers use. */
  fun addEventListener(listener: EventListener<out Any?>) = addListener(listener)

  fun clear() {
      checkThread()
      if (dispatching) {
          // While dispatching, each call only adds to removedDuringDispatch, so this loop never
          // changes the list it walks.
          for (listener in listeners) {
              removeListener(listener)
          }
      } else {
          listeners.clear()
      }
      oneTimeListeners?.clear()
      parent?.dispatch()
  }

  /** Removes a function added with [subscribe]. */
  fun unsubscribe(f: (Any?) -> Unit) = removeFunction(f)

  fun unsubscribe(listener: EventListener<out Any?>) = removeListener(listener)

  fun removeFunction(f: (Any?) -> Unit) {
      checkThread()
      listenerMap.remove(f)?.let {
          removeListener(it)
      }
  }

  /** The same as clear(). */
  fun clear2() = clear()
}
