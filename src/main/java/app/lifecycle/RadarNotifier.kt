/*
 * Publishes a dynamic launcher shortcut with the id "radar" that opens RadarActivity, but only
 * when the home location has radar coverage. notifyIfRadarAvailable resolves the home location and
 * checks availability. The private method builds the label, icon and intent from that location and
 * pushes the shortcut.
 */
package app.lifecycle

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.forecast.WeatherFragment
import app.main.IconMap
import core.ContextHolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.radar.YoRadar
import yo.radar.RadarActivity

class RadarNotifier {

    private fun postRadarNotification(info: LocationInfo) {
        val context = ContextHolder.getContext()
        val label = YoRadar.findRadarLabel(info)
        val iconId = YoRadar.findRadarIconId(info)
        val iconResId = IconMap.getIconResId(iconId)
        val intent = Intent(context, RadarActivity::class.java)
        intent.setAction(Intent.ACTION_VIEW)
        intent.putExtras(WeatherFragment.buildArguments())
        // Adds CLEAR_TOP to the existing flags, so a RadarActivity already in the task is brought
        // forward and the activities above it are closed.
        intent.setFlags(intent.getFlags() or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val shortcut = ShortcutInfoCompat.Builder(context, "radar").setShortLabel(label).setIcon(
            IconCompat.createWithResource(context, iconResId)
        ).setIntent(intent).build()
        try {
            // Because the id stays fixed, each push replaces the earlier radar shortcut instead of
            // adding another one.
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
        } catch (e: IllegalStateException) {
            // the shortcut service may be unavailable
        }

    }

    fun notifyIfRadarAvailable() {
        val info: LocationInfo = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        if (YoRadar.isRadarAvailable(info)) {
            postRadarNotification(info)
        }
    }
}
