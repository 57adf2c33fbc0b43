/*
 * Loads a sprite tree from disk as a group of two child tasks. doInit adds one task that loads
 * "$path.png" as a texture and one that loads "$path.bin" as a display-object tree. Once the group
 * is done, doFinish pairs the two results into a SpriteTree. If the group failed, any texture that
 * did load is disposed instead.
 */
package rs.lib.mp.pixi

import fb.FbLoadTask
import fb.FbLoadTaskFactory
import fb.MpFbDisplayObject
import app.download.NetworkConfig
import platform.ResourcePath
import rs.lib.mp.task.TaskEvent

class SpriteTreeDiskLoadTask(
    renderer: MpPixiRenderer,
    private val path: String,
    private val priority: Int) : SpriteTreeLoadTask(renderer) {
    private lateinit var textureLoadTask: TextureLoadTask
    private lateinit var dobTreeTask: FbLoadTask
    private lateinit var dobTree: MpFbDisplayObject


    init {
        name = "SpriteTreeDiskLoadTask(), path=$path"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Only a started group has child results to read.
        if (!isStarted) return
        val success = isSuccess
        if (!success) {
            // This field is set only after doInit gets past the renderer check, so it can still be
            // unset here.
            if (this::textureLoadTask.isInitialized) {
                textureLoadTask.texture?.dispose()
            }
            return
        }
        dobTree = dobTreeTask.getResult() as MpFbDisplayObject
        val texture = textureLoadTask.getTexture()
        texture.textureName = path
        spriteTree = SpriteTree(texture, dobTree)
    }

    override fun doInit() {
        if (renderer.isDisposed) {
            cancel()
            return
        }

        val textureLoadTask = NetworkConfig.createTextureLoadTask(renderer, ResourcePath("$path.png"))
        textureLoadTask.setPriority(priority)
        // Forwards the keepTexture flag from the base class.
        textureLoadTask.setKeepTexture(keepTexture)
        add(textureLoadTask)
        this.textureLoadTask = textureLoadTask

        val dobTreeTask = FbLoadTaskFactory.createLoadTask(ResourcePath("$path.bin"), "FbDisplayObject")
        add(dobTreeTask)
        this.dobTreeTask = dobTreeTask
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
