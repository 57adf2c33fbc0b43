package skeleton

/**
 * One bone of an armature in its setup pose: [rotation] (radians) and [transform] are relative to
 * the [parent] bone (null for a root bone).
 */
class BoneData(
    val name: String,
    val parent: String?,
    val length: Float,
    val rotation: Float,
    val transform: BoneTransform
)
