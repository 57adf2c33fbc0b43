package app.search

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Row
import rs.lib.mp.event.EventListener
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationSearchViewModel
import yo.tv.TvFragment

/**
 * The location search on a TV: leanback's search, whose rows (LocationSearchAdapter) list the places
 * found for the query as the phone's search finds them. The chosen place's info is loaded
 * (LocationInfoLoadFragment, with its retry), then the place is selected and the search closes.
 */
class TvLocationSearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {
    private val model = LocationSearchViewModel()
    private val rows = ArrayObjectAdapter(LocationSearchAdapter())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSearchResultProvider(this)
        setOnItemViewClickedListener { _, item, _, _ -> open(model.items.value[(item as HeaderItem).id.toInt()]) }
        // the places the server finds come later than the query
        model.items.subscribe {
            rows.setItems(model.items.value.mapIndexed { i, info -> Row(HeaderItem(i.toLong(), listOfNotNull(info.name, info.formatSubtitle()).joinToString(", "))) }, null)
        }
    }

    override fun getResultsAdapter(): ObjectAdapter = rows

    override fun onQueryTextChange(newQuery: String): Boolean {
        model.search(newQuery)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean = onQueryTextChange(query)

    private fun open(info: yo.lib.mp.model.location.LocationInfo) {
        val load = LocationInfoLoadFragment()
        load.locationId = info.id
        load.title = info.name
        // told when the load fragment closes; the info is there only when it was loaded
        load.loadQueue.add(EventListener<Any?> {
            val id = load.locationInfo?.id ?: return@EventListener
            YoModel.locationManager.selectLocation(id, true)
            YoModel.locationManager.apply()
            // recorded for Back, as the phone's pick is (MainFragment.showLocationSearchResult)
            ((load.requireActivity() as MainActivity).fragment as TvFragment).getRootFragment().backStackController.onLocationSelected(id, false)
        })
        parentFragmentManager.beginTransaction().add(R.id.search_fragment, load).commit()
    }

    companion object {
        /** Shows the search over the activity's screen (in R.id.search_fragment); back closes it. */
        @JvmStatic
        fun open(activity: FragmentActivity) {
            if (activity.supportFragmentManager.findFragmentById(R.id.search_fragment) != null) return
            if (activity.findViewById<View>(R.id.search_fragment) == null) {
                activity.findViewById<ViewGroup>(android.R.id.content).addView(FrameLayout(activity).apply { id = R.id.search_fragment })
            }
            activity.supportFragmentManager.beginTransaction().add(R.id.search_fragment, TvLocationSearchFragment()).addToBackStack(null).commit()
        }
    }
}
