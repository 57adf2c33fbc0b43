package wind

import rs.lib.mp.event.Signal

/**
 * The wind a landscape shows: its speed in m/s (negative blows to the left). Parts that sway,
 * rustle or howl listen to onChange.
 */
class WindModel {
    val onChange = Signal<Any?>()
    private var speed = 0f

    fun getSpeed(): Float = speed

    fun setSpeed(value: Float) {
        if (speed == value) return
        speed = value
        onChange.dispatch(null)
    }
}
