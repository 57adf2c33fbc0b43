package app.theme

import app.armature2.ArmatureFactory
import app.creature.CreatureBody
import color.ColorTransforms
import rs.lib.mp.pixi.DisplayContainer

/**
 * A man's body as the theme dresses it: of the clothes layers "layer1".."layer6" only the one of
 * his outfit shows (0: everyday clothes, none of them), the "clothes" are tinted with a colour of
 * the season's palette, a "hat" shows in the cold (or in winter) and an "umbrella" in the rain.
 */
open class GentlemanBody(private val man: Engineer, skin: ArmatureFactory) : CreatureBody(man, skin) {
    private var outfit = 0
    private var color = -1

    /** The colours his clothes are picked from in [season]. */
    protected open fun palette(season: String): IntArray {
        val p = ColorPalette.INSTANCE
        return when (season) {
            "winter" -> p.darkColors
            "summer" -> p.lightColors
            "autumn" -> p.accentColors
            else -> p.pastelColors
        }
    }

    /** Dresses him in [outfit] and picks the colour of his clothes for the season. */
    fun dress(outfit: Int) {
        this.outfit = outfit
        val colors = palette(man.context.calendar.getSeasonId())
        color = colors[(Math.random() * colors.size).toInt().coerceAtMost(colors.size - 1)]
        apply()
    }

    override fun onArmatureChanged() {
        apply()
    }

    private fun apply() {
        val root = getArmature()?.getDisplay() ?: return
        for (i in 1 until LAYER_COUNT) find(root, "layer$i")?.isVisible = i == outfit
        val weather = man.weather
        val t = weather.temperature.value
        val cold = if (t.isNaN()) man.context.calendar.getSeasonId() == "winter" else t < 5f
        find(root, "hat")?.isVisible = cold && !man.isPlain
        find(root, "umbrella")?.isVisible = weather.sky.precipitation.isRain()
        if (color != -1) find(root, "clothes")?.setColorTransform(ColorTransforms.setColor(ColorTransforms.create(), color))
    }

    private fun find(root: DisplayContainer, name: String) = root.getChildByNameOrNull(name, true)

    companion object {
        const val LAYER_COUNT = 7
    }
}
