/*
 * Armature body drawn into a creature's container that switches between a still and a walking
 * animation by pose; setPose stores the pose and then selects and refreshes the matching
 * animation.
 */
package app.creature

import app.gfx.Vec3 as Vector3
import y5.ArmatureBody
import app.armature2.ArmatureFactory

abstract class CreatureBody(creature: CreatureActor, armatureFactory: ArmatureFactory) : ArmatureBody(creature.container) {
    protected var baseTransform: Vector3 = Vector3()

    init {
        setArmatureFactory(armatureFactory)
        creature.container.name = "body"
    }

    /** The body's pose: [STANDING] shows its still "default" animation, any other its "walk". */
    @set:JvmName("assignPose")
    var pose = STANDING

    /**
     * The property setter is renamed assignPose so its JVM signature doesn't clash with this
     * function; assignPose only stores the value, while setPose also reapplies the animation.
     */
    fun setPose(value: Int) {
        pose = value
        applyPose()
    }

    fun applyPose() {
        selectAnimation(if (pose == STANDING) "default" else "walk")
        refresh()
    }

    companion object {
        const val STANDING = 0
    }
}
