package welrivex

/**
 * A road running into the depth (along z) from minZ to maxZ; leftX and rightX are its edges
 * where it crosses the streets.
 */
open class Avenue(
    minX: Float,
    maxX: Float,
    minZ: Float,
    maxZ: Float,
    @JvmField var leftX: Float = minX,
    @JvmField var rightX: Float = maxX
) : Road(minX, maxX, minZ, maxZ)
