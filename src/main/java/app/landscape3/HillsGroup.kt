/*
 * Fills the hills part with one child per zoom level, named hill1, hill2 and so on by position.
 * hill1 and hill3 get their own scenes, and every other level gets a snow ground part scaled to
 * that level and forced to show snow.
 */
package app.landscape3

import app.landscape.effects.SnowGroundPart
import landscape.LandscapePart

class HillsGroup: LandscapePart("hills") {

    init {
        for ((index, s) in ZoomLevels.getLevels().withIndex()) {
            // Hills are named by their 1-based position in the level list
            val name = "hill${index + 1}"
            when (name) {
                "hill1" -> addChild(Hill1Scene(s))
                "hill3" -> addChild(Hill3Scene(s))
                else -> {
                    val part = SnowGroundPart(name, s)
                    part.setOwnScale(s)
                    part.forceSnow = true
                    addChild(part)
                }
            }
        }
    }
}
