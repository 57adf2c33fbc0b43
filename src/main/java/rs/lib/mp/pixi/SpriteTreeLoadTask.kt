package rs.lib.mp.pixi

import rs.lib.mp.task.TaskGroup as CompositeTask

/**
 * Owns the resulting tree. Disposing the task disposes the tree and its texture.
 */
abstract class SpriteTreeLoadTask(@JvmField protected var renderer: MpPixiRenderer) : CompositeTask() {
    /**
     * Forwarded to the [TextureLoadTask] that loads the texture.
     */
    var keepTexture = false
    @JvmField
    var spriteTree: SpriteTree? = null

    /**
     * Loads again after an error that the task holds (see isUserCanRetryAfterError), while it
     * still runs; [manual] when the user asked for it.
     */
    fun retry(manual: Boolean) {
        check(isRunning && error != null) { "SpriteTreeLoadTask.retry(), no error held, name=$name" }
        doRetry(manual)
    }

    /**
     * Adds the work that loads again; it must clear the held error. The default has nothing to
     * redo and finishes with the error.
     */
    protected open fun doRetry(manual: Boolean) {
        super.retryAfterError(manual)
    }

    override fun retryAfterError(manual: Boolean) {
        retry(manual)
    }

    override fun doDispose() {
        spriteTree?.dispose()
        spriteTree = null
        super.doDispose()
    }
}
