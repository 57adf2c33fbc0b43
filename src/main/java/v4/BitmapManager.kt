package v4

import android.graphics.Bitmap

/**
 * The bitmaps the app holds for a while (photos, screenshots): each is registered while kept and
 * released when freed, so that those left at the window's end show up as leaks.
 */
object BitmapManager {
    private val items = LinkedHashMap<Bitmap, String>()

    @JvmStatic
    fun register(bitmap: Bitmap, name: String) {
        synchronized(items) { items[bitmap] = name }
    }

    @JvmStatic
    fun release(bitmap: Bitmap) {
        synchronized(items) { items.remove(bitmap) }
    }

    @JvmStatic
    fun hasItems(): Boolean = synchronized(items) { items.isNotEmpty() }

    /** One line an item: its name and size. */
    @JvmStatic
    fun describeItems(): String = synchronized(items) {
        items.entries.joinToString("\n") { (b, name) -> "$name ${b.width}x${b.height}, recycled=${b.isRecycled}" }
    }
}
