package rs.lib.mp.pixi

/**
 * A display object with a size of its own (not measured from its children).
 */
interface SizedObject {
    var width: Float
    var height: Float

    fun setSize(w: Float, h: Float) {
        width = w
        height = h
    }
}
