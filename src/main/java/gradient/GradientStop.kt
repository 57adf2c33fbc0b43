package gradient

/**
 * One colour point of a gradient: [color] (RGB Int) with [alpha] at [position] along the
 * gradient (0 at its start, 255 at its end).
 */
class GradientStop @JvmOverloads constructor(
    @JvmField val color: Int,
    @JvmField val position: Float,
    @JvmField val alpha: Float = 1f
) {
    override fun toString(): String = "GradientStop(color=0x${Integer.toHexString(color)}, position=$position, alpha=$alpha)"
}
