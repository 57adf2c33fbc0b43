/*
 * Lists locations supplied by LocationWeatherViewModel and lets the user pick one. The activity
 * observes the title, the item list and launch requests from the view model, then calls load(). A
 * row tap passes its position to select(). The view model answers with a CardLaunchRequest, which
 * is turned into an intent and started for a result. When that activity returns, the view model is
 * refreshed, and on destroy it is released.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import weatherlist.LocationItem
import weatherlist.LocationWeatherViewModel
import app.resources.MenuIds
import rows.ListRow
import nh.BaseSettingsActivity
import base.StationNameFormatter
import th.IntentFactory
import uievent.CardLaunchRequest
import vd.LocationListAdapter
import yo.app.R
import yo.host.HostApp

class LocationWeatherSettingsActivity : BaseSettingsActivity(HostApp.get().sessionInfo) {
    private lateinit var viewModel: LocationWeatherViewModel
    private lateinit var adapter: LocationListAdapter

    private val listView: ListView
        get() = findViewById(R.id.list)

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.location_weather_settings_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(LocationWeatherViewModel::class.java)
        viewModel.title.observe { title -> this.setTitle(title) }
        viewModel.items.observe { items -> showItems(checkNotNull(items)) }
        viewModel.observeResult { result -> handleResult(result) }
        viewModel.load()
    }

    override fun doDestroy() {
        viewModel.release()
        super.doDestroy()
    }

    private fun showItems(items: List<LocationItem>) {
        // Each LocationItem becomes a ListRow keyed by its id as text. Rows keep the view model's
        // order, which the click listener relies on.
        var list = items.map {
            val item = ListRow(it.id.toString(), it.name.toString())
            // Only the row with id 0 can show the station. Its subtitle is the formatted
            // viewModel.station when one exists, and defaultName otherwise. Every other row uses
            // defaultName.
            item.subtitle = if (it.id == 0) {
                if (viewModel.station != null) {
                    StationNameFormatter.format(checkNotNull(viewModel.station))
                } else {
                    it.defaultName
                }
            } else {
                it.defaultName
            }
            item
        }
        // A new adapter replaces the old one on each items update, rather than updating it in
        // place.
        adapter = LocationListAdapter(this, MenuIds.listItem, list)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
    }

    private fun handleResult(result: CardLaunchRequest) {
        var intent: Intent
        // Code 1 uses createIntent and code 2 uses createAltIntent. Any other code throws, and the
        // code is reused as the request code.
        when (result.code) {
            1 -> {
                intent = IntentFactory.createIntent(result.data)
            }
            2 -> intent = IntentFactory.createAltIntent(result.data)
            else -> throw IllegalArgumentException("Unexpected code " + result.code)
        }
        startActivityForResult(intent, result.code)
    }

    private val itemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        viewModel.select(position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the activity is not ready, this returns before refreshing and also skips the
        // superclass call.
        if (!this.isReady) return
        viewModel.refresh()
        super.onActivityResult(requestCode, resultCode, data)
    }
}
