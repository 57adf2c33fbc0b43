package light

/**
 * Where light rays start relative to their lamp's origin, in unscaled ray units; LightRay adds it
 * to every corner of the ray before scaling. (0, 0) puts the ray's root on the lamp's origin.
 */
object RayOffset {
    @JvmField
    var x = 0f

    @JvmField
    var y = 0f

    fun offsetX(): Float = x

    fun offsetY(): Float = y
}
