package constants

object Sounds {
    /** The horns a vehicle sounds when it has none of its own. */
    @JvmField
    val defaultNames = arrayOf("honk-chrysler", "honk-bus")
}
