package townhall

import houses.SecondLineHouseBase
import rs.lib.mp.pixi.DisplayContainer

/**
 * The town hall of the second line, [DISTANCE] meters away: each of its windows (the children
 * named w1, w2, ...) lights with the lamps.
 */
class TownHallHouse(path: String) : SecondLineHouseBase(path, DISTANCE) {
    private var windowsFound = false

    override fun onAttachShallow() {
        if (!windowsFound) {
            windowsFound = true
            val c = sprite as? DisplayContainer
            c?.children?.mapNotNull { it.name }?.filter { WINDOW.matches(it) }?.forEach { getHouse().getWindows().addWindow(it) }
        }
        super.onAttachShallow()
    }

    companion object {
        private const val DISTANCE = 310f
        private val WINDOW = Regex("w\\d+")
    }
}
