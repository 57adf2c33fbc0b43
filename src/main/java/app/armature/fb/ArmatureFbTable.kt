package app.armature.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * Field readers shared by the armature file's tables; field n sits at vtable offset 4 + 2n.
 */
abstract class ArmatureFbTable : Table() {
    fun __init(_i: Int, _bb: ByteBuffer) {
        __reset(_i, _bb)
    }

    protected fun stringField(field: Int): String? {
        val o = __offset(4 + field * 2)
        return if (o != 0) __string(o + bb_pos) else null
    }

    protected fun floatField(field: Int, default: Float): Float {
        val o = __offset(4 + field * 2)
        return if (o != 0) bb.getFloat(o + bb_pos) else default
    }

    protected fun boolField(field: Int): Boolean {
        val o = __offset(4 + field * 2)
        return o != 0 && bb.get(o + bb_pos).toInt() != 0
    }

    protected fun vectorLength(field: Int): Int {
        val o = __offset(4 + field * 2)
        return if (o != 0) __vector_len(o) else 0
    }

    /**
     * Position of table [j] of the vector of tables in [field].
     */
    protected fun vectorTable(field: Int, j: Int): Int {
        val o = __offset(4 + field * 2)
        check(o != 0) { "vector field $field missing" }
        return __indirect(__vector(o) + j * 4)
    }
}

/**
 * A bone: 0 name, 1 parent name, 2 length, 3 x, 4 y, 5 rotation (radians), 6 scaleX, 7 scaleY.
 */
class BoneTable : ArmatureFbTable() {
    fun __assign(_i: Int, _bb: ByteBuffer): BoneTable = apply { __init(_i, _bb) }
    fun name(): String? = stringField(0)
    fun parent(): String? = stringField(1)
    fun length(): Float = floatField(2, 0f)
    fun x(): Float = floatField(3, 0f)
    fun y(): Float = floatField(4, 0f)
    fun rotation(): Float = floatField(5, 0f)
    fun scaleX(): Float = floatField(6, 1f)
    fun scaleY(): Float = floatField(7, 1f)
}

/**
 * A slot: 0 name, 1 bone name, 2 display name, 3 display type ("image" when absent, or
 * "armature").
 */
class SlotTable : ArmatureFbTable() {
    fun __assign(_i: Int, _bb: ByteBuffer): SlotTable = apply { __init(_i, _bb) }
    fun name(): String? = stringField(0)
    fun bone(): String? = stringField(1)
    fun displayName(): String? = stringField(2)
    fun displayType(): String? = stringField(3)
}

/**
 * An animation: 0 name, 1 duration (ms), 2 loop, 3 bone timelines.
 */
class AnimationTable : ArmatureFbTable() {
    fun __assign(_i: Int, _bb: ByteBuffer): AnimationTable = apply { __init(_i, _bb) }
    fun name(): String? = stringField(0)
    fun duration(): Float = floatField(1, 0f)
    fun loop(): Boolean = boolField(2)
    fun timelinesLength(): Int = vectorLength(3)
    fun timelines(j: Int): TimelineTable = TimelineTable().__assign(vectorTable(3, j), bb)
}

/**
 * The keyframes of one bone: 0 bone name, 1 frames.
 */
class TimelineTable : ArmatureFbTable() {
    fun __assign(_i: Int, _bb: ByteBuffer): TimelineTable = apply { __init(_i, _bb) }
    fun bone(): String? = stringField(0)
    fun framesLength(): Int = vectorLength(1)
    fun frames(j: Int): FrameTable = FrameTable().__assign(vectorTable(1, j), bb)
}

/**
 * A keyframe, the bone's offset from its setup pose: 0 time (ms), 1 x, 2 y, 3 rotation (radians),
 * 4 scaleX, 5 scaleY.
 */
class FrameTable : ArmatureFbTable() {
    fun __assign(_i: Int, _bb: ByteBuffer): FrameTable = apply { __init(_i, _bb) }
    fun time(): Float = floatField(0, 0f)
    fun x(): Float = floatField(1, 0f)
    fun y(): Float = floatField(2, 0f)
    fun rotation(): Float = floatField(3, 0f)
    fun scaleX(): Float = floatField(4, 1f)
    fun scaleY(): Float = floatField(5, 1f)
}
