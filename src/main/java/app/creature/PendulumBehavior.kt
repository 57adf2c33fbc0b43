/*
 * Swings a creature a few degrees to and fro while moving it vertically toward groundY, drifts it
 * sideways with wind, and finishes once ground is reached. onActivate installs the custom
 * transform matrix that applyTransform rebuilds on each update, so activation must come before
 * updates; onDeactivate drops the matrix and restores the saved rotation.
 */
package app.creature

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import rs.lib.mp.pixi.MatrixUtil

class PendulumBehavior(creature: CreatureActor, private val groundY: Float) : CreatureBehavior(creature) {
    private var phase = 0f
    private var angle = 0f
    /**
     * NaN until onActivate saves the creature's rotation for onDeactivate to put back.
     */
    private var savedRotation = Float.NaN

    override fun onActivate() {
        val armature = creature.body.armature ?: error("Required value was null.")
        val animation = armature.animation

        savedRotation = creature.rotation
        // applyTransform fails on a null customTransform, so the matrix must exist before its
        // first call.
        creature.customTransform = MatrixUtil.identity3x3()
        animation.play("default")
        creature.isSwinging = true

        applyTransform()
    }

    override fun onDeactivate() {
        creature.isSwinging = false
        creature.customTransform = null
        creature.rotation = savedRotation
    }

    override fun onUpdate(dt: Long) {
        // Phase advances by π per second of dt; the modulo keeps any single step below π.
        phase += (dt * PI / 1000 % PI).toFloat()
        // swing amplitude is 5 degrees
        angle = (sin(phase) * 5 * PI / 180f).toFloat()
        applyTransform()

        // The creature moves up (y decreasing) when it has a projector and down otherwise, at 160
        // units per second times speedFactor.
        val direction = if (creature.projector != null) -1f else 1f

        val vy = 160 * direction * creature.speedFactor
        val deltaMs = dt.toFloat()
        val hitGround = creature.worldY + vy * deltaMs / 1000f
        // Ground is reached once the next y passes groundY in the travel direction; e.g. falling
        // (1) with worldY 490, dt 100, speedFactor 1 gives 506, which is not below 500, so y snaps
        // to 500 and the script finishes.
        val onGround = (direction < 0f) == (hitGround < groundY)
        val ny = if (onGround) groundY else hitGround

        creature.worldY = ny

        if (creature.isAffectedByWind()) {
            val windSpeed = creature.landscapeView.weather.windSpeed
            // Drift grows with the square of wind speed and takes its sign: windSpeed -5 gives 10
            // units per second to the left.
            val drift = windSpeed * windSpeed * 0.4f * deltaMs / 1000f
            creature.worldX += if (windSpeed < 0f) -drift else drift
        }

        if (onGround) {
            finish()
        }
    }

    /**
     * Rotates about a point offset vertically from the pivot by anchor.y minus pivotY, after
     * scaling and before moving to the creature's screen position.
     */
    private fun applyTransform() {
        val by = creature.anchorPoint.y - creature.pivotY
        val t = creature.customTransform ?: error("Required value was null.")
        MatrixUtil.resetAffine(t)
        MatrixUtil.scale(t, creature.scaleX, creature.scaleY)
        MatrixUtil.translate(t, 0f, -by)
        MatrixUtil.rotate(t, sin(angle), cos(angle))
        MatrixUtil.translate(t, 0f, by)
        MatrixUtil.translate(t, creature.screenX, creature.screenY)
        creature.customTransformUpdated()
    }
}
