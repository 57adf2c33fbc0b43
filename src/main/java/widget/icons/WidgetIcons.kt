/*
 * Styles a widget ImageView through RemoteViews according to the icon set. Each set chooses a tint
 * and an alpha and may swap the icon resource for a variant, and the chosen resource is then set
 * on the view.
 */
package widget.icons

import android.widget.RemoteViews
import icons.IconConstants
import remoteviews.RemoteViewsHelper

object WidgetIcons {
    /**
     * Exposes the object itself as a static field for Java callers.
     */
    @JvmField
    val instance = this

    /** The first of the native weather icons (consecutive drawables, WeatherIconPicker offsets added to it). */
    fun getIconSize(): Int {
        return yo.app.R.drawable.weather_native_0
    }

    fun applyIconSet(remoteViews: RemoteViews, viewId: Int, iconSetId: String, iconResId: Int) {
        var iconId = iconResId
        when (iconSetId) {
            "shape" -> {
                // Tint -1 with alpha 204 instead of 255; only the shape source icon is swapped,
                // and other ids pass through.
                RemoteViewsHelper.setTint(remoteViews, viewId, -1)
                if (iconId == IconConstants.SHAPE_SOURCE_ICON) {
                    iconId = IconConstants.SHAPE_ICON
                }
                RemoteViewsHelper.setAlpha(remoteViews, viewId, 204)
            }
            "colorBright" -> {
                RemoteViewsHelper.setTint(remoteViews, viewId, 16777215)
                // These checks are separate ifs on the updated iconId, not exclusive branches, so
                // a replaced id is tested against every later condition too.
                if (iconId == IconConstants.FIRST_ICON) {
                    iconId = IconConstants.FIRST_ICON_BRIGHT
                }

                if (iconId == IconConstants.SECOND_ICON) {
                    iconId = IconConstants.SECOND_ICON_BRIGHT
                }

                if (iconId == IconConstants.THIRD_ICON) {
                    iconId = IconConstants.THIRD_ICON_BRIGHT
                }

                if (iconId == IconConstants.FOURTH_ICON) {
                    iconId = IconConstants.FOURTH_ICON_BRIGHT
                }

                if (iconId == IconConstants.FIFTH_ICON) {
                    iconId = IconConstants.FIFTH_ICON_BRIGHT
                }

                if (iconId == IconConstants.SIXTH_ICON) {
                    iconId = IconConstants.SIXTH_ICON_BRIGHT
                }

                // The range is inclusive: every id from start to end maps to one bright icon.
                if (iconId >= IconConstants.RANGE_ICON_START && iconId <= IconConstants.RANGE_ICON_END) {
                    iconId = IconConstants.RANGE_ICON_BRIGHT
                }

                if (iconId == IconConstants.SEVENTH_ICON) {
                    iconId = IconConstants.SEVENTH_ICON_BRIGHT
                }

                if (iconId == IconConstants.EIGHTH_ICON) {
                    iconId = IconConstants.EIGHTH_ICON_BRIGHT
                }

                RemoteViewsHelper.setAlpha(remoteViews, viewId, 255)
            }
            else -> {
                // Unknown set ids keep the icon unchanged with full alpha.
                RemoteViewsHelper.setTint(remoteViews, viewId, 16777215)
                RemoteViewsHelper.setAlpha(remoteViews, viewId, 255)
            }
        }

        // Runs for every set, with the original id when no swap applied.
        remoteViews.setImageViewResource(viewId, iconId)
    }
}
