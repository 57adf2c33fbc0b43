package app.thunder

/**
 * What changed in the landscape's context since the last update, handed to parts' onUpdate:
 * [all] (everything, e.g. on the first update), the [time] of day, the [light] that follows it,
 * the [season], and the [weather].
 */
open class TimeDelta {
    @JvmField
    var all = false
    @JvmField
    var time = false
    @JvmField
    var light = false
    @JvmField
    var season = false
    @JvmField
    var weather = false
    /** The parallax (tilt) setting of the context changed. */
    @JvmField
    var parallax = false

    fun parallaxChanged(): Boolean = all || parallax

    /** The moment moved into another hour of the place's day (also true when everything changed). */
    var hourChanged = false
        get() = field || all

    /** The moment moved into another day of the place (also true when everything changed). */
    var dayChanged = false
        get() = field || all

    /** The sun and moon moved: they follow the time. */
    val astro: Boolean
        get() = time

    override fun toString(): String = "TimeDelta(all=$all, time=$time, light=$light, season=$season, weather=$weather)"
}
