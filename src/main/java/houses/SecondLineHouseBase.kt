package houses

import app.landscape.effects.SpritePart
import doors.WindowAnimation
import doors.WindowBuilder

/**
 * A house at [path], [pseudoZ] away, tinted for the light: its subclass names the windows once, at
 * init, through the house's [WindowBuilder]; every room of the house ([WindowAnimation], made by
 * the builder or by the subclass) follows the light while the house is attached.
 */
open class SecondLineHouseBase(path: String, pseudoZ: Float) : SpritePart(path, pseudoZ) {
    private val rooms = LinkedHashSet<WindowAnimation>()
    private val house = House()

    /** The house's model: its windows, as the subclasses build them. */
    inner class House {
        private val builder = WindowBuilder(this@SecondLineHouseBase)

        fun getWindows(): WindowBuilder = builder

        fun windowBuilder(): WindowBuilder = builder

        fun requireRoomBuilder(): WindowBuilder = builder

        fun createWindowBuilder(): WindowBuilder = builder
    }

    fun getHouse(): House = house

    fun houseModel(): House = house

    fun requireHouse(): House = house

    val windowLandscape: House
        get() = house

    /** A room of this house: it is attached and detached with the house. */
    fun addRoom(room: WindowAnimation) {
        rooms.add(room)
        if (attached) {
            room.attach()
            updateLight()
        }
    }

    /** The subclass names its windows and rooms here (one of these, by its own name). */
    protected open fun setupWindows() {}

    protected open fun buildWindows() {}

    protected open fun initHouse() {}

    protected open fun buildScene() {}

    override fun onInit() {
        setupWindows()
        buildWindows()
        initHouse()
        buildScene()
    }

    override fun onAttachShallow() {
        super.onAttachShallow()
        for (r in rooms) r.attach()
    }

    override fun onDetachShallow() {
        for (r in rooms) r.detach()
    }
}
