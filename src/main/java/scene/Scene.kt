package scene

import app.sky.MoonBox
import app.sky.SunBox
import app.sky.planes.PlaneBox
import app.sky.planes.PlaneBoxLayout
import clouds.CloudLayer
import clouds.OvercastLayer
import ic.ClassicSky
import landscape.LandscapePart
import landscape.lightening.LighteningBox
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import services.AppServices
import sky.star.NightSky
import skyview.SkyPart
import teltebex.Camera
import teltebex.RenderOptions

/**
 * The 3D scene of a landscape: a part whose world holds the camera the landscape view sets up
 * from the screen and the horizon.
 */
class Scene : LandscapePart("scene") {
    private val world = World()

    fun getWorld(): World = world

    private var sky: skyview.Sky? = null

    /**
     * The sky of the scene, made on first use with the landscape's context: on the program's stage
     * with the stage's sky pictures (a ClassicSky).
     */
    fun getSky(): skyview.Sky = sky ?: ((stage as? AppServices)?.assets?.skyAtlas?.atlas
        ?.let { ClassicSky(context, it) } ?: skyview.Sky(context)).also { sky = it }

    private val playListener = EventListener<rs.lib.mp.event.Event?> { sky?.setPlay(isPlaying()) }

    private var skyWidth = Float.NaN
    private var skyHeight = Float.NaN

    /** The sky's size on screen: the screen's width, down to the horizon line (the view's camera). */
    fun setSkySize(w: Float, h: Float) {
        if (skyWidth == w && skyHeight == h) return
        skyWidth = w
        skyHeight = h
        val sky = sky ?: return
        if (sky.parent == null) return
        layOut(sky, w, h)
    }

    /**
     * The sky and its parts take the size; the sky model lays the sun and the moon out in it and
     * tells its listeners of the new size (the balloons map their area into their container again).
     */
    private fun layOut(sky: skyview.Sky, w: Float, h: Float) {
        sky.model.viewWidth = w
        sky.model.horizonY = h
        sky.setSize(w, h)
        for (part in sky.children) (part as SkyPart).setSize(w, h)
        sky.model.onChange.dispatch(DeltaEvent("change", RenderOptions().also { it.size = true }))
    }

    /**
     * A landscape that wants a sky shows it behind its pictures, across the screen down to the
     * horizon ([setSkySize]; the screen's size until the view has set its camera), with its
     * parts from the farthest: the stars of the night, the moon, the sun, the planes, the clouds of
     * the weather, the overcast deck and the lightning of a thunderstorm.
     */
    override fun onAttachShallow() {
        val sky = getSky()
        if (sky !is ClassicSky || !landscapeView.viewInfo.manifest.wantSky) return
        if (sky.children.isEmpty()) {
            val planes = PlaneBoxLayout(sky).also { it.addChild(PlaneBox(sky)) }
            for (part in listOf(NightSky(sky), MoonBox(sky), SunBox(sky), planes, CloudLayer(sky, sky.atlas),
                OvercastLayer(sky, sky.atlas.texture), LighteningBox(sky))) {
                sky.addChild(part)
            }
        }
        val w = if (skyWidth.isNaN()) landscape.getViewWidth().toFloat() else skyWidth
        val h = if (skyHeight.isNaN()) landscape.getViewHeight().toFloat() else skyHeight
        layOut(sky, w, h)
        sky.setPlay(isPlaying())
        landscape.playChangeSignal.add(playListener)
        // the sky of the moment is worked out before the parts come on the stage (the planes take
        // their colours from it), then told to them, and the weather's thunderstorm to the lightning
        context.invalidate()
        getContainer().addChildAt(sky, 0)
        context.invalidate()
    }

    override fun onDetachShallow() {
        landscape.playChangeSignal.remove(playListener)
        sky?.let { it.parent?.removeChild(it) }
    }

    /** The pool the scene's short sounds (sound sprites) play through; null when the landscape plays none. */
    fun renderer(): audio.SpriteRenderer? = context.soundManager

    /** The scene's world and its camera. */
    class World {
        private val camera = Camera()

        fun getCamera(): Camera = camera
    }

    companion object {
        /** Scenes read landscapes through the program's context: fails early when it is not set yet. */
        @JvmStatic
        fun ensureReady() {
            core.ContextHolder.getContext()
        }
    }
}
