package welrivex

/**
 * A road running across the view (along x) at depths minZ to maxZ.
 */
open class Street(minX: Float, maxX: Float, minZ: Float, maxZ: Float) : Road(minX, maxX, minZ, maxZ)
