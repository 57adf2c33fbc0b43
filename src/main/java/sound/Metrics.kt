package sound

/**
 * The landscape's sound metrics: the settings its sounds are measured by (volume and scale).
 * The landscape context hands it to the parts; its values come with the sound files that read them.
 */
object Metrics
