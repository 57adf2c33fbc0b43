package ah

import android.graphics.Color
import photo.PhotoData
import rs.lib.mp.task.Task

/**
 * Finds the horizon of a photo from its sky mask: the first row from the top in which less than
 * half the pixels are sky. The level (in photo pixels) goes into the manifest's default view; with
 * no mask it is the photo's middle.
 */
class HorizonLevelLoadTask(private val data: PhotoData) : Task() {
    var horizonLevel = -1
        private set

    override fun doRun() {
        val photo = data.bitmap
        val mask = data.mask
        var level = (photo?.height ?: 0) / 2
        if (mask != null) {
            val w = mask.width
            val row = IntArray(w)
            level = mask.height
            for (y in 0 until mask.height) {
                mask.getPixels(row, 0, w, 0, y, w, 1)
                if (row.count { Color.red(it) >= 128 } * 2 < w) {
                    level = y
                    break
                }
            }
            if (photo != null) level = level * photo.height / mask.height
        }
        horizonLevel = level * data.scale
        val info = data.landscapeInfo ?: return
        val manifest = info.manifest.copy()
        manifest.defaultView.horizonLevel = horizonLevel
        info.manifest = manifest
    }
}
