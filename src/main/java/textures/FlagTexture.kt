package textures

import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

/**
 * Loads the flag picture [path] of the appdata server (e.g. "flag/256/us.png") into a texture of
 * [renderer]: the file is downloaded unless on the device already, and kept there at least
 * [unusedMs] after its last use; then it is decoded.
 */
class FlagTexture(renderer: MpPixiRenderer, val path: String, unusedMs: Long) : TextureLoadTask(renderer) {
    private val download = AppdataFileDownloadTask(path, unusedMs)
    private val decode = MpBitmapTextureLoadTask(renderer, download.file.path)

    init {
        name = "FlagTexture, path=$path"
    }

    override fun doInit() {
        add(download, mode = SUCCESSIVE)
        add(decode, mode = SUCCESSIVE)
    }

    override fun doFinish(e: TaskEvent) {
        if (isSuccess) texture = decode.texture
    }
}
