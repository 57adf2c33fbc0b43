package constants

import color.ColorTransforms

/** The paint colours a vehicle's colour index is drawn from (indices of ColorTransforms.PALETTE). */
object Clock {
    @JvmField
    val colorIndices = IntArray(ColorTransforms.PALETTE.size) { it }

    fun colorIndices(): IntArray = colorIndices
}
