package scene

import landscape.LandscapePart
import teltebex.Camera

/**
 * The 3D scene of a landscape: a part whose world holds the camera the landscape view sets up
 * from the screen and the horizon.
 */
class Scene : LandscapePart("scene") {
    private val world = World()

    fun getWorld(): World = world

    private var sky: skyview.Sky? = null

    /** The sky of the scene, made on first use with the landscape's context. */
    fun getSky(): skyview.Sky = sky ?: skyview.Sky(context).also { sky = it }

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
