package village

import app.landscape.effects.SeasonalSky
import app.landscape3.HillsGroup
import app.landscape3.Sun
import clouds.Clouds
import landscape.LandscapeArt
import landscape.LandscapeView
import landscape.LandscapeView3

/**
 * The village (com.yowindow.village), the default landscape: its hills with their houses
 * ([HillsGroup]) under the sky of the season, with the sun and the clouds; its art is the atlas
 * [ART_PATH].
 */
class VillageLandscape : LandscapeView() {
    override fun doInit() {
        controller.addChild2(LandscapeArt(ART_PATH))
        val view = LandscapeView3(this)
        setModel(view)
        val sky = SeasonalSky()
        view.rootPart.addChild2(sky)
        val sun = Sun()
        sun.setAppliedPseudoZ(2000f)
        sky.addChild2(sun)
        sky.addChild2(HillsGroup())
        sky.addChild2(Clouds())
    }

    companion object {
        const val ART_PATH = "landscape/village/village"
    }
}
