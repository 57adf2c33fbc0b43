/*
 * Walks a creature horizontally by its velocity, eases its speed toward an optional target speed,
 * and stops it at an optional target x. The walk tween plays the looping walk animation and
 * reports each loop end, when the creature hits a control point; while hasTarget is set the target
 * check runs every update, otherwise only at loop ends. Enabling and disabling the script pauses
 * and resumes the tween.
 */
package app.creature

import rs.lib.mp.event.Event
import app.armature.CreatureTween

open class WalkBehavior(man: CreatureActor) : CreatureBehavior(man) {
    private val walkTween: CreatureTween = CreatureTween(man, man.body)
    private var targetX: Float = Float.NaN
    @JvmField
    var hasTarget: Boolean = false

    private fun onLoopComplete(e: Event) {
        creature.controlPoint()
        // Stops here if the script finished during controlPoint.
        if (!isRunning) return
        checkTarget()
    }

    private fun checkTarget() {
        // With hasTarget set, onUpdate already clamps each frame, so the loop end skips it.
        if (hasTarget) return
        clampToTarget()
    }

    private fun updateFacing() {
        faceTarget()
    }

    private fun faceTarget() {
        if (!targetX.isNaN()) {
            // Direction 2 faces larger x and 1 faces smaller x; a NaN target leaves the direction
            // unchanged.
            creature.direction = if (targetX > creature.worldX) 2 else 1
            creature.updateVelocityX()
        }
    }

    fun setTargetX(value: Float) {
        targetX = value
    }

    override fun onActivate() {
        walkTween.setView("Profile")
        walkTween.playAnimation(0, "walk", true)
        faceTarget()
        walkTween.setPlaying(isEnabled)
        walkTween.onLoopComplete.add(::onLoopComplete)
    }

    override fun onDeactivate() {
        // Removed before the disposal check so a disposed script leaves no listener on the tween.
        walkTween.onLoopComplete.remove(::onLoopComplete)
        if (isDisposed) return
        walkTween.setPlaying(false)
    }

    override fun onEnabledChanged(isEnabled: Boolean) {
        if (creature.isDisposed()) return
        walkTween.setPlaying(isEnabled)
        if (isEnabled) {
            updateFacing()
        }
    }

    override fun onUpdate(dt: Long) {
        // A pressed creature that holds on press neither moves nor changes speed for this frame.
        if (creature.toHoldOnPress && creature.isPressed()) {
            return
        }
        val dtFloat = dt.toFloat()
        // Position uses the current velocity; a speed change below reaches vx only on the next
        // update.
        creature.worldX += creature.vx * dtFloat
        if (!creature.targetSpeed.isNaN()) {
            // approach the target speed without overshooting it
            val d = creature.speed
            var dOf = creature.acceleration
            dOf = if (d < creature.targetSpeed) dOf else -dOf
            val dSigned = dOf * dtFloat
            val newDy = creature.speed + dSigned
            // A positive product means the step still falls short of the target; otherwise speed
            // snaps to it and the ramp ends. E.g. target 2, acceleration 0.01, dt 16: from 1.0
            // speed becomes 1.16, but from 1.95 it would pass 2, so it is set to 2.
            if ((creature.targetSpeed - newDy) * dSigned > 0) {
                creature.speed = creature.speed + dSigned
            } else {
                creature.speed = creature.targetSpeed
                creature.targetSpeed = Float.NaN
            }
            creature.updateVelocityX()
        }

        if (hasTarget) {
            clampToTarget()
        }
    }

    private fun clampToTarget() {
        if (targetX.isNaN()) return
        // Direction 1 walks toward smaller x, so passing below targetX means overshoot; position
        // snaps back to the target and the script finishes.
        if (creature.direction == 1) {
            if (creature.worldX < targetX) {
                creature.worldX = targetX
                finish()
            }
        } else {
            if (creature.worldX > targetX) {
                creature.worldX = targetX
                finish()
            }
        }
    }
}
