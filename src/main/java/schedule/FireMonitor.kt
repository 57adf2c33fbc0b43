package schedule

import app.thunder.ColorTransformHelper
import app.thunder.TimeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment

/**
 * Tells whether a fire burns by a daily schedule of [FireEvent]s, at the local (solar) time of
 * the landscape's moment; [changeEvent] gets the event that switched it.
 */
class FireMonitor {
    val changeEvent = Signal<FireEvent>()

    /** The same signal as [changeEvent]. */
    val event: Signal<FireEvent>
        get() = changeEvent

    /** The same signal as [changeEvent], for listeners of any event. */
    @Suppress("UNCHECKED_CAST")
    val onFireEvent: Signal<Any?>
        get() = changeEvent as Signal<Any?>
    private var events: List<FireEvent> = emptyList()
    private var moment: ColorTransformHelper? = null
    private var timeMoment: Moment? = null
    @get:JvmName("stateValue")
    var state = "off"
        private set

    /** A monitor that follows the local time of [moment]. */
    constructor(moment: Moment) : this() {
        setMoment(moment)
    }

    constructor()

    private val momentListener = EventListener<DeltaEvent?> { e ->
        val d = e?.delta as? TimeDelta
        if (d == null || d.all || d.time) update()
    }

    fun getState(): String = state

    fun state(): String = state

    fun setEvents(value: List<FireEvent>) {
        events = value.sortedBy { it.hour }
        update()
    }

    fun setMoment(context: ColorTransformHelper) {
        moment?.onChange?.remove(momentListener)
        timeMoment?.onChange?.remove(timeListener)
        timeMoment = null
        moment = context
        context.onChange.add(momentListener)
        update()
    }

    /** The thread the monitor is made on (a landscape part's), where a moment's change reaches it. */
    private val thread = core.Clock.thread()

    private val timeListener = EventListener<Any?> { thread.runOrPost { update() } }

    /** Follows the local time of [value] instead of a landscape context. */
    fun setMoment(value: Moment) {
        moment?.onChange?.remove(momentListener)
        moment = null
        timeMoment?.onChange?.remove(timeListener)
        timeMoment = value
        value.onChange.add(timeListener)
        update()
    }

    /** Local solar hour 0..24 of the moment: UTC hour moved by the longitude (15 degrees an hour). */
    fun localHour(): Float {
        timeMoment?.let { return (Math.floorMod(it.getLocalTimeMs(), DAY_MS) / 3_600_000.0).toFloat() }
        val c = moment ?: return 0f
        val utcHours = (c.sky.time % DAY_MS) / 3_600_000.0
        val h = (utcHours + c.sky.position.longitude / 15.0) % 24.0
        return (if (h < 0) h + 24.0 else h).toFloat()
    }

    /** The event in force at [hour]: the last one at or before it, or else yesterday's last. */
    fun eventAt(hour: Float): FireEvent? {
        if (events.isEmpty()) return null
        return events.lastOrNull { it.hour <= hour } ?: events.last()
    }

    private fun update() {
        if (moment == null && timeMoment == null) return
        val e = eventAt(localHour()) ?: return
        if (e.state == state) return
        state = e.state
        changeEvent.dispatch(e)
    }

    fun dispose() {
        moment?.onChange?.remove(momentListener)
        moment = null
        timeMoment?.onChange?.remove(timeListener)
        timeMoment = null
        events = emptyList()
    }

    companion object {
        private const val DAY_MS = 86_400_000L
    }
}
