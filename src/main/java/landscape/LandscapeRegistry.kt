package landscape

import app.americana.scene.AmericanaLandscape
import app.landscape3.SummerLandscape
import app.sky2.SkyLandscape
import ocean.OceanLandscape
import street.StationLandscape
import town.TownLandscape
import village.VillageLandscape

/**
 * The landscapes built into the program ("landscape classes"), by id: each id maps to a factory
 * that makes a fresh, not yet loaded view of that landscape. The concrete landscapes register
 * themselves in [builtIn], which every landscape context starts with; [LandscapeClassLoadTask] looks them up.
 */
class LandscapeRegistry {
    private val factories = LinkedHashMap<String, () -> LandscapeView>()

    fun register(id: String, factory: () -> LandscapeView) {
        factories[id] = factory
    }

    fun unregister(id: String) {
        factories.remove(id)
    }

    /** The factory of the landscape [id]; null when no landscape class has that id. */
    fun findFactory(id: String): (() -> LandscapeView)? = factories[id]

    val ids: Set<String>
        get() = factories.keys

    companion object {
        private fun LandscapeView.withArt(path: String): LandscapeView = also { it.controller.addChild2(LandscapeArt(path)) }

        /**
         * A registry of every landscape built into the program. Valley, seaside, airport and
         * oriental have no class here: their ids fall back to the village.
         */
        fun builtIn(): LandscapeRegistry = LandscapeRegistry().apply {
            register("com.yowindow.village") { VillageLandscape() }
            register("com.yowindow.village2") { SummerLandscape().withArt("landscape/village2/village2") }
            register("com.yowindow.town") { TownLandscape().withArt("landscape/town/town") }
            register("com.yowindow.americana") { AmericanaLandscape().withArt("landscape/americana/americana") }
            register("com.yowindow.station") { StationLandscape().withArt("landscape/station/station") }
            register("com.yowindow.ocean") { OceanLandscape() }
            register("com.yowindow.sky") { SkyLandscape() }
        }
    }
}
