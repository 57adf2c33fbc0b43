package doors

import app.thunder.ColorTransformHelper
import landscape.LandscapePart
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import util.RangeUtils

/**
 * The lit room of [house]: at night its windows and doors glow while the local hour is between
 * [dayLevel] and [nightLevel] (a range that may wrap past midnight, e.g. 9 to 1 for a cafe).
 * [dayNight] tells the room's look, and its onChange when the look flips while attached.
 */
class WindowAnimation(private val house: LandscapePart, val texturePatchIndex: Int = 0) {
    /** The hour the room's light comes on. */
    var dayLevel = 0f

    /** The hour the room's light goes off. */
    var nightLevel = 24f

    inner class DayNight {
        val onChange = Signal<Any?>()

        /** The room shows its night (lit) look. */
        val isNight: Boolean
            get() = computeNight()
    }

    val dayNight = DayNight()

    /** The start hour as the garland houses set it ([dayLevel]). */
    var size: Float
        get() = dayLevel
        set(value) { dayLevel = value }

    /** The end hour as the garland houses set it ([nightLevel]). */
    var offset: Float
        get() = nightLevel
        set(value) { nightLevel = value }

    /** The hours as the second-line houses set them ([dayLevel], [nightLevel]). */
    var startValue: Float
        get() = dayLevel
        set(value) { dayLevel = value }

    var endValue: Float
        get() = nightLevel
        set(value) { nightLevel = value }

    /** The hours as the town's houses set them ([dayLevel], [nightLevel]). */
    var startHour: Float
        get() = dayLevel
        set(value) { dayLevel = value }

    var endHour: Float
        get() = nightLevel
        set(value) { nightLevel = value }

    /** The kind of room (e.g. "shop"), null for a home. */
    var category: String? = null

    /** The colour the lit windows glow in (rgb); a shaded window glows dimmer. */
    var glowColor = 0xffffff

    private val windows = ArrayList<String>()
    private val doors = ArrayList<DoorBase>()

    /** The window (or window group) [name] of the house glows with this room. */
    fun addWindow(name: String) {
        windows.add(name)
    }

    /** The label's window glows with this room. */
    fun add(action: WindowLabelAction) = addWindow(action.windowName)

    /** The door is of this room: it takes the room's look and follows the house's attach. */
    fun add(door: DoorBase) {
        doors.add(door)
        if (context != null) door.attach()
    }

    fun addAction(action: WindowLabelAction) = add(action)

    fun addAction(door: DoorBase) = add(door)

    private var context: ColorTransformHelper? = null
    private var lastNight = false
    private val contextListener = EventListener<Event?> { update() }

    init {
        (house as? houses.SecondLineHouseBase)?.addRoom(this)
    }

    /** The house the room is in. */
    fun landscape(): LandscapePart = house

    /** Follows the landscape's changes (time, light) until [detach]. */
    fun attach() {
        if (context != null) return
        val c = house.context
        context = c
        lastNight = computeNight()
        c.onChange.add(contextListener)
        tintWindows()
        for (d in doors) d.attach()
    }

    fun detach() {
        for (d in doors) d.detach()
        context?.onChange?.remove(contextListener)
        context = null
    }

    /** Lit windows take the light's colour, dark ones the house's. */
    private fun tintWindows() {
        val c = context ?: return
        val sprite = house.sprite as? DisplayContainer ?: return
        val material = if (lastNight) "light" else "ground"
        for (name in windows) {
            val w = sprite.getChildByNameOrNull(name, true) ?: continue
            c.computeColorTransform(w.requestColorTransform(), house.appliedPseudoZ, material, if (lastNight) glowColor else 0xffffff)
            w.applyColorTransform()
        }
    }

    private fun update() {
        val night = computeNight()
        if (night == lastNight) return tintWindows()
        lastNight = night
        tintWindows()
        dayNight.onChange.dispatch(Event(Event.CHANGE))
    }

    private fun computeNight(): Boolean {
        val c = house.context
        if (!c.light.isLampOn()) return false
        return RangeUtils.isInWrappedRange(c.moment.getLocalRealHour(), dayLevel, nightLevel)
    }
}
