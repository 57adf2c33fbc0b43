/*
 * Reads a FlatBuffers table whose vtable slot 10 holds a vector of armature tables, reporting its
 * length and wrapping elements on demand.
 */
package app.armature.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ArmatureListTable : Table() {

	fun __init(_i: Int, _bb: ByteBuffer) {
		__reset(_i, _bb)
	}

	fun getItem(j: Int): ArmatureTable?
		= getItem(ArmatureTable(), j)

	fun getItem(obj: ArmatureTable, j: Int): ArmatureTable? {
		// vtable offset 10 holds the vector of armature tables
		var o = __offset(10)
		if (o != 0) {
			var x = __vector(o)
			// Each vector element is a 4-byte offset, so element 2 sits 8 bytes past the vector
			// start; __indirect then follows that relative offset to the element table.
			o = j * 4
			x += o
			x = __indirect(x)
			return obj.__assign(x, bb)
		} else {
			return null
		}
	}

	fun __assign(_i: Int, _bb: ByteBuffer): ArmatureListTable {
		__init(_i, _bb)
		return this
	}

	fun getLength(): Int {
		val o = __offset(10)
		return if (o != 0) __vector_len(o) else 0
	}

	companion object {

		fun getRootAs(_bb: ByteBuffer): ArmatureListTable
			= getRootAs(_bb, ArmatureListTable())

		fun getRootAs(_bb: ByteBuffer, obj: ArmatureListTable): ArmatureListTable {
			_bb.order(ByteOrder.LITTLE_ENDIAN)
			return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)
		}
	}
}
