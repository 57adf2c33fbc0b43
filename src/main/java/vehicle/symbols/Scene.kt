package vehicle.symbols

/** Names the street's vehicles share. */
object Scene {
    /** The name of a vehicle's lights (the child lit at night). */
    const val LIGHT_NAME_FIRST = "light"

    /** The horns of a vehicle that has none of its own. */
    @JvmField
    val defaultSounds = arrayOf("honk-chrysler", "honk-bus")
}
