package yo.location.ui.mp.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.features.LocationMenuController
import app.features.MenuItemModel
import app.main.MainFragment
import config.AppConfig
import result.LocationResult
import rs.lib.mp.event.Signal
import weatherlist.LocationItem
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.location.ui.mp.search.LocationSearchController.State
import yo.location.ui.mp.search.view.LocationSearchView

/**
 * The location search screen (LocationSearchView): a query field, "Current location" and the list of
 * matches; a tap selects, a long tap opens the row's menu. Its view model talks to the host.
 */
class LocationSearchFragment : Fragment() {
    val onReset = Signal<Any?>()

    /** Made with the fragment: the host listens to it before the fragment is attached. */
    private val viewModel = LocationSearchViewModel()

    /** The places listed and their rows, in the list's order (a row's id is its place's index). */
    private var shown: List<LocationInfo> = emptyList()
    private var rows: List<LocationItem> = emptyList()

    fun getViewModel(): LocationSearchViewModel = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = getViewModel()
        model.init(requireArguments().getBoolean(ARG_INITIAL_HOME_SEARCH))
        model.onReset.subscribe { onReset.dispatch(null) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_search_view, container, false) as LocationSearchView
        val model = getViewModel()
        view.bind(model.controller)
        view.setVoiceEnabled(true)
        view.textChangedEvent.subscribe { model.search(it as String) }
        view.voiceEvent.subscribe { model.openVoiceSearch() }
        view.backEvent.subscribe { model.onBackPressed() }
        view.searchViewItemCallback.onItemClick.subscribe { model.select(shown[(it as LocationItem).id]) }
        view.searchViewItemCallback.onItemMenu.subscribe { showLocationMenu(it as Pair<*, *>) }
        view.retryEvent.subscribe { model.retry() }
        fun show() = when (model.controller.state.value) {
            State.STATE_PROGRESS -> view.state = State.STATE_PROGRESS
            State.STATE_NO_RESULTS -> view.showNoResults(AppConfig.localize("Nothing found"))
            State.STATE_ERROR -> view.showError(AppConfig.localize("Network error"))
            else -> {
                view.state = State.STATE_DEFAULT
                shown = model.items.value
                rows = shown.mapIndexed { index, place -> createRow(index, place) }
                view.showItems(rows)
            }
        }
        // a known place's weather came: its row shows it
        model.weatherLoadController.eventDispatcher.subscribe { locationId ->
            val index = shown.indexOfFirst { it.id == locationId }
            if (index != -1) {
                rows[index].info = model.getWeather(locationId as String)
                view.onItemChanged(index)
            }
        }
        model.items.subscribe { show() }
        model.controller.state.subscribe { show() }
        show()
        return view
    }

    /** The row's menu (LocationMenuController): open, share weather, make wallpaper, rename. */
    private fun showLocationMenu(rowAndAnchor: Pair<*, *>) {
        val info = shown[(rowAndAnchor.first as LocationItem).id]
        val menu = LocationMenuController()
        menu.selectionHandler.onSelect.subscribe {
            when (it as Int) {
                0 -> getViewModel().select(info)
                1 -> {
                    getViewModel().select(info)
                    (parentFragment as? MainFragment)?.showShareDialog()
                }
                2 -> {
                    getViewModel().select(info)
                    (parentFragment as? MainFragment)?.openLiveWallpaper()
                }
                3 -> getViewModel().openProperties(info)
            }
        }
        // a place just found by name has no properties until it is opened (its info loaded)
        val known = LocationInfoCollection.getOrNull(info.id) != null
        menu.showMenu(requireActivity(), rowAndAnchor.second as View, listOfNotNull(
            MenuItemModel(0, AppConfig.localize("Open")),
            MenuItemModel(1, AppConfig.localize("Share weather")),
            MenuItemModel(2, AppConfig.localize("Make wallpaper")),
            if (known) MenuItemModel(3, AppConfig.localize("Rename")) else null
        ))
    }

    /** A row of the list: the location's name and region, checked when selected, and its current weather. */
    private fun createRow(index: Int, place: LocationInfo): LocationItem = LocationItem(index, place.name).apply {
        subtitle = place.formatSubtitle()
        isChecked = place.id == YoModel.locationManager.resolveId(YoModel.locationManager.selectedId)
        info = getViewModel().getWeather(place.id)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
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
