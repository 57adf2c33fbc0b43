package testing

import app.thunder.ColorTransformHelper
import astro.EarthPosition
import core.ContextHolder
import f6.AtlasData
import landscape.LandscapePart
import landscape.LandscapeView
import landscape.LandscapeView3
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TextureAtlas
import services.AppServices
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import java.util.Calendar
import java.util.TimeZone

/**
 * A playing landscape on an AppServices stage, in London on 21 June 2024, with one part [house]
 * (by default a plain part "house") under its view; [houseMc] is the part's picture.
 */
class HouseLandscape(val house: LandscapePart = LandscapePart("house")) {
    class TestLandscape(private val part: LandscapePart) : LandscapeView() {
        override fun doInit() {
            val view = LandscapeView3(this)
            controller.addChild2(view)
            view.addChild2(part)
        }
    }

    val renderer = TestRenderer()
    val stage: AppServices
    val context: ColorTransformHelper
    val landscape = TestLandscape(house)

    init {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        stage = AppServices(renderer)
        renderer.stage = stage
        // the sun glow the landscape view puts in takes its picture from the stage's atlas
        stage.setTextureAtlas(TextureAtlas(MpTexture(renderer.textureManager, 0),
            AtlasData.parse("<TextureAtlas><SubTexture name=\"glow\" x=\"0\" y=\"0\" width=\"8\" height=\"8\"/></TextureAtlas>")))
        context = ColorTransformHelper(renderer)
        context.setPlace(EarthPosition(51.5, 0.0))
        setHour(12)
    }

    val houseMc: DisplayContainer
        get() = house.spriteContainer

    /** Loads the landscape onto the stage and plays it. */
    fun start(): HouseLandscape {
        stage.addChild(landscape)
        landscape.load(context, LandscapeInfo("test").also { it.manifest = LandscapeManifest() })
        landscape.setPlay(true)
        landscape.attachListeners()
        context.setPlay(true)
        return this
    }

    /**
     * Sets the time to [hour]:[minute] UTC on 21 June 2024 (the moment shown, the one daily
     * schedules follow and the sky's) and tells the landscape.
     */
    fun setHour(hour: Int, minute: Int = 0) {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(2024, Calendar.JUNE, 21, hour, minute)
        context.moment.setTimeMs(c.timeInMillis)
        context.model.moment.setTimeMs(c.timeInMillis)
        context.setTime(c.timeInMillis)
        context.apply()
    }
}
