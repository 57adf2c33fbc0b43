package app.theme

import app.armature2.ArmatureFactory

/** A girl's (or woman's) body: dressed as a man's, in the colours of the women's palette. */
class GirlBody(man: Engineer, skin: ArmatureFactory) : GentlemanBody(man, skin) {
    override fun palette(season: String): IntArray = when (season) {
        "winter" -> DefaultColorScheme.INSTANCE.textColors
        "summer" -> NightColorPalette.INSTANCE.bodyColors
        else -> ColorPalette.INSTANCE.pastelColors
    }
}
