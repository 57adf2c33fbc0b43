package labels

import doors.DoorBase
import doors.WindowLabelAction

/**
 * A label (a sign) in the window of [window]'s room: it shows only while the room is lit, and
 * follows the room's attach with the house.
 */
class LabelBehavior(private val window: WindowLabelAction) : DoorBase(window.animation) {
    init {
        room.add(this)
    }

    private fun update() {
        val house = room.landscape()
        val label = house.getContainer().getChildByNameOrNull(window.windowName, true) ?: return
        label.isVisible = room.dayNight.isNight
    }

    override fun onAttach() = update()

    override fun onDetach() {}

    override fun onEnabledChanged(value: Boolean) {}

    override fun applyColorTransforms() = update()
}
