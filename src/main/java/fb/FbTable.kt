package fb

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads one table of a FlatBuffers buffer (little-endian): a table starts with the offset back to
 * its vtable; vtable slot n (at 4 + 2n) gives the field's offset in the table, 0 when absent.
 */
open class FbTable(protected val bb: ByteBuffer, protected val pos: Int) {
    private val vtable = pos - bb.getInt(pos)
    private val vtableSize = bb.getShort(vtable).toInt() and 0xffff

    /** Offset of field [slot] inside the table, or 0 when the field is absent. */
    protected fun fieldOffset(slot: Int): Int {
        val o = 4 + slot * 2
        return if (o < vtableSize) bb.getShort(vtable + o).toInt() and 0xffff else 0
    }

    protected fun float(slot: Int): Float? {
        val o = fieldOffset(slot)
        return if (o == 0) null else bb.getFloat(pos + o)
    }

    protected fun int(slot: Int): Int? {
        val o = fieldOffset(slot)
        return if (o == 0) null else bb.getInt(pos + o)
    }

    /** Position of the object that the offset stored at [at] points to. */
    protected fun indirect(at: Int): Int = at + bb.getInt(at)

    protected fun string(slot: Int): String? {
        val o = fieldOffset(slot)
        if (o == 0) return null
        val start = indirect(pos + o)
        val len = bb.getInt(start)
        val bytes = ByteArray(len)
        for (i in 0 until len) bytes[i] = bb.get(start + 4 + i)
        return String(bytes, Charsets.UTF_8)
    }

    protected fun table(slot: Int): Int? {
        val o = fieldOffset(slot)
        return if (o == 0) null else indirect(pos + o)
    }

    protected fun vectorLength(slot: Int): Int {
        val o = fieldOffset(slot)
        return if (o == 0) 0 else bb.getInt(indirect(pos + o))
    }

    /** Position of table element [i] of the vector of tables in [slot]. */
    protected fun vectorTable(slot: Int, i: Int): Int {
        val o = fieldOffset(slot)
        check(o != 0) { "vector field $slot missing" }
        val start = indirect(pos + o) + 4
        return indirect(start + i * 4)
    }

    companion object {
        /** Position of the root table of a buffer. */
        fun rootPosition(bb: ByteBuffer): Int {
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return bb.position() + bb.getInt(bb.position())
        }
    }
}
