package tools

import exif.ExifOrientation
import java.io.InputStream

/**
 * EXIF reading for photos (ExifUtils.reader.readOrientation(stream)).
 */
object ExifUtils {
    @JvmField
    val reader = Reader()

    class Reader {
        /** Clockwise degrees (0, 90, 180, 270) that show the photo upright. */
        fun readOrientation(stream: InputStream): Int = ExifOrientation.readRotation(stream)
    }
}
