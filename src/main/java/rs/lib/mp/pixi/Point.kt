/*
 * Holds a mutable 2D float point; copyFrom overwrites both coordinates.
 */
package rs.lib.mp.pixi

class Point {
	@JvmField
	var x: Float = 0f
	@JvmField
	var y: Float = 0f

	fun copyFrom(ob: Point) {
		this.x = ob.x
		this.y = ob.y
	}

	constructor()

	constructor(x: Float, y: Float) {
		this.x = x
		this.y = y
	}
}
