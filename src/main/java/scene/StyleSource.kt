package scene

import device.DeviceProfile
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiStage
import ui.RsTheme

/**
 * The stage's named style values (colours 0xRRGGBB and alphas) that UI items read by key;
 * onChange fires when a value changes.
 */
class StyleSource(val stage: PixiStage) {
    private val colors = HashMap<String, Int>()
    private val alphas = HashMap<String, Float>()
    @get:JvmName("onChangeSignal")
    val onChange = Signal<Any?>()

    fun getOnChange(): Signal<Any?> = onChange

    /** The same change signal, under the names some controls use. */
    fun getChangeSignal(): Signal<Any?> = onChange

    val changed: Signal<Any?>
        get() = onChange

    /**
     * Moves the key focus among the stage's focusable items.
     */
    @get:JvmName("navigatorValue")
    val navigator: FocusNavigator by lazy { FocusNavigator(this) }

    fun getNavigator(): FocusNavigator = navigator

    /** Builds the skins and text styles of the stage's UI; the default one until the UI sets its own. */
    @get:JvmName("skinBuilderValue")
    var skinBuilder: StyledSkinBuilder = StyledSkinBuilder()

    fun getSkinBuilder(): StyledSkinBuilder = skinBuilder

    /** The UI's skin: its skin builder, which gives the text styles. */
    val skin: StyledSkinBuilder
        @JvmName("skinValue") get() = skinBuilder

    /** The UI's theme: its text styles. */
    fun getTheme(): RsTheme = RsTheme(this)

    fun getSkin(): StyledSkinBuilder = skinBuilder

    /** The line the buttons of the UI's theme watch (RsTheme.getSkin()). */
    val buttonSkin = ValueSource()

    /**
     * The colour under key; -1 when none is set (or key is null).
     */
    fun getColor(key: String?): Int = key?.let { colors[it] } ?: -1

    /**
     * The alpha under key; NaN when none is set (or key is null).
     */
    fun getAlpha(key: String?): Float = key?.let { alphas[it] } ?: Float.NaN

    /** The UI's scale (pixels per dp): sizes of the skins and controls are multiplied by it. */
    val scale: Float
        @JvmName("scaleValue") get() = DeviceProfile.getDensity()

    fun getScale(): Float = scale

    /** The same scale, as dpi scale, density and display scale. */
    fun getDpiScale(): Float = scale

    fun dpScale(): Float = scale

    fun getDensity(): Float = scale

    val density: Float
        @JvmName("densityValue") get() = scale

    /** A colour (an int) under key; -1 when none is set. */
    fun getInt(key: String?): Int = getColor(key)

    /** The text styles of the UI (its skin builder's): the clock's, the compact and default ones. */
    fun getFontStyles(): StyledSkinBuilder = skinBuilder

    fun getTextStyles(): StyledSkinBuilder = skinBuilder

    val dpiScale: Float
        @JvmName("dpiScaleValue") get() = scale

    val displayScale: Float
        get() = scale

    /** A float value (an alpha) under key; NaN when none is set. */
    fun getFloat(key: String?): Float = getAlpha(key)

    /** The default skin of the UI: its skin builder, which gives the text styles. */
    fun getDefaultSkin(): StyledSkinBuilder = skinBuilder

    /** The text styles of the stage's UI (its skin builder's). */
    fun getFonts(): StyledSkinBuilder = skinBuilder

    fun getFontManager(): StyledSkinBuilder = skinBuilder

    /** Dark mode: skins take their dark colours and alphas. */
    var isDark = false
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(null)
        }

    /** The colour under key, black when none is set. */
    fun colorOf(key: String): Int = getColor(key).takeIf { it != -1 } ?: 0

    fun setColor(key: String, value: Int) {
        if (colors[key] == value) return
        colors[key] = value
        onChange.dispatch(key)
    }

    fun setAlpha(key: String, value: Float) {
        if (alphas[key] == value) return
        alphas[key] = value
        onChange.dispatch(key)
    }

    fun clear() {
        colors.clear()
        alphas.clear()
        onChange.clear()
    }
}
