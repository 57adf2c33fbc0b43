package yo.location.ui.mp.properties

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.melvabex.LocationParams
import app.melvabex.LocationPropertiesViewModel
import config.AppConfig
import result.LocationResult
import yo.app.R

/**
 * A location's properties: its name, its landscape, and "make home". Started with the extras
 * "locationId" and "home"; on back the changes are saved and the result comes back as the extras
 * "locationId", "homeChanged" and "nameChanged".
 */
class LocationPropertiesActivity : AppCompatActivity() {
    private lateinit var viewModel: LocationPropertiesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.location_properties_activity)
        val extras = intent.extras ?: Bundle.EMPTY
        val locationId = extras.getString(EXTRA_LOCATION_ID)
        if (locationId == null) {
            finish()
            return
        }
        viewModel = ViewModelProvider(this).get(LocationPropertiesViewModel::class.java)
        viewModel.resultSignal.subscribe { finishWithResult(it as LocationResult) }
        viewModel.onViewCreated(LocationParams(locationId, extras.getBoolean(EXTRA_HOME)))

        val title = findViewById<TextView>(R.id.title)
        viewModel.title.subscribe { v: String -> title.text = v }
        title.text = viewModel.title.value
        val landscape = findViewById<TextView>(R.id.landscape_name)
        viewModel.landscapeName.subscribe { v: String -> landscape.text = v }
        landscape.text = viewModel.landscapeName.value
        val name = findViewById<EditText>(R.id.name)
        name.setText(viewModel.location.name)
        findViewById<Button>(R.id.rename_button).apply {
            text = AppConfig.localize("Rename")
            setOnClickListener { viewModel.onNameChanged(name.text.toString()) }
        }
        findViewById<Button>(R.id.make_home_button).apply {
            text = AppConfig.localize("Make Home")
            setOnClickListener { viewModel.onMakeHomeClick() }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = viewModel.onBackPressed()
        })
    }

    private fun finishWithResult(result: LocationResult) {
        val data = Intent()
            .putExtra(EXTRA_LOCATION_ID, result.locationId)
            .putExtra("homeChanged", result.homeChanged)
            .putExtra("nameChanged", result.nameChanged)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        const val EXTRA_LOCATION_ID = "locationId"
        const val EXTRA_HOME = "home"
    }
}
