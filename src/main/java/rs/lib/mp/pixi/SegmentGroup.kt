/*
 * Outlines a rectangle from the origin to (width, height) with four segments two units wide. A is
 * the left edge, B the right, C the top and D the bottom. The setters move the shared corner
 * coordinates in place.
 */
package rs.lib.mp.pixi

class SegmentGroup: DisplayContainer() {
	private val segmentA = Segment()
	private val segmentB = Segment()
	private val segmentC = Segment()
	private val segmentD = Segment()

	init {
		addChild(segmentA)
		addChild(segmentB)
		addChild(segmentC)
		addChild(segmentD)

		children.forEach {
			(it as Segment).width = 2f
		}
	}

	/**
	 * The color is passed on to all four segments.
	 */
	override fun setColor(value: Int) {
			super.setColor(value)
			children.forEach {
				it.color = value
			}
		}

	var width = 0f
		set(value) {
			field = value
			segmentB.start.x = value
			segmentB.end.x = value
			segmentC.end.x = value
			segmentD.end.x = value
		}

	var height = 0f
		set(value) {
			field = value
			segmentA.end.y = value
			segmentB.end.y = value
			segmentD.start.y = value
			segmentD.end.y = value
		}

}
