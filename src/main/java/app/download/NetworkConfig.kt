package app.download

import platform.ResourcePath
import rs.lib.mp.pixi.BitmapTextureLoader
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureLoadTask

/**
 * Timeouts of the program's HTTP calls, in milliseconds: connecting, reading, writing, and the
 * whole call from start to the end of the body.
 */
object NetworkConfig {
    @JvmStatic
    var connectTimeout = 15000

    @JvmStatic
    var readTimeout = 30000

    @JvmStatic
    var writeTimeout = 30000

    @JvmStatic
    var callTimeout = 120000

    /**
     * The task that loads the image at [path] into a texture of [renderer].
     */
    @JvmStatic
    fun createTextureLoadTask(renderer: MpPixiRenderer, path: ResourcePath): TextureLoadTask =
        BitmapTextureLoader.createLoadTask(renderer, path.uri)
}
