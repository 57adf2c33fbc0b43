package football

import rs.lib.mp.pixi.Bitmap2

/** A ball that shows a shot left: its [view] turns by [speed] radians per ms. */
class SpinningBall {
    lateinit var view: Bitmap2
    var speed = 0f
}
