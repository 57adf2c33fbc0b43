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

    val allChanged: Boolean
        get() = all

    /** The light changed (also true when everything changed). */
    val lightChanged: Boolean
        get() = all || light

    /** The moment moved into another hour of the place's day (also true when everything changed). */
    var hourChanged = false
        get() = field || all

    /** The moment moved into another day of the place (also true when everything changed). */
    var dayChanged = false
        get() = field || all

    /** The place's calendar date changed (also true when everything changed). */
    var dateChanged = false
        get() = field || all

    /** The landscape's make-up changed: everything is to be redone. */
    val structureChanged: Boolean
        get() = all

    /** The look of the stage changed: its light (also true when everything changed). */
    val stageChanged: Boolean
        get() = all || light

    /** The moment moved into another day ([dayChanged]). */
    val day: Boolean
        get() = dayChanged

    /** The air changed: the weather (its wind) changed. */
    val air: Boolean
        get() = weather

    /** The sun and moon moved: they follow the time. */
    val astro: Boolean
        get() = time

    override fun toString(): String = "TimeDelta(all=$all, time=$time, light=$light, season=$season, weather=$weather)"
}
