package water

/** How a [WaterPartBase] animates its sheets; DEFAULT runs the waves along the sheet. */
enum class WaterMode {
    DEFAULT
}
