package sound

import audio.Metrics

/**
 * The sound settings of a landscape view; the members come with the files that call them.
 */
class SoundSettings() {
    /** The settings of a view kept under [key] (the volume is the user's, common to all). */
    constructor(context: android.content.Context, key: String) : this() {
        this.key = key
    }

    var key: String? = null
        private set

    /** The sound panel of the view: its toggle turns the landscape's sound on and off. */
    class Panel {
        class Toggle {
            private var enabled = true

            fun isToggleEnabled(): Boolean = enabled

            /** A disabled toggle ignores the user (while an editor has the screen). */
            fun setToggleEnabled(value: Boolean) {
                enabled = value
            }
        }

        val toggle = Toggle()
    }

    val panel = Panel()

    companion object {
        /** The user's sound volume, 0..1 (the master volume every sound multiplies in). */
        @JvmStatic
        val volume: Float
            get() = Metrics.getVolume()

        @JvmStatic
        fun masterVolume(): Float = volume
    }
}
