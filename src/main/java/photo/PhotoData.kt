package photo

import android.graphics.Bitmap
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A photo landscape being made or edited: its picture, the catalogue info (with the manifest) it
 * gets, whether it is only a temporary one, and whether it goes to the picked storage folder.
 */
class PhotoData(var bitmap: Bitmap?, var info: LandscapeInfo?, private val temporary: Boolean = false) {
    private var useSafStorage = false

    fun isTemporary(): Boolean = temporary

    fun isUseSafStorage(): Boolean = useSafStorage

    fun setUseSafStorage(value: Boolean) {
        useSafStorage = value
    }

    /** The sky mask of the photo (white where the sky is); null for none. */
    var mask: Bitmap? = null

    /** A mask found by the sky detection and not yet accepted. */
    var pending: Bitmap? = null

    /** The sample size the photo was decoded at: photo pixels per [bitmap] pixel. */
    var scale = 1

    var landscapeInfo: LandscapeInfo?
        get() = info
        set(value) {
            info = value
        }

    /** The photo (as [bitmap]). */
    val photo: Bitmap?
        get() = bitmap

    /** A new photo goes on to the sky steps (Next); an existing landscape's edit ends with Done. */
    fun isSkyMode(): Boolean = isNewLandscape()

    val photoBitmap: Bitmap?
        get() = bitmap

    val maskBitmap: Bitmap?
        get() = mask

    /** A landscape not saved yet: it has no files of its own. */
    fun isNewLandscape(): Boolean = info?.localPath == null

    enum class Format { JPEG, PNG }

    /** The format [bytes] encodes the photo in. */
    var format = Format.JPEG

    /** The photo encoded in [format]; null when there is no picture. */
    fun bytes(): ByteArray? {
        val b = bitmap ?: return null
        val out = java.io.ByteArrayOutputStream()
        b.compress(if (format == Format.PNG) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /** Drops the mask and any pending one, so the sky is cut from scratch. */
    fun resetMask() {
        mask = null
        pending = null
    }
}
