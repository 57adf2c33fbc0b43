package village

import app.landscape.effects.SeasonalSky
import app.landscape3.HillsGroup
import app.gfx.Projector
import landscape.LandscapeArt
import landscape.LandscapeView
import landscape.LandscapeView3
import lantern.Lanterns
import wind.WindModel

/**
 * The village (com.yowindow.village), the default landscape: its hills with their houses
 * ([HillsGroup]) under the sky of the season (the sun and the clouds are the scene's sky's,
 * scene.Scene), with the lanterns that hold the egg hunt's village eggs; its art is the atlas [ART_PATH].
 */
class VillageLandscape : LandscapeView() {
    private var windModel: WindModel? = null

    override fun doInit() {
        controller.addChild2(LandscapeArt(ART_PATH))
        val view = LandscapeView3(this)
        setModel(view)
        // the lanterns' distance is the picture plane's
        view.setProjector(Projector().also { it.setDistance(LANTERNS_PSEUDO_Z * view.globalScale) })
        val sky = SeasonalSky()
        view.rootPart.addChild2(sky)
        sky.addChild2(HillsGroup())
        val wind = WindModel()
        wind.setContext(context)
        wind.setPlaying(isPlay())
        windModel = wind
        // each lantern holds one of the hunt's village eggs, on its right lamp
        val eggs = context.pelsaLixModel.findEggs(ID)
        val lanterns = Lanterns(0, eggs.size, LANTERNS_PSEUDO_Z, wind)
        eggs.forEachIndexed { i, egg -> lanterns.getLantern(i).egg = egg }
        sky.addChild2(lanterns)
    }

    override fun doPlayChange(isPlay: Boolean) {
        windModel?.setPlaying(isPlay)
    }

    override fun doDispose() {
        windModel?.dispose()
        super.doDispose()
    }

    companion object {
        const val ART_PATH = "landscape/village/village"
        const val ID = "com.yowindow.village"
        private const val LANTERNS_PSEUDO_Z = 300f
    }
}
