package app.water

import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Once the load task succeeds, hands its texture over to the renderer thread.
 */
class ImageLoadListener internal constructor(
    private val task: TextureLoadTask,
    private val waterLayer: WaterLayer
) : EventListener<Event> {
    override fun onEvent(value: Event) {
        // A failed or cancelled load leaves no texture to upload, so nothing is posted.
        if (!task.isSuccess) {
            return
        }
        val texture = task.getTexture()
        // The upload must happen on the renderer thread; the texture may be disposed before the
        // posted block runs, so it is checked there.
        waterLayer.renderer.postRenderTask {
            if (texture.disposed) {
                return@postRenderTask
            }
            texture.create()
        }
    }
}
