/*
 * Keeps a landscape part's ground colouring in step with season and light, and can pass taps on
 * its sprite on to listeners. A change flagged as all, season or light, and each attach, runs
 * updateSnow. When the container has a snow child, updateSnow shows or hides that child and
 * colours it. Otherwise it recolours the whole sprite under the ground name or "snow". The
 * interactive flag and the hit rect are read only when the part attaches, so set them before that.
 */
package app.landscape.effects

import app.thunder.TimeDelta
import app.ui.TapListener
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer as DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsMotionEvent as TouchEvent

private const val GROUND_NAME = "ground"

/**
 * pseudoZ is stored as appliedPseudoZ, the depth passed to every colour-transform computation
 * below.
 */
open class SnowGroundPart(name: String, pseudoZ: Float)  : LandscapePart(name) {
    var interactive = false
    @set:JvmName("assignForceSnow")
    var forceSnow = false
    var snowInWinter = false
    val colorTransformEvent = rs.lib.mp.event.Signal<Any?>()
    private var groundName = GROUND_NAME
    /**
     * NaN means no fixed alpha. Any other value overwrites the sprite's alpha on every recolour in
     * the branch without a snow child.
     */
    private var fixedAlpha = Float.NaN
    private var hitRect: Rect2? = null
    private val touchManager = TapListener()
    private var isTouchAttached = false
    /**
     * Passes the raw touch event out through colorTransformEvent; the signal carries no colour
     * data of its own.
     */
    private val touchListener = object : TapListener.TapHandler() {
        override fun onTap(e: TouchEvent) {
            colorTransformEvent.dispatch(e)
        }
    }

    init {
        appliedPseudoZ = pseudoZ
    }

    override fun onUpdate(delta: TimeDelta) {
        // the ground's colour is the light's and its snow the season's
        if (delta.all || delta.season || delta.light) {
            updateSnow()
        }
    }

    protected open fun updateSnow() {
        // "snow" is chosen when forceSnow is set, or when snowInWinter is set and the season is
        // "winter". For example, snowInWinter=true in "summer" keeps the configured ground name.
        var groundName = if (!forceSnow && (!snowInWinter || this.context.season != "winter")) groundName else "snow"

        val container = getContainer()

        // The name with "_mc" is tried first, then the plain name. Whether a snow child exists
        // decides which colouring path runs.
        val snowMc = container.getChildByNameOrNull("snow_mc") ?: container.getChildByNameOrNull("snow")
        if (snowMc != null) {
            val bodyMc = container.getChildByNameOrNull("body_mc") ?: container.getChildByNameOrNull("body") as DisplayObject
            val isWinter = this.context.season == "winter"
            // In this branch snow shows when it is forced or the season is winter, whatever
            // snowInWinter says.
            snowMc.visible = forceSnow || isWinter
            if (forceSnow || isWinter) {
                applyColorTransform2(snowMc, this.appliedPseudoZ, "snow")
                this.addGroundSprite(bodyMc, this.appliedPseudoZ)
            }
            else {
                this.addGroundSprite(bodyMc, appliedPseudoZ)
                return
            }
        } else {
            // Without a snow child the sprite itself must exist. The order matters:
            // requestColorTransform yields the buffer, computeColorTransform fills it, and
            // applyColorTransform commits it.
            val sprite = this.sprite?:throw IllegalStateException("Required value was null.")
            if (!java.lang.Float.isNaN(this.fixedAlpha)) {
                sprite.alpha = fixedAlpha
            }
            val fs = sprite.requestColorTransform()
            this.context.computeColorTransform(fs, this.appliedPseudoZ, groundName)
            sprite.applyColorTransform()
        }
    }

    fun setFixedAlpha(value: Float): Unit {
        this.fixedAlpha = value
    }

    fun setHitRect(value: Rect2): Unit {
        this.hitRect = value
    }

    fun setGroundName(value: String): Unit {
        this.groundName = value
    }

    fun setForceSnow(value: Boolean): Unit {
        this.forceSnow = value
    }

    /**
     * Returns quietly before any sprite exists. Interactivity and the hit rect take effect only on
     * this path.
     */
    override fun onAttachShallow() {
        val sprite = this.sprite?:return
        if (sprite is DisplayObjectContainer) {
            sprite.setInteractive(this.interactive)
            if (this.interactive) {
                val rect = this.hitRect
                if (rect != null) {
                    sprite.setHitRect(rect)
                }
                this.touchManager.attach(sprite, this.touchListener)
                // Recorded so that detach calls touchManager.detach only after a matching attach.
                this.isTouchAttached = true
            }
        }
        this.updateSnow()
    }

    override fun onDetachShallow() {
        if (this.isTouchAttached) {
            this.touchManager.detach()
            this.isTouchAttached = false
        }
    }
}
