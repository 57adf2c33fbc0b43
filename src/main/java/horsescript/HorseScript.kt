package horsescript

import animal.Horse
import script.YachtMover

/**
 * A script of a horse; it runs as the horse's script (or in a series of them), ticked by the
 * horse. Distances are in landscape units, scaled on the screen by the horse's unitScale.
 */
abstract class HorseScript(val horse: Horse) : YachtMover() {
    companion object {
        /** Walking speed, landscape units a second. */
        const val WALK_SPEED = 25f
    }
}
