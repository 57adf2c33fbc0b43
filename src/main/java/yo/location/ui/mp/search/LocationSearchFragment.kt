package yo.location.ui.mp.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import config.AppConfig
import result.LocationResult
import rs.lib.mp.event.Signal
import yo.app.R

/**
 * The location search screen: a query field over the list of matches, "Current location" first;
 * a tap selects, a long tap opens the location's properties. Its view model talks to the host.
 */
class LocationSearchFragment : Fragment() {
    val onReset = Signal<Any?>()

    fun getViewModel(): LocationSearchViewModel = ViewModelProvider(this).get(LocationSearchViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = getViewModel()
        model.init(requireArguments().getBoolean(ARG_INITIAL_HOME_SEARCH))
        model.onReset.subscribe { onReset.dispatch(null) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_search_fragment, container, false)
        val model = getViewModel()
        val list = view.findViewById<ListView>(R.id.list)
        val editor = view.findViewById<EditText>(R.id.editor)
        editor.hint = AppConfig.localize("Search")
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = model.search(s.toString())
        })
        view.findViewById<View>(R.id.voice_button).setOnClickListener { model.openVoiceSearch() }
        fun show() {
            val names = listOf(AppConfig.localize("Current location")) + model.items.value.map { it.name }
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, names)
        }
        model.items.subscribe { show() }
        show()
        list.setOnItemClickListener { _, _, position, _ ->
            if (position == 0) model.selectHome() else model.select(model.items.value[position - 1])
        }
        list.setOnItemLongClickListener { _, _, position, _ ->
            if (position > 0) model.openProperties(model.items.value[position - 1])
            position > 0
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        getViewModel().onOpened.dispatch(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        getViewModel().onClosed.dispatch(null)
    }

    fun onBackPressed(): Boolean = getViewModel().onBackPressed()

    companion object {
        private const val ARG_INITIAL_HOME_SEARCH = "initialHomeSearch"
        private const val ARG_PERSONALIZED_ADS = "personalizedAds"

        fun newInstance(isInitialHomeSearch: Boolean, personalizedAds: Boolean): LocationSearchFragment =
            LocationSearchFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_INITIAL_HOME_SEARCH, isInitialHomeSearch)
                    putBoolean(ARG_PERSONALIZED_ADS, personalizedAds)
                }
            }

        /** The result LocationPropertiesActivity sends back. */
        fun readResult(extras: Bundle): LocationResult = LocationResult().apply {
            locationId = extras.getString("locationId")
            homeChanged = extras.getBoolean("homeChanged")
            nameChanged = extras.getBoolean("nameChanged")
        }
    }
}
