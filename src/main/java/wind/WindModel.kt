package wind

import app.thunder.ColorTransformHelper
import app.thunder.TimeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * The wind a landscape shows: its speed in m/s (negative blows to the left). Parts that sway,
 * rustle or howl listen to onChange. Attached to a landscape context, it follows the wind of the
 * context's weather while played ([isPlay]); unknown wind counts as calm.
 */
class WindModel {
    val onChange = Signal<Any?>()
    private var speed = 0f
    private var context: ColorTransformHelper? = null

    private val contextListener = EventListener<DeltaEvent?> { e ->
        val d = e?.delta as? TimeDelta
        if (d == null || d.all || d.weather) update()
    }

    /** While false the speed stays as it is; turning it on catches up with the weather. */
    var isPlay = false
        set(value) {
            if (field == value) return
            field = value
            if (value) update()
        }

    fun getSpeed(): Float = speed

    fun setSpeed(value: Float) {
        if (speed == value) return
        speed = value
        onChange.dispatch(null)
    }

    fun attach(context: ColorTransformHelper) {
        if (this.context === context) return
        this.context?.onChange?.remove(contextListener)
        this.context = context
        context.onChange.add(contextListener)
        update()
    }

    private fun update() {
        val c = context ?: return
        if (!isPlay) return
        setSpeed(c.windSpeed)
    }

    fun setContext(context: ColorTransformHelper) = attach(context)

    fun setPlaying(value: Boolean) {
        isPlay = value
    }

    fun dispose() {
        context?.onChange?.remove(contextListener)
        context = null
        onChange.clear()
    }
}
