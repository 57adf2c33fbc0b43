/*
 * Runs the location properties screen as a thin view over LocationPropertiesViewModel. onCreate
 * reads the extras, gives the view model a permission policy and the location parameters, then
 * binds each view by subscribing to a view-model value and also filling the view once with its
 * current value. User actions go back as view-model calls. The view model drives navigation,
 * toasts, permission requests, the season picker and finishing through signals, which this class
 * turns into launches, dialogs and the result intent. The result launchers are field initializers,
 * so they are registered before the activity starts.
 */
package yo.location.ui.mp.properties

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.melvabex.ForecastItem
import app.melvabex.LocationParams
import app.melvabex.GeoLocationRowState
import app.melvabex.LocationPropertiesViewModel
import app.melvabex.SeasonPickerState
import app.support.IntentFactory
import config.AppConfig
import location.LocationPermissions
import permissions.PermissionPolicy
import result.LocationResult
import rsandroid.RsAndroidUtil
import uievent.CardLaunchRequest
import uievent.NetworkConfig
import uievent.PermissionRequest
import yo.lib.mp.model.location.climate.SeasonMap
import yo.app.R

/**
 * A location's properties: its name, its landscape (a tap picks another), its season, "use current
 * location" (home only), its current weather and forecast sources and "make home". Started with the extras
 * "locationId" and "home"; on back the changes are saved and the result comes back as the extras
 * "locationId", "homeChanged" and "nameChanged".
 */
class LocationPropertiesActivity : AppCompatActivity() {
    /**
     * Left unset when the location id is missing, which is why onDestroy checks isInitialized.
     */
    private lateinit var viewModel: LocationPropertiesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.location_properties_activity)
        // Bundle.EMPTY avoids null checks below; without a location id the screen closes at once.
        val extras = intent.extras ?: Bundle.EMPTY
        val locationId = extras.getString(EXTRA_LOCATION_ID)
        if (locationId == null) {
            finish()
            return
        }
        // The provider returns the same view model to a recreated activity, so its state survives
        // rotation.
        viewModel = ViewModelProvider(this).get(LocationPropertiesViewModel::class.java)
        // The policy is rebuilt on each creation, so it always refers to the live activity.
        viewModel.permissions = PermissionPolicy(this)
        viewModel.resultSignal.subscribe { finishWithResult(it as LocationResult) }
        // Called before any view is bound, so the values read below already belong to this
        // location.
        viewModel.onViewCreated(LocationParams(locationId, extras.getBoolean(EXTRA_HOME)))

        val title = findViewById<TextView>(R.id.title)
        viewModel.title.subscribe { v: String -> title.text = v }
        // Filled once here so the view shows the current value without waiting for a change.
        title.text = viewModel.title.value
        val landscape = findViewById<TextView>(R.id.landscape_name)
        viewModel.landscapeName.subscribe { v: String -> landscape.text = v }
        landscape.text = viewModel.landscapeName.value
        landscape.setOnClickListener { viewModel.onLandscapeClick() }
        bindGeoLocation()
        bindSeason()
        bindForecastItems()
        viewModel.navigationSignal.subscribe { open(it as CardLaunchRequest) }
        viewModel.messageSignal.subscribe {
            val m = it as NetworkConfig
            Toast.makeText(this, m.message, if (m.long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
        viewModel.useCurrentLocationSignal.subscribe {
            Toast.makeText(this, AppConfig.localize("Location permission denied"), Toast.LENGTH_SHORT).show()
        }
        viewModel.permissionRequestSignal.subscribe {
            // Kept until the permission result arrives, when the launcher callback hands the
            // answer to the request's listener.
            pendingPermission = it as PermissionRequest
            permissionLauncher.launch(LocationPermissions.getPermissions())
        }
        val name = findViewById<EditText>(R.id.name)
        // Filled once and not subscribed, so the field keeps whatever the user types until Rename
        // is pressed.
        name.setText(viewModel.location.name)
        findViewById<Button>(R.id.rename_button).apply {
            text = AppConfig.localize("Rename")
            // The new name goes to the view model only on the button press, not on each keystroke.
            setOnClickListener { viewModel.onNameChanged(name.text.toString()) }
        }
        val makeHome = findViewById<Button>(R.id.make_home_button).apply {
            text = AppConfig.localize("Make Home")
            setOnClickListener { viewModel.onMakeHomeClick() }
        }
        fun showMakeHome() {
            makeHome.visibility = if (viewModel.makeHomeState.value.ready) android.view.View.VISIBLE else android.view.View.GONE
        }
        viewModel.makeHomeState.subscribe { showMakeHome() }
        showMakeHome()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back does not finish the activity here; the view model decides, and the screen
            // closes through resultSignal and finishWithResult.
            override fun handleOnBackPressed() = viewModel.onBackPressed()
        })
    }

    /** The view model outlives a recreated activity: this one's listeners go with it. */
    override fun onDestroy() {
        super.onDestroy()
        if (::viewModel.isInitialized) viewModel.onDestroyView()
    }

    private var pendingPermission: PermissionRequest? = null

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val request = pendingPermission ?: return@registerForActivityResult
        pendingPermission = null
        // Each permission maps, in the order of getPermissions, to 0 when granted and -1 when not.
        // For example, two permissions with only the second granted give [-1, 0], matching the
        // Android granted and denied codes.
        request.listener?.onRequestResult(LocationPermissions.getPermissions().map { if (granted[it] == true) 0 else -1 }.toIntArray())
    }

    private val landscapeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val id = result.data?.getStringExtra("selectedLandscapeId")
        // A cancelled pick, or one with no landscape id, changes nothing.
        if (result.resultCode == Activity.RESULT_OK && id != null) viewModel.onLandscapeSelected(id)
    }

    /**
     * The view model's windows: 12 the landscape picker, 11 the system's location settings, 13 and 14
     * the place's current weather and forecast pickers, whose return refreshes the weather rows.
     */
    private fun open(request: CardLaunchRequest) {
        // Any other code is ignored.
        when (request.code) {
            // setPackage limits the picker intent to this app.
            12 -> landscapeLauncher.launch(IntentFactory.createPickLandscapeIntent(viewModel.resolvedLocationId).setPackage(packageName))
            11 -> startActivity(RsAndroidUtil.createLocationSettingsIntent(this))
            // These two use the older result path, which comes back through onActivityResult with
            // the same code.
            13 -> startActivityForResult(th.IntentFactory.createIntent(request.data), 13)
            14 -> startActivityForResult(th.IntentFactory.createAltIntent(request.data), 14)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code reaches the view model; the result code and data are not passed
        // on.
        viewModel.onActivityResult(requestCode)
    }

    /** "Current weather" and "Weather forecast": a row each with its source; a tap opens its picker. */
    private fun bindForecastItems() {
        val rows = findViewById<LinearLayout>(R.id.weather_items)
        fun show(items: List<ForecastItem>) {
            // Every change rebuilds all the rows, so each row's index always matches the current
            // list.
            rows.removeAllViews()
            items.forEachIndexed { i, item ->
                val row = layoutInflater.inflate(android.R.layout.simple_list_item_2, rows, false)
                row.findViewById<TextView>(android.R.id.text1).text = item.title
                row.findViewById<TextView>(android.R.id.text2).text = item.summary
                row.setOnClickListener { viewModel.onForecastItemClick(i) }
                rows.addView(row)
            }
        }
        viewModel.forecastItems.subscribe { show(viewModel.forecastItems.value) }
        show(viewModel.forecastItems.value)
    }

    /** "Use current location": shown for home; its switch follows the view model's row. */
    private fun bindGeoLocation() {
        val row = findViewById<Switch>(R.id.use_current_location)
        row.text = AppConfig.localize("Current location")
        val listener = CompoundButton.OnCheckedChangeListener { _, checked -> viewModel.onUseCurrentLocationChanged(checked) }
        fun show(state: GeoLocationRowState) {
            row.visibility = if (state.visible) android.view.View.VISIBLE else android.view.View.GONE
            // The listener is detached while the box is checked from code, so the update does not
            // call back into the view model.
            row.setOnCheckedChangeListener(null)
            row.isChecked = state.checked
            row.setOnCheckedChangeListener(listener)
        }
        viewModel.geoLocationState.subscribe { show(viewModel.geoLocationState.value) }
        show(viewModel.geoLocationState.value)
    }

    /** The season: a check box for having one, its name, a tap on which picks another. */
    private fun bindSeason() {
        val box = findViewById<CheckBox>(R.id.season_switch)
        val name = findViewById<TextView>(R.id.season_name)
        box.text = AppConfig.localize("Season")
        // Captured by the closures below and replaced whenever titleSignal delivers a new title.
        var pickerTitle = AppConfig.localize("Season")
        val listener = CompoundButton.OnCheckedChangeListener { _, checked -> viewModel.onHasSeasonChanged(checked) }
        fun show(state: SeasonPickerState) {
            box.isEnabled = state.enabled
            box.setOnCheckedChangeListener(null)
            box.isChecked = state.hasSeason
            box.setOnCheckedChangeListener(listener)
            name.text = if (state.hasSeason) state.seasonName else ""
            name.isEnabled = state.enabled
        }
        viewModel.seasonState.subscribe { show(viewModel.seasonState.value) }
        show(viewModel.seasonState.value)
        name.setOnClickListener { viewModel.onSeasonClick() }
        // turned on: the picker's title comes first, then the picker
        viewModel.titleSignal.subscribe {
            pickerTitle = it as String
            viewModel.onSeasonConfirmed()
        }
        viewModel.seasonSignal.subscribe { index ->
            val names = SeasonMap.SEASONS.map { AppConfig.localize(SeasonMap.SEASON_NAMES[it] ?: it) }.toTypedArray()
            AlertDialog.Builder(this).setTitle(pickerTitle)
                .setSingleChoiceItems(names, index as Int) { dialog, i ->
                    viewModel.onSeasonSelected(i)
                    // A single-choice dialog stays open after a tap, so it is dismissed by hand.
                    dialog.dismiss()
                }.show()
        }
    }

    private fun finishWithResult(result: LocationResult) {
        val data = Intent()
            .putExtra(EXTRA_LOCATION_ID, result.locationId)
            .putExtra("homeChanged", result.homeChanged)
            .putExtra("nameChanged", result.nameChanged)
        // The result is always RESULT_OK; the extras tell what changed.
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        const val EXTRA_LOCATION_ID = "locationId"
        const val EXTRA_HOME = "home"
    }
}
