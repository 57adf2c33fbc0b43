/*
 * Keeps a list of listeners for each event type. dispatchEvent stamps itself as the event's target
 * and calls the listeners for event.type in the order they were added.
 */
package rs.lib.mp.event

abstract class EventDispatcher {

    private val listenersByType = HashMap<String?, MutableList<EventListener<Any?>>>()

    fun addEventListener(type: String?, listener: EventListener<Any?>) {
        // A null type is a valid key, and emptied lists stay in the map, which is why hasListeners
        // also checks for emptiness.
        var listeners = listenersByType[type]
        if (listeners == null) {
            listeners = ArrayList<EventListener<Any?>>()
            listenersByType.put(type, listeners)
        }
        // There is no duplicate check, so a listener added twice is called twice per event, and
        // removeEventListener drops one occurrence at a time.
        listeners.add(listener)
    }

    fun dispatchEvent(event: Event): Boolean {
        val listeners = listenersByType[event.type]
        event.target = this
        if (listeners != null) {
            for (listener in listeners) {
                listener.onEvent(event)
            }
        }
        return true
    }

    fun hasListeners(type: String?): Boolean {
        val listeners = listenersByType[(type)]
        return (listeners != null) && !listeners.isEmpty()
    }

    fun removeEventListener(type: String?, listener: EventListener<Any?>) {
        val listeners = listenersByType.get(type)
        if (listeners != null) {
            listeners.remove(listener)
        }
    }
}
