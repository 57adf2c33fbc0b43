package sound

import audio.Metrics

/**
 * Makes the looping sounds of the scene from the sound manager ([Metrics]), which resolves their
 * files and holds the master volume.
 */
object SoundManager {
    /** The jet loop [name] (a path under the sounds' folder); silent until play(). */
    @JvmStatic
    fun create(manager: Metrics, name: String): JetSound = JetSound(manager, name)
}
