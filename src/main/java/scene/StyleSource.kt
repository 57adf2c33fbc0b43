package scene

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiStage

/**
 * The stage's named style values (colours 0xRRGGBB and alphas) that UI items read by key;
 * onChange fires when a value changes.
 */
class StyleSource(val stage: PixiStage) {
    private val colors = HashMap<String, Int>()
    private val alphas = HashMap<String, Float>()
    val onChange = Signal<Any?>()

    /**
     * Moves the key focus among the stage's focusable items.
     */
    val navigator: FocusNavigator by lazy { FocusNavigator(this) }

    /** Builds the skins and text styles of the stage's UI; the default one until the UI sets its own. */
    var skinBuilder: StyledSkinBuilder = StyledSkinBuilder()

    /**
     * The colour under key; -1 when none is set (or key is null).
     */
    fun getColor(key: String?): Int = key?.let { colors[it] } ?: -1

    /**
     * The alpha under key; NaN when none is set (or key is null).
     */
    fun getAlpha(key: String?): Float = key?.let { alphas[it] } ?: Float.NaN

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
