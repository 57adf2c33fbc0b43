package rs.lib.mp.pixi

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent

/**
 * Loads a texture atlas of the app's assets ([path].png and [path].xml, see TextureAtlasLoader)
 * once started; [requestAtlas] starts it when needed and hands the atlas over once loaded (null
 * when the load failed or was cancelled). [scale] is the resolution (a TextureScale id) the atlas
 * is made for, given to its texture; -1 when not known.
 */
class AtlasTask(val renderer: MpPixiRenderer, val path: String, val flags: Int = 0) {
    interface Listener {
        fun onLoaded(atlas: TextureAtlas?)
    }

    var scale = -1

    /** Told once the load has ended: loaded, failed or cancelled. */
    val onFinishSignal = Signal<Event>()

    private var loader: TextureAtlasLoader? = null
    private var atlas: TextureAtlas? = null
    private var finished = false
    private var cancelled = false

    fun isRunning(): Boolean = loader != null && !finished

    fun isFinished(): Boolean = finished

    fun isSuccess(): Boolean = atlas != null

    fun getAtlas(): TextureAtlas = checkNotNull(atlas) { "AtlasTask, atlas not loaded, path=$path" }

    fun start() {
        check(loader == null && !finished) { "AtlasTask.start(), already started, path=$path" }
        val l = TextureAtlasLoader(renderer, path, flags)
        loader = l
        l.onFinishSignal.add(EventListener<TaskEvent> { onLoaderFinish(l) })
        l.start()
    }

    fun cancel() {
        if (finished) return
        cancelled = true
        val l = loader
        if (l != null) l.cancel() else end()
    }

    fun requestAtlas(listener: Listener) {
        if (finished) {
            listener.onLoaded(atlas)
            return
        }
        onFinishSignal.addOnce(EventListener<Event> { listener.onLoaded(atlas) })
        if (loader == null) start()
    }

    private fun onLoaderFinish(l: TextureAtlasLoader) {
        if (l.isSuccess && !cancelled) {
            val a = l.atlas
            if (scale != -1) a.texture.setResolutionId(scale)
            atlas = a
        }
        end()
    }

    private fun end() {
        finished = true
        onFinishSignal.dispatch(Event("finish"))
    }
}
