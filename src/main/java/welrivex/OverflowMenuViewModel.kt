package welrivex

import app.theme.CreatureSpawner
import app.theme.Engineer
import random.Random2
import kotlin.math.abs

/**
 * The men of the street: every man the street takes in is listed here; once [activate]d, each
 * of them (and each one added later) starts living on the street.
 */
class OverflowMenuViewModel(private val welriVex: WelriVex) {
    private val list = ArrayList<Engineer>()
    var isActive = false
        private set

    val men: List<Engineer>
        get() = list

    fun activate() {
        if (isActive) return
        isActive = true
        for (man in list) man.start()
    }

    fun add(man: Engineer) {
        if (list.contains(man)) return
        list.add(man)
        if (isActive && man.autoStart) man.start()
    }

    fun remove(man: Engineer) {
        list.remove(man)
    }

    /** Makes the street's men (CreatureSpawner.create by kind). */
    val manFactory: CreatureSpawner by lazy { CreatureSpawner(welriVex.creatureContext) }

    /** The street the men walk: the first street that is not for cars. */
    val street: Street
        get() = welriVex.manStreetIndices.firstOrNull()?.let { welriVex.roads[it] as? Street } ?: welriVex.streets[0]

    /**
     * A location at the [side] end of [street] (1: its min x, 2: its max x) at a random depth,
     * facing into the street.
     */
    fun createLocation(street: Street, side: Int): StreetLocation {
        val location = StreetLocation()
        location.road = street
        location.anchor = side
        location.posX = if (side == StreetLocation.MIN_X) street.minX else street.maxX
        location.posZ = street.randomZ()
        location.direction = if (side == StreetLocation.MIN_X) 2 else 1
        return location
    }

    /** A location at a random end of [street], where a man comes in. */
    fun pickEntranceLocation(street: Street): StreetLocation =
        createLocation(street, if (Random2.nextFloat() < 0.5f) StreetLocation.MIN_X else StreetLocation.MAX_X)

    /** A random location on [street], facing a random way. */
    fun pickLocation(street: Street): StreetLocation {
        val location = StreetLocation()
        location.road = street
        location.posX = street.minX + (street.maxX - street.minX) * Random2.nextFloat()
        location.posZ = street.randomZ()
        location.direction = if (Random2.nextFloat() < 0.5f) 1 else 2
        return location
    }

    /** The most men the street takes in from its gates. */
    var maxCount = 20
        private set

    fun setMaxCount(value: Int) {
        maxCount = value
    }

    fun getFactory(): CreatureSpawner = manFactory

    /** Takes in [man], who lives on the street already (e.g. a guest of the cafe). */
    fun register(man: Engineer) = add(man)

    /** A new man of the kind [type] (see CreatureSpawner.spawnByType). */
    fun createActor(type: Int): Engineer = manFactory.create(type)

    /**
     * The way from [from] to [to]: along the street, or, to another street, across it at the
     * avenue (crosswalk) nearest to both; the last step is [to] itself.
     */
    fun findPath(from: StreetLocation, to: StreetLocation): ArrayList<StreetLocation> {
        val path = ArrayList<StreetLocation>()
        val a = from.road
        val b = to.road
        if (a is Street && b is Street && a !== b) {
            val x = (from.position + to.position) / 2
            val avenue = welriVex.avenues.minByOrNull { abs((it.minX + it.maxX) / 2 - x) }
            if (avenue != null) {
                val ax = (avenue.minX + avenue.maxX) / 2
                path.add(pointOn(a, ax, if (from.posZ.isNaN()) a.randomZ() else from.posZ))
                path.add(pointOn(b, ax, if (to.posZ.isNaN()) b.randomZ() else to.posZ))
            }
        }
        path.add(to)
        return path
    }

    private fun pointOn(road: Road, x: Float, z: Float): StreetLocation {
        val location = StreetLocation()
        location.road = road
        location.posX = x
        location.posZ = z
        return location
    }

    fun dispose() {
        isActive = false
        list.clear()
    }
}
