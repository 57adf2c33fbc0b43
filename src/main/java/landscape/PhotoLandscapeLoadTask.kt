/*
 * Builds a photo landscape for a URL as a composite load task. The landscape comes from the
 * context's photo landscape factory and is loaded with a generated info. Its preload task becomes
 * a child, so the load finishes only after preloading, and a cancelled load disposes the
 * landscape.
 */
package landscape

import app.thunder.ColorTransformHelper
import device.DeviceProfile
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class PhotoLandscapeLoadTask(context: ColorTransformHelper, private val url: String) : LandscapeTaskBase(context, url) {

    init {
        // Construction must happen on the stage's thread.
        context.stage.getThreadController().checkThread()
        setName("PhotoLandscapeLoadTask, uri:$url")
    }

    private fun buildPhotoLandscapeInfo(): LandscapeInfo {
        val scale = DeviceProfile.getDensity()
        // The view size scales 1024x768 by screen density, so a density of 2 gives 2048x1536.
        val width = (1024 * scale).toInt()
        val height = (768 * scale).toInt()
        val result = LandscapeInfo(url)
        val manifest = LandscapeManifest()
        val view = manifest.defaultView
        view.wantSky = true
        view.width = width.toFloat()
        view.height = height.toFloat()
        result.manifest = manifest
        return result
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (this.isCancelled) {
            this.landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()
        val factory = context.photoLandscapeFactory
            ?: throw IllegalStateException("LandscapeContext.photoLandscapeFactory is not set")
        val landscape = factory.invoke(url)
        val info = buildPhotoLandscapeInfo()
        landscape.load(context, info)

        val task = landscape.createPreloadTask()
        task.setProgressable(false)
        this.add(task, false)

        // Set after the preload is added, so doFinish's cancel path disposes this instance.
        this.landscape = landscape
    }
}
