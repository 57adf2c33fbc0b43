/*
 * Holds one callback, which is a no-op lambda until it is replaced.
 */
package landscape

class ListenerGroup {
    var callback: () -> Unit = {}
}
