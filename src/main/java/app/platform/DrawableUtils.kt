package app.platform

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object DrawableUtils {
    /** A copy of the drawable [resId] tinted with the colour resource [colorResId]. */
    @JvmStatic
    fun getTintedDrawable(context: Context, resId: Int, colorResId: Int): Drawable {
        val d = DrawableCompat.wrap(checkNotNull(ContextCompat.getDrawable(context, resId)).mutate())
        DrawableCompat.setTint(d, ContextCompat.getColor(context, colorResId))
        return d
    }
}
