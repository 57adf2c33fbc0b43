package yo.host.ui.options

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.leanback.app.GuidedStepSupportFragment
import config.AppConfig
import core.DebugFlags
import settings.SoundVolumeFragment
import settings.UnitSystemFragment
import yo.host.HostApp
import yo.lib.mp.model.YoModel

/**
 * The app's settings. A row that the main screen carries out closes the screen with its request
 * code as the result (1 subscription, 5 debug panel, 7 wallpaper, 8 privacy, 9 update, 10 rate,
 * 11 report weather).
 */
class SettingsActivity : AppCompatActivity() {
    private val rows = ArrayList<Pair<String, Int>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = AppConfig.get("Settings")
        // the licence is known once the host has loaded (its load starts here when the screen is opened first)
        HostApp.getInstance().startLoading { if (!isDestroyed) createRows() }
    }

    private fun createRows() {
        rows.add("Weather" to WEATHER)
        rows.add("Units" to UNITS)
        rows.add("Sound" to SOUND)
        if (YoModel.licenseManager.isFree()) rows.add("Get Unlimited" to 1)
        rows.add("Live wallpaper" to 7)
        rows.add("Rate YoWindow" to 10)
        rows.add("Report weather" to 11)
        rows.add("Check for update" to 9)
        rows.add("Privacy" to 8)
        rows.add("Advanced" to ADVANCED)
        rows.add("About" to ABOUT)
        if (DebugFlags.enabled) rows.add("Debug" to 5)
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows.map { AppConfig.get(it.first) })
        list.setOnItemClickListener { _, _, position, _ -> onRowClick(rows[position].second) }
        setContentView(list)
    }

    private fun onRowClick(request: Int) {
        if (request == WEATHER) {
            startActivity(Intent(this, WeatherSettingsActivity::class.java))
            return
        }
        if (request == UNITS || request == SOUND) {
            // the choice is saved when its screen closes (Back)
            GuidedStepSupportFragment.add(supportFragmentManager, if (request == UNITS) UnitSystemFragment() else SoundVolumeFragment())
            return
        }
        if (request == ABOUT) {
            startActivity(Intent(this, AboutActivity::class.java))
            return
        }
        if (request == ADVANCED) {
            // its rows that the main screen carries out (5 report, 8 ad consent) close settings with that code
            startActivityForResult(Intent(this, AdvancedActivity::class.java), 1)
            return
        }
        setResult(request)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_CANCELED) onRowClick(resultCode)
    }

    companion object {
        private const val WEATHER = -100
        private const val ABOUT = -101
        private const val ADVANCED = -102
        private const val UNITS = -103
        private const val SOUND = -104
    }
}
