package rs.lib.mp.pixi

import core.DebugFlags
import kotlinx.coroutines.launch
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController

/**
 * A task that loads one texture for a renderer; the texture is there once the task has finished
 * with success. With keepTexture the decoded pixels stay in memory after upload, so the texture
 * survives a lost GL context without a reload. A task made without a renderer fills a texture
 * given to it and works for that texture's renderer.
 */
abstract class TextureLoadTask : Task {
    private var givenRenderer: MpPixiRenderer? = null

    constructor(renderer: MpPixiRenderer) : super() {
        givenRenderer = renderer
    }

    constructor() : super()

    var priority = 0
        private set
    var keepTexture = false
        private set

    /** After an error the user may be offered a retry (see [retry]). */
    var userCanRetryAfterError = false

    /**
     * The texture: the one the task fills, or, for a task that makes its own, the one it made
     * once loaded; null until then.
     */
    @get:JvmName("textureOrNull")
    var texture: MpTexture? = null

    /** The renderer given, else the renderer of the texture the task fills. */
    val renderer: MpPixiRenderer
        get() = givenRenderer ?: checkNotNull(texture) { "TextureLoadTask, no renderer and no texture, name=$name" }.manager.renderer

    /** What the task loads in: [LoadContext.model] is its renderer, whose texture manager runs the load. */
    val context: LoadContext
        get() = LoadContext(renderer)

    class LoadContext(val model: MpPixiRenderer)

    /** The renderer's thread: the task starts and finishes there. */
    val threadController: ThreadController
        get() = renderer.threadController

    fun setPriority(value: Int) {
        priority = value
    }

    fun setKeepTexture(value: Boolean) {
        keepTexture = value
    }

    /**
     * The loaded texture; throws when the task has not produced one.
     */
    fun getTexture(): MpTexture = checkNotNull(texture) { "TextureLoadTask, texture missing, name=$name" }

    /**
     * Runs [block] in a background coroutine of the texture manager's loader, as a child task that
     * finishes on [threadController]'s thread once the block has returned, so this task finishes
     * after it. The block reports back by posting to threadController; DebugFlags.pendingCount
     * counts the blocks whose report is still to come (each report takes one off). A block that
     * throws fails this task.
     */
    protected fun startNewCoroutineTask(block: () -> Unit) {
        val controller = threadController
        val child = object : Task() {
            override fun isManual(): Boolean = true

            override fun doRun() {
                DebugFlags.pendingCount += 1L
                context.model.getTextureManager().getLoader().startLoading().launch {
                    try {
                        block()
                        controller.post { done() }
                    } catch (e: Exception) {
                        controller.post {
                            DebugFlags.pendingCount -= 1L
                            this@TextureLoadTask.errorFinish(RsError(e, e.message))
                        }
                    }
                }
            }
        }
        child.name = "coroutine for $name"
        add(child)
        if (!child.isStarted) child.start()
    }

    /**
     * Loads again after an error was shown, while the task still runs; [manual] when the user
     * asked for it.
     */
    fun retry(manual: Boolean) {
        check(isRunning) { "TextureLoadTask.retry(), task is not running, name=$name" }
        doRetry(manual)
    }

    protected open fun doRetry(manual: Boolean) {
    }

    /** Makes a configured load task on demand (e.g. to reload a texture). */
    abstract class TextureLoadTaskBuilder {
        abstract fun build(): TextureLoadTask
    }

    /** Makes a load task on demand, as a texture's reload callback does. */
    abstract class TaskFactory {
        abstract fun create(): TextureLoadTask
    }
}
