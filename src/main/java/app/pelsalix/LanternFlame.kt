/*
 * A tappable landscape actor, built from the "EasterEggSymbol" display object, that stands for an
 * Egg. It is visible only while the egg is unfound and the landscape context is enabled; a tap
 * marks the egg found, hides it and rings a bell. The egg's colors and spot visibility are copied
 * to the child layers once, at construction. The tint is recomputed when the actor is added and
 * whenever a delta reports light or all changes. init registers three listeners, and doDispose
 * removes them.
 */
package app.pelsalix

import services.AppServices
import device.DeviceProfile as Metrics
import sound.SoundSettings
import app.ui.TapListener
import landscape.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MouseEvent
import rs.lib.mp.pixi.Point2
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.pelsaLix.Egg

class LanternFlame(val egg: Egg, landscapeView: LandscapeView3) : LandscapeActor (landscapeView,
    checkNotNull(AppServices.instance.context.getLandscapeRoot().spriteTree).getDisplayObject("EasterEggSymbol")) {

    private val tapListener = TapListener()

    /**
     * Applies the same visibility rule as init on every egg change, so an egg marked found
     * elsewhere also hides the actor.
     */
    private val visibilityListener: EventListener<Any?> = object: EventListener<Any?> {
        override fun onEvent(o: Any?) {
            isVisible = !egg.isFound && landscapeView.landscapeContext.isEnabled()
        }
    }

    private val clickListener: TapListener.TapHandler = object: TapListener.TapHandler() {
        override fun onTap(e: MouseEvent) {
            egg.isFound = true
            isVisible = false
            playBell()
        }
    }

    private val colorLayer: DisplayObject
    private val spots: DisplayObject
    private val outline: DisplayObject
    private val deltaListener: EventListener<Any?> = object: EventListener<Any?> {
        override fun onEvent(o: Any?) {
            if (isDisposed) return
            // Both casts assume deltaEvent carries a DeltaEvent whose delta is a
            // LandscapeContextDelta; any other payload throws ClassCastException.
            val event = o as DeltaEvent
            val delta = event.delta as LandscapeContextDelta
            if (delta.all || delta.light) {
                updateColor()
            }
        }
    }

    init {
        name = "egg"
        autodispose = true
        // The side is density × 48 pixels (for example, density 2 gives 96 pixels), used for both
        // the size and the hit area.
        val baseSize = (Metrics.density * 160 * 0.3f).toInt()
        autoSizeAndHitArea(baseSize, baseSize)
        egg.onChange.add(visibilityListener)
        colorLayer = container.getChildByName("colorLayer")
        colorLayer.colorLight = egg.color
        spots = container.getChildByName("spots")
        spots.isVisible = egg.spotsVisible
        spots.colorLight = egg.spotColor
        outline = container.getChildByName("outline")
        outline.isVisible = false
        val c = landscapeView.landscapeContext
        isVisible = !egg.isFound && c.isEnabled()
        tapListener.attach(this, clickListener)
        isInteractive = true
        c.deltaEvent.add(deltaListener)
    }

    private fun playBell() {
        // With no sprite renderer the tap is still recorded, but no sound plays.
        val sr = landscapeView.landscapeContext.spriteRenderer ?: return
        // Stereo pan from -1 (left edge) to 1 (right edge) by the egg's screen position
        val pan = screenX / landscapeView.getViewWidth() * 2 - 1
        // Plays the bell at 5% of the user's sound volume setting.
        sr.playSound("yolib/bike_bell-01", SoundSettings.volume * 0.05f, pan, 0)
    }

    private fun updateColor() {
        val c = requestColorTransform()
        // The tint depends on the actor's distanceMeters, so nearer and farther objects are
        // colored differently.
        landscapeView.landscapeContext.transformColor(c, distanceMeters)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        // Sets the tint as soon as the actor is added, without waiting for the first light delta.
        updateColor()
    }


    override fun doDispose() {
        egg.onChange.remove(visibilityListener)
        tapListener.detach()
        landscapeView.landscapeContext.deltaEvent.remove(deltaListener)
        super.doDispose()
    }

    /** Places the flame at [x], [y] (as [placeAt]) and adds it to [container]. */
    fun attachTo(container: DisplayContainer, x: Float, y: Float) {
        placeAt(container, x, y)
        container.addChild(this)
    }

    /**
     * Scales x and y by landscapeVectorScale, maps them from worldDob space to global space, then
     * into the container's local space. For example, x = 100 at scale 0.5 becomes 50 in worldDob
     * space. checkNotNull throws if worldDob is null.
     */
    fun placeAt(container: DisplayContainer, x: Float, y: Float) {
        val scale = landscapeVectorScale
        val point = Point2(x * scale, y * scale)
        checkNotNull(landscapeView.root.worldDob).localToGlobal(point, point)
        container.globalToLocal(point, point)
        worldX = point.x
        worldY = point.y
    }
}
