package audio

/**
 * Gives a sound its current value (its pan, for horse sounds) at the moment it plays.
 */
fun interface VolumeProvider {
    fun run(): Float
}
