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

    override fun doDispose() {
        spriteTree?.dispose()
        spriteTree = null
        super.doDispose()
    }
}
