/*
 * An Event that carries a delta value, kept in a public Java field that may later be set to null.
 */
package rs.lib.mp.event

class DeltaEvent(type: String?, delta: Any) : Event(type) {

    @JvmField
    var delta: Any? = null

    init {
        this.delta = delta
    }

}
