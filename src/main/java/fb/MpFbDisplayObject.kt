package fb

import java.nio.ByteBuffer

/**
 * One node of a sprite tree file (".bin", FlatBuffers): the description a display object is built
 * from. Table fields, by slot: 0 name, 1 type ("image", "movieClip" or absent for a container),
 * 2 x, 3 y, 4 pivotX, 5 pivotY, 6 rotation (radians), 7 alpha, 8 export, 9 region, 10 frames
 * (regions of a movie clip), 11 children. Absent fields read as null.
 */
class MpFbDisplayObject(bb: ByteBuffer, pos: Int) : FbTable(bb, pos) {
    private val childCache = arrayOfNulls<MpFbDisplayObject>(vectorLength(11))

    fun getName(): String? = string(0)
    fun getType(): String? = string(1)
    fun getX(): Float? = float(2)
    fun getY(): Float? = float(3)
    fun getPivotX(): Float? = float(4)
    fun getPivotY(): Float? = float(5)
    fun getRotation(): Float? = float(6)
    fun getAlpha(): Float? = float(7)
    fun getExport(): String? = string(8)

    fun getRegion(): FbRegion? = table(9)?.let { FbRegion(bb, it) }

    fun getFrameCount(): Int = vectorLength(10)

    fun getFrameAt(i: Int): FbRegion = FbRegion(bb, vectorTable(10, i))

    fun getChildCount(): Int = childCache.size

    fun getChildAt(i: Int): MpFbDisplayObject =
        childCache[i] ?: MpFbDisplayObject(bb, vectorTable(11, i)).also { childCache[i] = it }

    /** The direct child named [name], or null. */
    fun findChild(name: String): MpFbDisplayObject? {
        for (i in 0 until getChildCount()) {
            val c = getChildAt(i)
            if (c.getName() == name) return c
        }
        return null
    }

    companion object {
        /** The root node of a sprite tree file's bytes. */
        fun fromBytes(bytes: ByteArray): MpFbDisplayObject {
            val bb = ByteBuffer.wrap(bytes)
            return MpFbDisplayObject(bb, rootPosition(bb))
        }
    }
}
