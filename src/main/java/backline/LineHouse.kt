package backline

import door.Door
import doors.WindowAnimation
import houses.HousePart
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Point2

/**
 * A house of the town's lines at [path]: its sprite, tinted for the light at its line's distance,
 * and the doors men go in and out by (its children "door", "door2", "door3"); a door stands where
 * its picture is, in the line's coordinates.
 */
open class LineHouse(path: String) : HousePart(path, Float.NaN) {
    private val room = WindowAnimation(this)
    private val doors = LinkedHashMap<String, Door>()

    /** The house's body: the house itself, with its doors. */
    val body: LineHouse
        get() = this

    fun requireBody(): LineHouse = this

    fun door(): Door = door("door")

    fun door2(): Door = door("door2")

    fun door3(): Door = door("door3")

    // a door asked for after the house attached (the street's gates) is placed at once, and the
    // house's tint leaves its pictures to it; it sounds as the town's house doors do
    private fun door(name: String): Door = doors.getOrPut(name) {
        Door(room, name).also {
            it.openSoundName = "door_open-01"
            it.closeSoundName = "door_close-01"
            room.add(it)
            if (attached) {
                place(name, it)
                updateLight()
            }
        }
    }

    override fun onAttachShallow() {
        if (appliedPseudoZ.isNaN()) parent?.let { appliedPseudoZ = it.appliedPseudoZ }
        super.onAttachShallow()
        room.attach()
        for ((name, door) in doors) place(name, door)
    }

    private fun place(name: String, door: Door) {
        val c = sprite as? DisplayContainer ?: return
        val mc = c.getChildByNameOrNull(name) ?: return
        val p = Point2(mc.x, mc.y)
        c.localToGlobal(p, p)
        requireParent().getContainer().globalToLocal(p, p)
        door.setLocation(p)
    }

    override fun onDetachShallow() {
        room.detach()
        super.onDetachShallow()
    }
}
