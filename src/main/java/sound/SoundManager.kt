package sound

import audio.Metrics

/**
 * Makes the looping sounds of the scene from the sound manager ([Metrics]), which resolves their
 * files and holds the master volume.
 */
object SoundManager {
    /** The app's sound manager for sounds that belong to no landscape. */
    @JvmStatic
    val instance: Metrics
        get() = Metrics.instance

    /** A window's sound manager, loading its sounds through [context] from the assets' [root] folder. */
    operator fun invoke(context: android.content.Context, root: String): Metrics = Metrics(context)

    /** The jet loop [name] (a path under the sounds' folder); silent until play(). */
    @JvmStatic
    fun create(manager: Metrics, name: String): JetSound = JetSound(manager, name)
}
