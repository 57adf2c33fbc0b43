package fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One table of a FlatBuffers buffer, read through the FlatBuffers runtime; fields are addressed
 * by slot (vtable entry n), and an absent field reads as null (0 for a vector's length).
 */
open class FbTable(buffer: ByteBuffer, position: Int) : Table() {
    init {
        __reset(position, buffer)
    }

    /** Offset of field [slot] inside the table, or 0 when the field is absent. */
    protected fun fieldOffset(slot: Int): Int = __offset(4 + slot * 2)

    protected fun float(slot: Int): Float? {
        val o = fieldOffset(slot)
        return if (o == 0) null else bb.getFloat(bb_pos + o)
    }

    protected fun int(slot: Int): Int? {
        val o = fieldOffset(slot)
        return if (o == 0) null else bb.getInt(bb_pos + o)
    }

    protected fun string(slot: Int): String? {
        val o = fieldOffset(slot)
        return if (o == 0) null else __string(bb_pos + o)
    }

    protected fun table(slot: Int): Int? {
        val o = fieldOffset(slot)
        return if (o == 0) null else __indirect(bb_pos + o)
    }

    protected fun vectorLength(slot: Int): Int {
        val o = fieldOffset(slot)
        return if (o == 0) 0 else __vector_len(o)
    }

    /** Position of table element [i] of the vector of tables in [slot]. */
    protected fun vectorTable(slot: Int, i: Int): Int {
        val o = fieldOffset(slot)
        check(o != 0) { "vector field $slot missing" }
        return __indirect(__vector(o) + i * 4)
    }

    companion object {
        /** Position of the root table of a buffer. */
        fun rootPosition(bb: ByteBuffer): Int {
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return bb.position() + bb.getInt(bb.position())
        }
    }
}
