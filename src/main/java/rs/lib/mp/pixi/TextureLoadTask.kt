package rs.lib.mp.pixi

import rs.lib.mp.task.Task

/**
 * A task that loads one texture for a renderer; the texture is there once the task has finished
 * with success. With keepTexture the decoded pixels stay in memory after upload, so the texture
 * survives a lost GL context without a reload.
 */
abstract class TextureLoadTask(@JvmField val renderer: MpPixiRenderer) : Task() {
    var priority = 0
        private set
    var keepTexture = false
        private set
    /**
     * The texture once loaded, or null.
     */
    var loadedTexture: MpTexture? = null
        protected set

    fun setPriority(value: Int) {
        priority = value
    }

    fun setKeepTexture(value: Boolean) {
        keepTexture = value
    }

    /**
     * The loaded texture; throws when the task has not produced one.
     */
    fun getTexture(): MpTexture = checkNotNull(loadedTexture) { "TextureLoadTask, texture missing, name=$name" }
}
