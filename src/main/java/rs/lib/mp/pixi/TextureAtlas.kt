/*
 * Indexes the named regions of one atlas texture by their pixel rectangles when built. It then
 * hands out TextureRegions and Bitmap2 objects that share that texture and the stored rectangles.
 * A lookup of a missing name returns null, or throws when DebugFlags.beta is set, and the require
 * forms throw as well. Prefix lookups collect sorted frame sequences, and dispose disposes the
 * shared texture.
 */
package rs.lib.mp.pixi

import f6.AtlasData
import core.DebugFlags

class TextureAtlas(
    val texture: MpTexture,
    atlas: AtlasData
) {
    private var regions: MutableMap<String, Rect2> = mutableMapOf()

    init {
        // Coordinates arrive as strings; missing or unparsable ones become 0, and a repeated name
        // keeps its last rect.
        for (i in 0 until atlas.regionCount()) {
            val region = atlas.region(i)
            val name = region.name()
            val rect = Rect2(
                parseIntOrZero(region.x()),
                parseIntOrZero(region.y()),
                parseIntOrZero(region.width()),
                parseIntOrZero(region.height())
            )
            val originalWidth = region.originalWidth()
            val originalHeight = region.originalHeight()
            // The original size is kept only when both halves are given.
            if (originalWidth != null && originalHeight != null) {
                rect.setOriginalWidth(parseIntOrZero(originalWidth))
                rect.setOriginalHeight(parseIntOrZero(originalHeight))
            }
            regions[name] = rect
        }
    }

    fun requireSprite(name: String): Bitmap2 {
        return createSprite(name)
    }

    /** A new bitmap of the texture [name], as requireSprite. */
    fun getBitmap(name: String): Bitmap2 = requireSprite(name)

    /** A new bitmap of the texture [name]; throws when the atlas has none of that name. */
    fun createSprite(name: String): Bitmap2 = Bitmap2(requireSubTexture(name)).apply { this.name = name }

    /** A new bitmap of the texture [name], as createSprite. */
    fun createBitmap(name: String): Bitmap2 = createSprite(name)

    fun requireSubTexture(name: String): TextureRegion {
        // Throws IllegalStateException when the name is missing, unless findSubTexture already
        // threw.
        return checkNotNull(findSubTexture(name))
    }

    /** The sub-texture under [name]; throws when there is none. */
    fun getTexture(name: String): TextureRegion = requireSubTexture(name)

    fun requireTexture(name: String): TextureRegion = requireSubTexture(name)

    fun findSubTexture(name: String): TextureRegion? {
        val frame = regions[name] ?: run {
            if (DebugFlags.beta) {
                throw RuntimeException("BETA, region not found, name=$name")
            }
            return@findSubTexture null
        }
        // The region shares the stored Rect2, so changing its frame changes the atlas entry.
        return TextureRegion(texture, frame)
    }

    fun getSubTextures(prefix: String = "", result: ArrayList<TextureRegion>? = null): Array<TextureRegion> {
        // Matches are appended to result when it is given, so the array also holds its earlier
        // contents.
        val list = result ?: ArrayList()
        for (name in findNamesWithPrefix(prefix)) {
            val subTexture = findSubTexture(name)
            if (subTexture != null) list.add(subTexture)
        }
        return list.toTypedArray()
    }

    fun dispose() {
        texture.dispose()
    }

    fun findNamesWithPrefix(prefix: String): List<String> {
        val list = mutableListOf<String>()
        for (name in regions.keys) {
            // An empty prefix matches every name.
            if (name.indexOf(prefix) == 0) list.add(name)
        }
        // Case is ignored, so walk_10, Walk_2 and walk_1 sort as walk_1, walk_10, Walk_2.
        list.sortWith(CaseInsensitiveComparator())
        return list
    }

    fun getFrame(name: String): Rect2? {
        // This is the stored rect itself, not a copy.
        return regions[name]
    }

    fun parseIntOrZero(value: String?): Int {
        if (value == null || "" == value) return 0
        return try {
            value.toInt()
        } catch (_: NumberFormatException) {
            0
        }
    }

    private class CaseInsensitiveComparator : Comparator<String?> {
        private fun compareIgnoreCase(str1: String?, str2: String?): Int {
            if (str1 == null && str2 == null) return 0
            // Nulls sort first.
            if (str1 == null) return -1
            if (str2 == null) return 1
            return str1.compareTo(str2, ignoreCase = true)
        }

        override fun compare(o1: String?, o2: String?): Int = compareIgnoreCase(o1, o2)
    }
}
