/*
 * Holds a PumpkinActor in its landscape part only while the day is notable date 1 in seasonal mode
 * outside winter. It creates a fresh pumpkin on each switch to shown and disposes it on each
 * switch back or on a shallow detach. The check runs on activation and on updates that touch the
 * day.
 */
package app.actors

import landscape.LandscapePart
import random.Random2
import app.thunder.TimeDelta
import kotlin.math.PI

class PumpkinHolder(baseScale: Float, name: String? = "pumpkin", type: String? = null) : LandscapePart(name, type) {
    private lateinit var pumpkin: PumpkinActor
    var baseX = 100f
    var baseY = 100f

    @JvmField
    var scaleJitter = 0f
    /**
     * Multiplies the pumpkin's scale, together with the part's scale factor and the jitter.
     */
    var baseScale2: Float = 0f
    /**
     * Mirrors whether a pumpkin is in the container. removePumpkin may run only while this is
     * true, since only addPumpkin sets pumpkin.
     */
    private var pumpkinShown = false

    /**
     * Fixed tilt in radians; NaN picks a random tilt for each new pumpkin.
     */
    private var rotation: Float = Float.NaN

    private fun addPumpkin() {
        this.pumpkin = PumpkinActor(this.landscapeView)
        this.pumpkin.setDistanceMeters(this.distanceMeters())
        val scaleFactor = this.getScaleFactor()
        pumpkin.setWorldX(this.baseX * scaleFactor)
        pumpkin.setWorldY(this.baseY * scaleFactor)
        // With scaleJitter 0.2, a draw of 0.75 gives 1 + 0.2 * 0.25 * 2 = 1.1 times scaleFactor *
        // baseScale2.
        pumpkin.setScale(
            ((1 + this.scaleJitter * (Random2.nextFloat() - 0.5) * 2) * scaleFactor * this.baseScale2).toFloat()
        )
        var rotation = this.rotation
        if (rotation.isNaN()) {
            // Random tilt of up to 10 degrees either way
            rotation = ((Random2.nextFloat() - 0.5) * 10 * 2 * PI / 180).toFloat()
        }
        pumpkin.setRotation(rotation)
        this.getContainer().addChild(this.pumpkin)
    }

    private fun removePumpkin() {
        this.getContainer().removeChild(this.pumpkin)
        this.pumpkin.dispose()
    }

    private fun updateVisibility() {
        val context = this.getLandscapeContext()
        val season = context.getDay().getSeasonId()
        // Shown only on notable date 1 in seasonal mode, outside winter
        var shown = context.getDay().isNotableDate(1)
        if (shown) {
            shown = context.isSeasonal() && season != "winter"
        }
        // Only a change adds or removes a pumpkin, so repeated updates never stack pumpkins.
        if (this.pumpkinShown == shown) {
            return
        }
        this.pumpkinShown = shown
        if (shown) {
            this.addPumpkin()
        } else {
            this.removePumpkin()
        }
    }

    override fun onUpdate(delta: TimeDelta) {
        if (!delta.all && !delta.day) {
            return
        }
        this.updateVisibility()
    }

    override fun onActivate() {
        this.updateVisibility()
    }

    override fun onDetachShallow() {
        if (this.pumpkinShown) {
            this.pumpkinShown = false
            this.removePumpkin()
        }
    }

    fun setBaseScale(value: Float) {
        baseScale2 = value
    }

    fun setScaleJitter(value: Float) {
        scaleJitter = value
    }

    init {
        setBaseScale(baseScale)
        setScaleJitter(0f)
    }
}
