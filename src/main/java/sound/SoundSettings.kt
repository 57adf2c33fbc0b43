package sound

import audio.Metrics

/**
 * The sound settings of a landscape view; the members come with the files that call them.
 */
class SoundSettings {
    companion object {
        /** The user's sound volume, 0..1 (the master volume every sound multiplies in). */
        @JvmStatic
        val volume: Float
            get() = Metrics.getVolume()

        @JvmStatic
        fun masterVolume(): Float = volume
    }
}
