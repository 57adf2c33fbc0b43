/*
 * Base for street vehicles that carry a driver and a passenger figure and respond to taps.
 * Subclasses must assign both sit points in their initializer before either setter is called,
 * since the setters read them. The setters replace and dispose any previous figure. `doDispose`
 * disposes whichever figures are still alive. Taps change the target speed, and `tick` eases the
 * current speed toward it while movement state is 0.
 */
package landscape.symbols

import app.street.actor.TrafficActor
import constants.Clock
import app.theme.Engineer
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Point2
import sampling.RandomUtils
import welrivex.WelriVex

abstract class StreetSymbol(welriVex: WelriVex, symbolName: String) : TrafficActor(welriVex, symbolName, 0.35f) {
    private var driverMan: Engineer? = null
    private var passengerMan: Engineer? = null
    private var tapCount = 0
    protected lateinit var driverSitPoint: Point2
    protected lateinit var passengerSitPoint: Point2


    /**
     * Disposes the riders before the base disposal, skipping any already disposed.
     */
    override fun doDispose() {
        val dm = driverMan
        if (dm != null && !dm.isDisposed) {
            dm.dispose()
        }
        val pm = passengerMan
        if (pm != null && !pm.isDisposed) {
            pm.dispose()
        }
        super.doDispose()
    }

    /**
     * Reading `driverSitPoint` before a subclass sets it throws
     * `UninitializedPropertyAccessException`. Passing the current driver again returns early
     * rather than disposing it.
     */
    fun setDriverMan(man: Engineer) {
        val driverManLocal = driverMan

        if (driverManLocal === man) {
            return //Same engineer object
        }

        driverManLocal?.dispose()

        driverMan = man
        man.worldX = driverSitPoint.x
        man.worldY = driverSitPoint.y
        addChild(man)
    }

    fun setPassengerMan(man: Engineer) {
        val passengerManLocal = passengerMan

        if (passengerManLocal === man) {
            return //Same engineer object
        }

        passengerManLocal?.dispose()

        passengerMan = man
        man.worldX = passengerSitPoint.x
        man.worldY = passengerSitPoint.y
        addChild(man)
    }

    override fun doTap(e: InteractionEvent) {
        super.doTap(e)
        // Successive taps cycle the target speed: half, half, quadruple
        var vx = this.vx
        if (tapCount % 3 == 0) vx /= 2
        if (tapCount % 3 == 1) vx /= 2
        if (tapCount % 3 == 2) vx *= 4
        targetSpeed = vx
        tapCount++
    }

    override fun initScale() {
        super.initScale()
        // A value of -1 means no color was chosen yet, so a random one is picked once from
        // `Clock.colorIndices()`.
        if (colorIndex == -1) {
            colorIndex = RandomUtils.randomElement(Clock.colorIndices())
        }
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        // Speed easing and forward motion run only in movement state 0. Other states leave
        // position to the base class.
        if (moveState() == 0) {
            approachSpeed(delta.toFloat(), targetSpeed, stepSize)
            moveForward(delta.toFloat())
        }
    }
}
