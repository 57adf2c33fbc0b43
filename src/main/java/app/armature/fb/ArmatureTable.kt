package app.armature.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * One armature of a FlatBuffers armature list: a table view placed over the list's buffer.
 */
class ArmatureTable : Table() {
	fun __init(_i: Int, _bb: ByteBuffer) {
		__reset(_i, _bb)
	}

	fun __assign(_i: Int, _bb: ByteBuffer): ArmatureTable {
		__init(_i, _bb)
		return this
	}
}
