package app.support

import com.squareup.picasso.Picasso
import java.io.File
import rs.lib.mp.file.IntPair

object ImageCache {
    /**
     * Drops Picasso's in-memory entry for this path so the next load reads the file again.
     */
    fun invalidateFile(file: IntPair) {
        Picasso.get().invalidate(File(file.path))
    }
}
