package doors

import landscape.LandscapePart

/**
 * Makes the lit rooms of [house]: each window (a child of the house's sprite by name) or window
 * group (a child holding several panes) is a room ([WindowAnimation]) that glows at night; a door
 * joins its room by add(). The house attaches and detaches the rooms with itself.
 */
class WindowBuilder(private val house: LandscapePart) {
    val rooms = ArrayList<WindowAnimation>()

    /** The room of the single window [name]. */
    fun addWindow(name: String): WindowAnimation = addRoom(name)

    /** The room of the window group [name], lit as one. */
    fun addWindowGroup(name: String): WindowAnimation = addRoom(name)

    fun window(name: String): WindowAnimation = addRoom(name)

    /** A window that never lights (its room's hours are empty): it keeps the house's tint. */
    fun add(name: String): WindowAnimation = addRoom(name).also { it.dayLevel = 0f; it.nightLevel = 0f }

    /** A window lit behind a shade: it glows at half strength. */
    fun addShadedWindow(name: String): WindowAnimation = addRoom(name).also { it.glowColor = 0x808080 }

    /** A new room with no window yet; addCustomWindow() gives it its windows. */
    fun createWindow(): WindowAnimation = WindowAnimation(house).also { rooms.add(it) }

    fun addCustomWindow(room: WindowAnimation, name: String) = room.addWindow(name)

    /** A window that never lights ([add]). */
    fun addUnlitWindow(name: String): WindowAnimation = add(name)

    /** A window lit all night (its room's hours span the day). */
    fun addLitWindow(name: String): WindowAnimation = addRoom(name)

    /** A new room with no window yet; addRoomWindow() gives it its windows, lit as one. */
    fun createRoom(): WindowAnimation = createWindow()

    fun addRoomWindow(room: WindowAnimation, name: String): WindowLabelAction =
        WindowLabelAction(room, name).also { room.add(it) }

    private fun addRoom(name: String): WindowAnimation {
        val room = WindowAnimation(house)
        room.addWindow(name)
        rooms.add(room)
        return room
    }

    fun attach() {
        for (r in rooms) r.attach()
    }

    fun detach() {
        for (r in rooms) r.detach()
    }
}
