package app.landscape.photo

import app.image.DepthMap
import landscape.LandscapeView3
import yo.lib.mp.model.landscape.LandscapeServer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Loads what a photo landscape view shows, from the landscape's folder: the photo (sky cut out by
 * its mask) and, where the folder has them, the depth map (depth.png), the parallax layer
 * (parallax.png), the reflection (reflection.png) and the foreground mask of the water
 * (foreground.png). A view with an id reads its own files ("night_photo.jpg", ...). When loading
 * is allowed, a remote landscape's missing photo is downloaded first. [aspectRatio] is the photo's
 * pixels per manifest unit.
 */
class Scene(private val view: LandscapeView3) : CompositeTask() {
    private var loadAllowed = false

    var landscapeTexture: MpTexture? = null
        private set
    var depthMap: DepthMap? = null
        private set
    var reflectionTexture: MpTexture? = null
        private set
    var parallaxTexture: MpTexture? = null
        private set
    var foregroundTexture: MpTexture? = null
        private set
    var aspectRatio = 1f
        private set

    init {
        setName("PhotoLandscapeView.Scene")
    }

    fun setLoadAllowed(value: Boolean) {
        loadAllowed = value
    }

    private val viewInfo get() = view.landscapeModel()
    private val landscapeInfo: LandscapeInfo get() = viewInfo.landscapeInfo

    private fun fileName(name: String): String {
        val id = viewInfo.id
        return if (id != null) "${id}_$name" else name
    }

    private fun hasFile(name: String): Boolean {
        val file = PhotoFile(landscapeInfo)
        return try {
            // exists answers true for a zip's (or content's, asset's) entries without looking: the
            // entry is read to know the file has it
            file.exists(name) && file.readBytes(name) != null
        } catch (e: Exception) {
            false
        } finally {
            file.close()
        }
    }

    override fun doInit() {
        val id = landscapeInfo.id
        if (loadAllowed && LandscapeInfo.isRemote(id) && !hasFile(fileName("photo.jpg"))) {
            add(LandscapeServer.createFileDownloadTask(id, fileName("photo.jpg")), false, "successive")
        }
        add(TextureLoad(), false, "successive")
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        super.doFinish(e)
        if (!isSuccess) {
            disposeTextures()
            return
        }
        val texture = landscapeTexture ?: return
        val width = viewInfo.manifest.width
        aspectRatio = if (width > 0 && texture.width > 0) texture.width / width else 1f
    }

    private fun disposeTextures() {
        landscapeTexture?.dispose()
        landscapeTexture = null
        depthMap?.dispose()
        depthMap = null
        reflectionTexture?.dispose()
        reflectionTexture = null
        parallaxTexture?.dispose()
        parallaxTexture = null
        foregroundTexture?.dispose()
        foregroundTexture = null
    }

    /** The textures, loaded side by side once the files are there. */
    private inner class TextureLoad : TaskGroup() {
        private fun grey(name: String): MpTexture? {
            val file = fileName(name)
            if (!hasFile(file)) return null
            val texture = MpTexture(view.renderer().textureManager, 0)
            add(GrayscaleTextureLoadTask(texture, landscapeInfo, file), false, null)
            return texture
        }

        override fun doInit() {
            val manager = view.renderer().textureManager
            val photo = MpTexture(manager, 0)
            landscapeTexture = photo
            add(PhotoTextureLoadTask(photo, viewInfo), false, null)
            grey("depth.png")?.let { depthMap = DepthMap(it, viewInfo.manifest.depthInfo.format) }
            parallaxTexture = grey("parallax.png")
            reflectionTexture = grey("reflection.png")
            foregroundTexture = grey("foreground.png")
        }
    }
}
