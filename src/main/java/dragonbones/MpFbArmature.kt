package dragonbones

import app.armature.fb.ArmatureListTable
import app.armature.fb.ArmatureTable
import java.nio.ByteBuffer

/**
 * A loaded armature file (".bin", FlatBuffers): the list of its armatures.
 */
class MpFbArmature(private val list: ArmatureListTable) {

    fun getArmatureCount(): Int = list.getLength()

    fun getArmature(i: Int): ArmatureTable = checkNotNull(list.getItem(i)) { "MpFbArmature, no armature list" }

    companion object {
        fun fromBytes(bytes: ByteArray): MpFbArmature = MpFbArmature(ArmatureListTable.getRootAs(ByteBuffer.wrap(bytes)))
    }
}
