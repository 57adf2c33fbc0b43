package exif

import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.io.InputStream

/**
 * Reads the orientation a camera wrote into a photo's EXIF data.
 */
object ExifOrientation {
    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that shows the photo upright; 0 when
     * the stream holds no readable orientation.
     */
    @JvmStatic
    fun readRotation(stream: InputStream): Int {
        return try {
            ExifInterface(stream).rotationDegrees
        } catch (e: IOException) {
            0
        }
    }
}
