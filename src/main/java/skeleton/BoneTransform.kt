package skeleton

/**
 * A bone's place in its parent's space, without the rotation (kept apart as the bone's own
 * rotation): translation and scale.
 */
class BoneTransform(
    @JvmField var x: Float = 0f,
    @JvmField var y: Float = 0f,
    @JvmField var scaleX: Float = 1f,
    @JvmField var scaleY: Float = 1f
) {
    fun setValues(t: BoneTransform) {
        x = t.x
        y = t.y
        scaleX = t.scaleX
        scaleY = t.scaleY
    }
}
