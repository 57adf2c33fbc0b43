package app.armature2

import animation.BoneTimeline
import skeleton.BoneTransform
import kotlin.math.cos
import kotlin.math.sin

/**
 * A part of an armature's bone hierarchy: its setup pose ([getTransform] and [getRotation],
 * relative to [parent]) and its world transform, the composition of its local pose with the
 * parent's world transform. Matrices are affine 3x3, row-major (a, c, tx, b, d, ty, ...), as
 * DisplayObject's.
 */
abstract class ArmatureChild {
    private var name: String? = null
    private var length = 0f
    private var rotation = 0f
    private val transform = BoneTransform()
    private var disposed = false

    /**
     * The bone whose space this one is placed in, null for a root bone.
     */
    var parent: ArmatureChild? = null

    /**
     * Bone space to armature space, valid after [updateWorldTransform].
     */
    val worldTransform = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

    fun getName(): String? = name

    fun setName(value: String?) {
        name = value
    }

    fun getLength(): Float = length

    fun setLength(value: Float) {
        length = value
    }

    fun getRotation(): Float = rotation

    fun setRotation(value: Float) {
        rotation = value
    }

    fun getTransform(): BoneTransform = transform

    /**
     * Still usable: not disposed.
     */
    open fun isReady(): Boolean = !disposed

    abstract fun setArmature(armature: Armature?)

    abstract fun setVisible(value: Boolean)

    open fun dispose() {
        disposed = true
        parent = null
    }

    /**
     * Local pose = setup pose with the animation [offset] (null for none) applied:
     * translate(x + dx, y + dy) * rotate(rotation + dr) * scale(sx * dsx, sy * dsy); the world
     * transform is the parent's world transform times the local pose. The parent must be up to
     * date first.
     */
    fun updateWorldTransform(offset: BoneTimeline.Frame?) {
        val t = transform
        var x = t.x
        var y = t.y
        var r = rotation
        var sx = t.scaleX
        var sy = t.scaleY
        if (offset != null) {
            x += offset.x
            y += offset.y
            r += offset.rotation
            sx *= offset.scaleX
            sy *= offset.scaleY
        }
        val cos = cos(r)
        val sin = sin(r)
        val la = cos * sx
        val lb = sin * sx
        val lc = -sin * sy
        val ld = cos * sy
        val w = worldTransform
        val p = parent?.worldTransform
        if (p == null) {
            w[0] = la; w[1] = lc; w[2] = x
            w[3] = lb; w[4] = ld; w[5] = y
        } else {
            w[0] = p[0] * la + p[1] * lb
            w[1] = p[0] * lc + p[1] * ld
            w[2] = p[0] * x + p[1] * y + p[2]
            w[3] = p[3] * la + p[4] * lb
            w[4] = p[3] * lc + p[4] * ld
            w[5] = p[3] * x + p[4] * y + p[5]
        }
    }
}
