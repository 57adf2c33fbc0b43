/*
 * Mutable 2D float point; @JvmField exposes x and y as plain Java fields, and set and copyFrom
 * update them in place.
 */
package rs.lib.mp.pixi

class Point2 {
    @JvmField
    var x = 0f

    @JvmField
    var y = 0f

    constructor()

    constructor(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun copyFrom(p: Point2) {
        x = p.x
        y = p.y
    }

    override fun toString(): String {
        return "x=$x, y=$y"
    }
}
