package rs.lib.mp.pixi

/**
 * Makes the tasks that load image files into textures.
 */
object BitmapTextureLoader {
    @JvmStatic
    fun createLoadTask(renderer: MpPixiRenderer, path: String): MpBitmapTextureLoadTask =
        MpBitmapTextureLoadTask(renderer, path)
}
