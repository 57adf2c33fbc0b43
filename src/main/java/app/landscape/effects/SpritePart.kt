package app.landscape.effects

import app.thunder.TimeDelta
import app.ui.TapListener
import landscape.LandscapePart
import landscape.LandscapeView
import color.ColorTransforms
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.RsMotionEvent

/**
 * A landscape part showing the scene's sprite at [path], standing [distance] meters away: the
 * sprite is tinted for the light of the moment at that distance whenever the light changes.
 */
open class SpritePart(path: String, distance: Float) : LandscapePart(path) {
    init {
        appliedPseudoZ = distance
    }

    /** A passive sprite takes no touches. */
    @JvmField
    var passive = false

    /** A static sprite stays where the scene placed it: it is not panned with the view. */
    var isStatic = false

    /** The material the sprite is tinted as ("ground"; "light" glows at night). */
    private var lightGroup = "ground"

    fun setLightGroup(value: String) {
        lightGroup = value
    }

    override fun updateSpritePosition() {
        if (!isStatic) super.updateSpritePosition()
    }

    /** Taps on the sprite (within [setHitRect], when set) are told by [getOnTap]; read at attach. */
    var tapEnabled = false
    private var hitRect: Rect2? = null
    private val onTap = Signal<RsEvent>()
    private var tapListener: TapListener? = null

    fun setHitRect(rect: Rect2) {
        hitRect = rect
    }

    fun getOnTap(): Signal<RsEvent> = onTap

    /** The landscape the part is in. */
    fun landscape(): LandscapeView = landscape

    override fun onAttachShallow() {
        if (passive) sprite?.isInteractive = false
        val c = sprite as? DisplayContainer
        if (tapEnabled && c != null) {
            c.setInteractive(true)
            hitRect?.let { c.setHitRect(it) }
            val t = TapListener()
            t.attach(c, object : TapListener.TapHandler() {
                override fun onTap(event: RsMotionEvent) {
                    onTap.dispatch(event)
                }
            })
            tapListener = t
        }
    }

    /** Tints once the house's own tinters (its doors and windows, its sub-parts) have attached. */
    override fun onAttached() {
        updateLight()
    }

    override fun onDetachShallow() {
        tapListener?.detach()
        tapListener = null
        onDetach()
    }

    /** Runs when the part leaves the scene. */
    protected open fun onDetach() {}

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    /** The tints this part gave its pictures at its last [updateLight], by their values. */
    private val tints = java.util.IdentityHashMap<DisplayObject, FloatArray>()

    /**
     * Tints the sprite for the current light at this part's distance. A container tints its whole
     * content, and a child's tint multiplies its parent's: so what in the sprite tints itself (a
     * door, a window, a sub-part's pictures) keeps its own tint, and the sprite's goes on the
     * pictures beside it, each tint counting once.
     */
    protected open fun updateLight() {
        val ob = sprite ?: return
        // a picture another part has tinted since (a door's glow, a lit window) keeps its tint
        for ((o, ct) in tints) if (o.getColorTransform().contentEquals(ct)) o.setColorTransform(null)
        tints.clear()
        val ct = ColorTransforms.create()
        context.computeColorTransform(ct, appliedPseudoZ, lightGroup)
        tint(ob, ct)
    }

    private fun tint(ob: DisplayObject, ct: FloatArray) {
        val c = ob as? DisplayContainer
        if (c != null && (isPartSprite(ob) || c.children.any { tintsItself(it) })) {
            for (child in c.children) if (child.getColorTransform() == null) tint(child, ct)
        } else {
            ob.setColorTransform(ct)
            tints[ob] = ct
        }
    }

    /** A sub-part's sprite: the sub-part tints what in it is its own (as a clock its face and hands). */
    private fun isPartSprite(ob: DisplayObject): Boolean = children.any { it.sprite === ob }

    private fun tintsItself(ob: DisplayObject): Boolean = ob.getColorTransform() != null || isPartSprite(ob) ||
        (ob as? DisplayContainer)?.children?.any { tintsItself(it) } == true
}
