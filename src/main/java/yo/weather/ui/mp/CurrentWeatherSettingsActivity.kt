package yo.weather.ui.mp

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import config.AppConfig
import yo.lib.mp.model.weather.WeatherManager

/**
 * Picks the weather provider of [providerType] ("current" here): "Default" or one of the providers.
 * A changed choice is saved and answered with a result intent (the main screen then reloads).
 */
open class CurrentWeatherSettingsActivity(private val providerType: String = WeatherManager.CURRENT) : AppCompatActivity() {
    protected val rows = ArrayList<Pair<String, String?>>()
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = AppConfig.get(if (providerType == WeatherManager.CURRENT) "Current weather" else "Weather forecast")
        rows.add(AppConfig.get("Default") to null)
        for (id in PROVIDERS) rows.add(WeatherManager.getShortProviderName(id) to id)
        addRows()
        list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, rows.map { it.first })
        list.setItemChecked(rows.indexOfFirst { it.second == WeatherManager.getProviderId(providerType) }.coerceAtLeast(0), true)
        list.setOnItemClickListener { _, _, position, _ -> onRowClick(position) }
        setContentView(list)
    }

    /** Rows of a subclass, after the providers. */
    protected open fun addRows() {}

    protected open fun onRowClick(position: Int) {
        val id = rows[position].second
        if (id != WeatherManager.getProviderId(providerType)) {
            WeatherManager.setProviderId(providerType, id)
            WeatherManager.apply()
            setResult(RESULT_OK, Intent().putExtra("providerType", providerType).putExtra("providerId", id))
        }
        finish()
    }

    companion object {
        val PROVIDERS = arrayOf("yr", "foreca")
    }
}
