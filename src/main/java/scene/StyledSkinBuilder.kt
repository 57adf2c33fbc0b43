package scene

import app.clock2.ControlStyler
import font.ShadowFilter
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion

/**
 * Builds the skins and text styles of a stage's UI; this base gives the two text styles every
 * UI has, the default one and a small one, which subclasses may replace.
 */
open class StyledSkinBuilder {
    @get:JvmName("defaultStyleValue")
    var defaultStyle: ShadowFilter = ShadowFilter(FONT_NAME, 16)
    var smallStyle: ShadowFilter = ShadowFilter(FONT_NAME, 12)
    var largeStyle: ShadowFilter = ShadowFilter(FONT_NAME, 32)

    val defaultFontStyle: ShadowFilter
        get() = defaultStyle

    val largeFontStyle: ShadowFilter
        get() = largeStyle

    /** The text style of the default skin. */
    fun getTextStyle(): ShadowFilter = defaultStyle

    fun getDefaultStyle(): ShadowFilter = defaultStyle

    fun getDefault(): ShadowFilter = defaultStyle

    /** The text style of the default skin (as getTextStyle). */
    fun getFontStyle(): ShadowFilter = defaultStyle

    /** A smaller style for tight places (phones in portrait). */
    private val compactStyle: ShadowFilter = ShadowFilter(FONT_NAME, 14)

    fun getCompactStyle(): ShadowFilter = compactStyle

    /** The clock's styles: its digits, its digits when highlighted, the date under them. */
    private val timeFontStyle: ShadowFilter = ShadowFilter(FONT_NAME, 28)
    private val highlightedFontStyle: ShadowFilter = ShadowFilter(FONT_NAME, 32)
    private val dateFontStyle: ShadowFilter = ShadowFilter(FONT_NAME, 14)

    fun getTimeFontStyle(): ShadowFilter = timeFontStyle

    fun getHighlightedFontStyle(): ShadowFilter = highlightedFontStyle

    fun getDateFontStyle(): ShadowFilter = dateFontStyle

    fun getSmallFontStyle(): ShadowFilter = smallStyle

    /** The text styles of a title and of the line under it. */
    fun getTitleFontStyle(): ShadowFilter = defaultStyle

    fun getSubtitleFontStyle(): ShadowFilter = smallStyle

    /** Text styles a UI sets up for its controls (main, secondary, body, title, stripe, icon). */
    lateinit var primaryFilter: ShadowFilter
    lateinit var secondaryFilter: ShadowFilter
    lateinit var textFilter: ShadowFilter
    lateinit var titleFilter: ShadowFilter
    lateinit var stripeFilter: ShadowFilter
    lateinit var iconFilter: ShadowFilter

    private val stylers = HashMap<String, ControlStyler>()
    private var initialized = false

    /** The styler for every control of [type]. */
    fun registerStyler(styler: ControlStyler, type: String) {
        stylers[type] = styler
    }

    /** The styler for the controls of [type] named [variant]; it replaces the type's own. */
    fun bindSkin(styler: ControlStyler, type: String, variant: String) {
        stylers["$type/$variant"] = styler
    }

    /**
     * Styles [control] with the styler of its type and variant, else of its variant registered as
     * a type, else of its type; true if one was found. The builder finishes its set-up (doInit) before the first control.
     */
    fun styleControl(control: CachedLayoutObject, type: String, variant: String? = null): Boolean {
        if (!initialized) {
            initialized = true
            doInit()
        }
        val styler = variant?.let { stylers["$type/$it"] ?: stylers[it] } ?: stylers[type] ?: return false
        styler.styleControl(control)
        return true
    }

    protected open fun doInit() {
    }

    companion object {
        const val FONT_NAME = "sans-serif"

        /** The frames of a sprite sheet in [atlas]: its sub-textures named [prefix]..., in name order. */
        @JvmStatic
        fun createTextureRegions(atlas: TextureAtlas, prefix: String): Array<TextureRegion> = atlas.getSubTextures(prefix)
    }
}
