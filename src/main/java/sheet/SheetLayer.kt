package sheet

/** The landscape layer a [SheetPart] draws in; water sheets sit in the water layer. */
enum class SheetLayer {
    WATER;

    companion object {
        @JvmField
        val DEFAULT = WATER
    }
}
