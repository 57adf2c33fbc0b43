package app.armature.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * One armature of a FlatBuffers armature list: a table view placed over the list's buffer.
 * Fields: 0 name, 1 bones (parents first), 2 slots (drawing order), 3 animations.
 */
class ArmatureTable : Table() {
	fun __init(_i: Int, _bb: ByteBuffer) {
		__reset(_i, _bb)
	}

	fun __assign(_i: Int, _bb: ByteBuffer): ArmatureTable {
		__init(_i, _bb)
		return this
	}

	fun name(): String? {
		val o = __offset(4)
		return if (o != 0) __string(o + bb_pos) else null
	}

	fun bonesLength(): Int = vectorLength(6)

	fun bones(j: Int): BoneTable = BoneTable().__assign(vectorTable(6, j), bb)

	fun slotsLength(): Int = vectorLength(8)

	fun slots(j: Int): SlotTable = SlotTable().__assign(vectorTable(8, j), bb)

	fun animationsLength(): Int = vectorLength(10)

	fun animations(j: Int): AnimationTable = AnimationTable().__assign(vectorTable(10, j), bb)

	private fun vectorLength(vtableOffset: Int): Int {
		val o = __offset(vtableOffset)
		return if (o != 0) __vector_len(o) else 0
	}

	// Each vector element is a 4-byte offset to the element's table.
	private fun vectorTable(vtableOffset: Int, j: Int): Int {
		val o = __offset(vtableOffset)
		check(o != 0) { "vector field at $vtableOffset missing" }
		return __indirect(__vector(o) + j * 4)
	}
}
