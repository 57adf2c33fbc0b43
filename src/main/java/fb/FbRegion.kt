package fb

import java.nio.ByteBuffer

/**
 * A rectangle of an atlas texture, in pixels: table fields x, y, width, height (ints).
 */
class FbRegion(bb: ByteBuffer, pos: Int) : FbTable(bb, pos) {
    fun getX(): Int = int(0) ?: 0
    fun getY(): Int = int(1) ?: 0
    fun getWidth(): Int = int(2) ?: 0
    fun getHeight(): Int = int(3) ?: 0
}
