/*
 * Builds one plane from the planes sprite tree by symbol id, places it in the planes container,
 * and keeps its lighting and scripted motion in step with the landscape. attachDobByPath must run
 * first: it assigns the actor, body and wing light that the other methods read. Once attached, the
 * shared ticker blinks the top light and advances the actor and any script on each tick.
 * refreshVisuals reapplies ground lighting and night lights on structure or stage changes and on
 * every horizontal flip. Detaching stops the ticks and disposes the script.
 */
package app.plane

import app.thunder.TimeDelta
import color.ColorTransforms
import core.Clock
import core.DebugFlags
import core.Logger
import landscape.LandscapePart
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Sprite
import script.PlaneScript

class PlanePart(symbolId: String) : LandscapePart() {
    /**
     * Assigned in attachDobByPath; reading it before that throws, as for any unassigned lateinit
     * property.
     */
    private lateinit var actor: ActorObject

    private var script: PlaneScript? = null

    private lateinit var body: Sprite

    private var top: DisplayObject? =  null
    /**
     * Optional extra piece that refreshVisuals lights like the body when it is set.
     */
    private var extraSprite: DisplayObject? = null
    /**
     * Blinking light on the plane top
     */
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: Sprite? = null

    /**
     * Wing light, tinted green or red depending on the flip direction.
     */
    private lateinit var closeWingLight: Sprite

    /**
     * Subscribed to the actor's onFlipX, so the wing light color follows the facing.
     */
    private val flipListener = object: EventListener<Event> {
        override fun onEvent(value: Event) {
            refreshVisuals()
        }

    }
    private val symbolId: String

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val time = context2.host.ticker.time

            if (!DebugFlags.isTest) {
                // Skipped in test mode; otherwise the light is looked up by name on every tick,
                // and checkNotNull throws if it is missing.
                val actorContent = actor.content as DisplayObjectContainer
                val topLight = checkNotNull(actorContent.getChildByNameOrNull("topLight_mc"))
                // The light is visible during the first 50 ms of every 1000, in time divided by
                // the debug time scale: now at 12030 with scale 1 gives 30, so the light is on.
                val visible = Clock.now().toDouble() / DebugFlags.timeScale % 1000 < 50
                topLight.setVisible(visible)
            }
            actor.tick(time)
            script?.update(time)
        }
    }

    fun isBoingType() = symbolId == "Boing1"

    fun getActor(): ActorObject {
        return actor
    }

    fun getPlanesPart(): PlanesPart {
        // The grandparent must be a PlanesPart, otherwise the cast throws.
        return requireParent().parent as PlanesPart
    }

    fun setExtraSprite(value: DisplayObject?) {
        extraSprite = value
    }

    /**
     * Any previous script is disposed before it is replaced; the new one starts active only if the
     * part is playing.
     */
    fun setScript(value: PlaneScript) {
        if (script != null) {
            script!!.dispose()
        }
        script = value
        value.setActive(isPlaying())
        value.start()
    }

    fun refreshVisuals() {
        // Does nothing until attached, because the sprites come from attachDobByPath.
        if (!isAttached) return
        val actorContent = actor.content as DisplayObjectContainer
        val lightOn = context2.settings.isLightOn()
        // Body, top, extra sprite and skin all receive the same 200f value that the light color
        // transform below is computed for.
        addGroundSprite(body, 200f)
        top?.let { addGroundSprite(it, 200f) }
        extraSprite?.let { addGroundSprite(it, 200f) }
        val labelBody = actorContent.getChildByNameOrNull("skin")
        labelBody?.let { addGroundSprite(it, 200f) }
        // One light transform is shared by the top light and, through concat, by the wing light.
        val colorTransform = PixiStage.getCurrent().requestColorTransform()
        context2.computeColorTransform(colorTransform, 200f, "light")
        if (topLight != null) {
            topLight!!.setVisible(lightOn)
            if (lightOn) {
                DisplayUtil.applyColorTransform(topLight!!, colorTransform)
            }
        }
        if (tailSpot != null) {
            // The tail spot follows the light setting, but its light_mc and mask_mc children are
            // always hidden; both must exist or checkNotNull throws.
            tailSpot!!.setVisible(lightOn)
            val tailSpotContainer = tailSpot as DisplayObjectContainer
            val lightDob = checkNotNull(tailSpotContainer.getChildByNameOrNull("light_mc"))
            val maskDob = checkNotNull(tailSpotContainer.getChildByNameOrNull("mask_mc"))
            lightDob.setVisible(false)
            maskDob.setVisible(false)
        }
        if (cabinLight != null) {
            cabinLight!!.setVisible(lightOn)
            if (lightOn) {
                applyColorTransform2(cabinLight!!, 200f, "light")
            }
        }
        closeWingLight.setVisible(lightOn)
        // green when not flipped, red when flipped
        val closeWingColor = if (!actor.isFlipX()) 0x00FF00 else 0xFF0000
        val closeWingLightColorTransform = PixiStage.getCurrent().requestColorTransform()
        ColorTransforms.tint(closeWingLightColorTransform, closeWingColor)
        // The tint is set first and the scene light transform is then concatenated onto it.
        ColorTransforms.concat(closeWingLightColorTransform, colorTransform)
        DisplayUtil.applyColorTransform(closeWingLight, closeWingLightColorTransform)
    }

    /**
     * Labels are searched only under the skin child; a skin that is not a container is left alone.
     */
    fun applyLabelFlip() {
        val actorContent = actor.content as DisplayObjectContainer
        val labelBody = actorContent.getChildByNameOrNull("skin")
        if (labelBody is DisplayObjectContainer) {
            flipLabelsRecursive(labelBody)
        }
    }

    private fun flipLabelsRecursive(container: DisplayObjectContainer) {
        for (child in container.getChildren()) {
            if ("label" == child.name) {
                // Scale x is 1 when the actor is flipped and -1 otherwise.
                child.setScaleX(if (actor.isFlipX()) 1f else -1f)
            }
            if ("tailLabel" == child.name) {
                // A tailLabel must be a container or the cast throws. Its label child is scaled if
                // present, otherwise the tailLabel itself. Recursion then visits its children too,
                // so a nested label is set twice to the same value.
                val tailLabelContainer = child as DisplayObjectContainer
                val targetLabel = tailLabelContainer.getChildByNameOrNull("label") ?: tailLabelContainer
                targetLabel.setScaleX(if (actor.isFlipX()) 1f else -1f)
            }
            if (child is DisplayObjectContainer) {
                flipLabelsRecursive(child)
            }
        }
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.structureChanged || delta.stageChanged) {
            refreshVisuals()
        }
    }

    override fun onVisibilityChanged(value: Boolean) {
        if (script != null) {
            // Script activity follows the part's visibility.
            script!!.setActive(value)
        }
    }

    override fun onAttachShallow() {
        context2.host.ticker.tickSignal.add(tickListener)
    }

    override fun attachDobByPath() {
        val planesPart = checkNotNull(parent).parent as PlanesPart
        // Throws when the sprite tree is not loaded. A failed dob creation is only logged, and
        // then actor, body and closeWingLight stay unassigned.
        val spriteTree = planesPart.getSpriteTree() ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob = spriteTree.createDob(symbolId)
        if (dob == null) {
            Logger.error("PlanePart.doAttachDob() failed to create dob, symbolId=" + symbolId)
            return
        }
        actor = ActorObject(dob)
        actor.data = this
        val actorContent = dob as DisplayObjectContainer
        sprite = dob
        // body_mc and closeWingLight_mc are required, since the casts to a non-null Sprite throw
        // on null; top, the lights and the tail spot may be missing.
        body = spriteTree.findChild(actorContent, "body_mc") as Sprite
        top = spriteTree.findChild(actorContent, "top")
        topLight = spriteTree.findChild(actorContent, "topLight_mc")
        tailSpot = spriteTree.findChild(actorContent, "tailSpot_mc")
        cabinLight = spriteTree.findChild(actorContent, "cabinLight_mc") as Sprite?
        closeWingLight = spriteTree.findChild(actorContent, "closeWingLight_mc") as Sprite
        // Inverts the top light's initial visibility; outside test mode the tick listener then
        // overrides it with the blink.
        val topLight = checkNotNull(spriteTree.findChild(actorContent, "topLight_mc"))
        topLight.setVisible(!topLight.isVisible())
        // The actor's width comes from the body alone.
        actor.setWidth(body.getWidth())
        val container = planesPart.getContainer()
        container.addChild(actor)
        // Both lights start hidden; the refreshVisuals call at the end shows them when lights are
        // on.
        closeWingLight.setVisible(false)
        cabinLight?.setVisible(false)

        actor.onFlipX.add(flipListener)
        refreshVisuals()
    }

    override fun onDetachShallow() {
        // Stops ticks and disposes the script; the display object stays in place until
        // onDetachDob.
        context2.host.ticker.tickSignal.remove(tickListener)
        if (script != null) {
            script!!.dispose()
            script = null
        }
    }

    override fun onDetachDob() {
        // Throws if the sprite was never created or no longer has a parent.
        val dob = checkNotNull(sprite)
        val parent = checkNotNull(dob.parent)
        parent.removeChild(dob)
    }

    init {
        this.symbolId = symbolId
    }
}
