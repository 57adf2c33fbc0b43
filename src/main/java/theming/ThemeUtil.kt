/*
 * Reads a theme's colour attributes twice, once under the context's own configuration and once
 * with night mode forced, and packs the results into ThemeColors.
 */
package theming

import android.content.Context
import android.content.res.Configuration
import android.view.ContextThemeWrapper

object ThemeUtil {
    /**
     * Resolves [attrs] (accent, background, primary text) in [themeId]; the text colour is also
     * read under the night configuration for [ThemeColors.dayNightTextColor].
     */
    @JvmStatic
    fun resolveColors(context: Context, themeId: Int, attrs: IntArray): ThemeColors {
        // attrs needs at least three entries, since indexes 0, 1 and 2 become accent, background
        // and text.
        val day = read(ContextThemeWrapper(context, themeId), attrs)
        val nightConfig = Configuration(context.resources.configuration)
        // Only the night bits of uiMode are cleared and set to night, so the other uiMode bits are
        // kept.
        nightConfig.uiMode = (nightConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
        val night = read(ContextThemeWrapper(context.createConfigurationContext(nightConfig), themeId), attrs)
        return ThemeColors(day[0], day[1], day[2], night[2])
    }

    private fun read(context: Context, attrs: IntArray): IntArray {
        val a = context.obtainStyledAttributes(attrs)
        try {
            // An attribute that does not resolve to a colour gives 0; the finally block recycles
            // the TypedArray even if getColor throws.
            return IntArray(attrs.size) { a.getColor(it, 0) }
        } finally {
            a.recycle()
        }
    }
}
