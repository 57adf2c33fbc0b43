package animation

/**
 * Reads and writes one named property of an untyped target, for tweens.
 */
abstract class PropertyAccessor(val name: String) {
    abstract fun get(ob: Any?): Any?
    abstract fun set(ob: Any?, value: Any?)
}
