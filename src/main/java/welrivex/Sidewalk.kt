package welrivex

/**
 * A street for people only, from [minX] to [maxX] across at depths [minZ] to [maxZ] (a line when
 * [maxZ] is left out).
 */
class Sidewalk(minX: Float, maxX: Float, minZ: Float, maxZ: Float = minZ) : Street(minX, maxX, minZ, maxZ) {
    /** The middle depth of the sidewalk. */
    val centerZ: Float
        get() = (minZ + maxZ) / 2

    /** The scale the sidewalk's values were laid out at (the street's global scale). */
    val scale: Float
        get() = welriVex?.globalScale ?: 1f
}
