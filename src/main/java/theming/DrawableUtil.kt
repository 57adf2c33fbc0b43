/*
 * Loads a drawable resource and returns a copy of it tinted with one colour.
 */
package theming

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object DrawableUtil {
    /** A copy of drawable [resId] tinted with [color]. */
    @JvmStatic
    fun createTinted(context: Context, resId: Int, color: Int): Drawable {
        // mutate keeps the tint from reaching other drawables loaded from the same resource; the
        // !! throws if the id resolves to no drawable.
        val d = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId)!!.mutate())
        DrawableCompat.setTint(d, color)
        return d
    }
}
