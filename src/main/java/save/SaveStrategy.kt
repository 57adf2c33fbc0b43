package save

import java.io.ByteArrayOutputStream
import android.graphics.Bitmap
import core.Clock
import java.util.concurrent.CountDownLatch
import photo.PhotoData

/**
 * How a photo landscape is written: save() writes the photo and the manifest and gives the
 * landscape's place (its folder's path, or its document URL); success tells whether it worked.
 * The sky mask, when the photo has one, is written with the manifest. With mustUpdate, a photo
 * already there is written again; otherwise it is kept and only the manifest is rewritten.
 */
abstract class SaveStrategy(protected val photoData: PhotoData) {
    var success = false
        protected set
    private var mustUpdate = false

    /** The thread the strategy was made on, which owns the landscape's manifest. */
    private val ownerThread = Clock.thread()

    fun setMustUpdate(value: Boolean) {
        mustUpdate = value
    }

    protected fun isMustUpdate(): Boolean = mustUpdate

    abstract fun save(): String?

    protected fun photoBytes(): ByteArray? {
        val bitmap = photoData.bitmap ?: return null
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        return out.toByteArray()
    }

    /** The sky mask as PNG; null when the photo has none. */
    protected fun maskBytes(): ByteArray? {
        val mask = photoData.mask ?: return null
        val out = ByteArrayOutputStream()
        mask.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /**
     * The manifest as JSON text. An unsealed manifest may only be read on its owner's thread, so
     * from a worker thread the text is made there and awaited.
     */
    protected fun manifestText(): String {
        val manifest = checkNotNull(photoData.info).manifest
        if (manifest.isSealed || ownerThread.isCurrentThread()) return manifest.serializeToString()
        var text: String? = null
        val latch = CountDownLatch(1)
        ownerThread.post {
            try {
                text = manifest.serializeToString()
            } finally {
                latch.countDown()
            }
        }
        latch.await()
        return checkNotNull(text) { "manifest could not be written" }
    }

    companion object {
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val MANIFEST_FILE_NAME = "landscape.ywlj"
        const val MASK_FILE_NAME = "mask.png"
        const val JPEG_QUALITY = 90
    }
}
