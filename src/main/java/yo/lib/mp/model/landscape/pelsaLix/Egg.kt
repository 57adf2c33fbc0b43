package yo.lib.mp.model.landscape.pelsaLix

import random.Random2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * One egg of the hunt, number [index], hidden in the landscape [landscapeId]; finding it tells
 * its model.
 */
class Egg internal constructor(private val model: PelsaLixModel, val index: Int, val landscapeId: String) {
    var isFound = false
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(Event(Event.CHANGE))
            if (value) model.eggFound(this)
        }

    /** Told when the egg is found or hidden again. */
    val onChange = Signal<Any?>()

    /** The paint of the shell, 0xRRGGBB; a spotted egg is white with spots of [spotColor]. */
    val color: Int
    val spotsVisible: Boolean
    val spotColor: Int

    init {
        val paint = PAINTS[(Random2.nextFloat() * PAINTS.size).toInt()]
        spotsVisible = Random2.nextFloat() < 0.3f
        color = if (spotsVisible) 0xffffff else paint
        spotColor = paint
    }

    internal fun clearFound() {
        isFound = false
    }

    companion object {
        private val PAINTS = intArrayOf(0xe53935, 0x1e88e5, 0x43a047, 0xfdd835, 0x8e24aa, 0xfb8c00)
    }
}
