package rs.lib.mp.pixi

import core.Logger
import crash.CrashReporter as ErrorReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskGroup

/**
 * Loads and tracks textures
 */
open class MpTextureManager(renderer: MpPixiRenderer) {
    /**
     * Texture cache size, bytes
     */
    @JvmField
    var textureCount = 0
    private var reloadTask: TaskGroup? = null
    @JvmField
    val onReload = Signal<Any?>()
    private var textures = ArrayList<MpTexture>()
    @JvmField
    val renderer: MpPixiRenderer = renderer

    /**
     * Tells if the specified texture is currently registered in the manager.
     */
    fun isRegistered(texture: MpTexture): Boolean {
        // Linear search by equality over the registered list.
        return this.textures.contains(texture)
    }

    open fun clearTextures() {
        textures.clear()
        reloadTask = null
    }

    fun getTextureCount(): Int {
        return this.textureCount
    }

    fun getReloadTask(): TaskGroup? {
        return this.reloadTask
    }

    fun getRenderer(): MpPixiRenderer {
        return this.renderer
    }

    fun getTextures(): ArrayList<MpTexture> {
        return this.textures
    }

    private val loader = Loader()

    /** Runs this manager's texture loads off the render thread. */
    fun getLoader(): Loader = loader

    /** The background worker texture loads decode on: [startLoading] starts it once and gives its scope. */
    class Loader {
        private var scope: CoroutineScope? = null

        fun startLoading(): CoroutineScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope = it }
    }

    fun invalidateTextures() {
        if (TextureDebug.enabled) {
            Logger.info("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=" + textures.size + ", name=" + renderer.name)
        }
        // The byte count restarts at zero; textures add to it again as they reload.
        textureCount = 0
        var task = TaskGroup()
        task.setName("TextureManager.ReloadTask")
        this.reloadTask = task
        var i = 0
        val l = textures.size
        while (i < l) {
            val texture = textures.get(i)
            // -1 marks the GL name as gone, so unregisterTexture will not release a stale id.
            texture.glId = -1
            val callback = texture.callback
            // Textures without a callback are not reloaded and keep the id -1.
            if (callback != null) {

                task.add(callback.createTask(), true)
            }
            i++
        }
        // Listeners are told before the reload task starts.
        this.onReload.dispatch(null)
        task.start()
    }

    fun load(path: String, priority: Int, flags: Int = 0): MpBitmapTextureLoadTask {
        return this.load(renderer, path, priority, flags)
    }

    fun load(renderer: MpPixiRenderer, path: String, priority: Int, flags: Int = 0): MpBitmapTextureLoadTask {
        val task = BitmapTextureLoader.createLoadTask(renderer, path)
        task.setPriority(priority)
        task.setFlags(flags)
        task.start()
        return task
    }

    /**
     * A task, not started yet, that loads the image at path into a new texture with the given
     * MpTexture flags; the caller starts it or adds it to a parent task.
     */
    fun createBitmapTexture(renderer: MpPixiRenderer, path: String, flags: Int): MpBitmapTextureLoadTask {
        val task = BitmapTextureLoader.createLoadTask(renderer, path)
        task.setFlags(flags)
        return task
    }

    /**
     * register texture in texture manager
     */
    fun registerTexture(texture: MpTexture) {
        // After dispose, registration is reported and ignored rather than thrown.
        if (renderer.isDisposed) {
            ErrorReporter.report(IllegalStateException("PixiRenderer is already disposed, skipped"))
            return
        }
        renderer.threadController.checkThread()
        if (TextureDebug.enabled) Logger.info("registerTexture(), name=" + texture.textureName + ", renderer.name=" + renderer.name)
        // A duplicate registration is an error: every texture appears in the list at most once.
        if (textures.contains(texture)) throw RuntimeException("Texture is already registered")
        this.textures.add(texture)
    }

    fun setTextureCount(count: Int) {
        this.textureCount = count
    }

    /**
     * unregister texture in texture manager
     */
    fun unregisterTexture(texture: MpTexture) {
        renderer.threadController.checkThread()
        // GL release is put off to the render update queue and skipped when the id was invalidated
        // since. The list entry is removed at once either way.
        if (texture.isCreated) {
            this.renderer.postUpdateTask {
                if (texture.glId != -1) {
                    texture.release()
                }
            }
        } else {
            if (TextureDebug.enabled) {
                Logger.info("Unregister texture, texture was not bind, name=" + texture.textureName + ", skipped, name=" + this.renderer.name)
            }
        }
        this.textures.remove(texture)
    }

    open fun update() {
    }

}
