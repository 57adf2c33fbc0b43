package vehicle.symbols

/** Body colours (0xRRGGBB) the street's vehicles are painted in. */
object VehicleColors {
    /** Bright colours of old-timers and toy-like cars. */
    @JvmField
    val clockColors = intArrayOf(0xD94C3D, 0x3D7CC9, 0xF2C94C, 0x5BAA5B, 0xF28C38, 0x8E5BB5, 0x49B6B0, 0xEFE6D2)

    private val colors = intArrayOf(0xC8413A, 0x2F5FA8, 0xE8C547, 0x3E8E4F, 0xEEEEEE, 0x3A3A3A, 0x8A8F96, 0x7FB8D6)

    private val taxiColors = intArrayOf(0xFFC000, 0xF5D033, 0xEEEEEE)

    fun colors(): IntArray = colors

    fun taxiColors(): IntArray = taxiColors
}
