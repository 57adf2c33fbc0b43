/*
 * Singleton that drops Picasso's cached image for a local file, so the next load of that path
 * reads the file again.
 */
package app.support

import com.squareup.picasso.Picasso
import java.io.File
import rs.lib.mp.file.LocalFile

object ImageCache {
    @JvmStatic
    val instance: ImageCache
        get() = this

    fun invalidateFile(file: LocalFile) {
        Picasso.get().invalidate(File(file.path))
    }
}
