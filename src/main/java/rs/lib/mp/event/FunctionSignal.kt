package rs.lib.mp.event

/**
 * A Signal that also takes plain functions (e.g. function references such as ::onTick); the same
 * (equal) function removes it again.
 */
@Suppress("UNCHECKED_CAST")
open class FunctionSignal<T> : Signal<T>() {
    fun add(f: (T) -> Unit) {
        subscribe(f as (Any?) -> Unit)
    }

    fun remove(f: (T) -> Unit) {
        unsubscribe(f as (Any?) -> Unit)
    }

    fun listen(f: (T) -> Unit) = add(f)

    fun unlisten(f: (T) -> Unit) = remove(f)

    fun has(f: (T) -> Unit): Boolean = hasFunction(f as (Any?) -> Unit)

}
