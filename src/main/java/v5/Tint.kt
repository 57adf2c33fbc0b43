package v5

/**
 * How much an atmosphere tints what is seen through it at a place: the tint [color] (0xRRGGBB)
 * and its [amount], 0 (none) to 1 (the colour alone).
 */
class Tint {
    @JvmField
    var color = 0

    @JvmField
    var amount = 0f

    fun set(color: Int, amount: Float): Tint {
        this.color = color
        this.amount = amount
        return this
    }
}
