/*
 * Shows a vertical list of landscape categories, where each row holds a horizontal list of square
 * landscape thumbnails. onCreateView sets the thumbnail size and loader, installs an empty
 * category adapter, registers a listener on the view model's items and then asks the model to
 * load. When items arrive, the listener hands the list to updateCategories, which hides the
 * progress bar and rebinds every category row. Clicking a thumbnail clears thumbnailsEnabled and
 * passes the item to the view model. onDestroyView hands that flag to the loader's dispose call
 * and unregisters the listener.
 */
package yo.activity.guide

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.guide.NewLandscapeViewModel
import images.Drawables
import layout.ThumbnailSizes
import core.Logger as DebugLog
import core.Logger
import math.MathUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Vec2
import image.LandscapeThumbnailLoader
import collections.ListUtils
import catalog.CategoryItem as CategoryViewItem
import catalog.LandscapeItem
import yo.app.R

class NewLandscapeFragment : Fragment() {
    private inner class CategoryViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private inner class CategoriesScrollListener(private val fragment: NewLandscapeFragment) : RecyclerView.OnScrollListener() {
            /**
             * Each landscapes row has its own instance, but all of them freeze and unfreeze the
             * same categories list, so the most recent state change from any row decides.
             */
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Keep the vertical categories list still while a landscapes row is scrolling
                fragment.categories.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE)
            }
        }

        private val titleView: TextView
        private val landscapesList: RecyclerView

        init {
            titleView = itemView.findViewById<View>(R.id.title) as TextView
            landscapesList = itemView.findViewById<View>(R.id.list) as RecyclerView
            landscapesList.setLayoutManager(
                LinearLayoutManager(
                    activity, RecyclerView.HORIZONTAL,
                    false
                )
            )
            // All rows share one pool, so thumbnail cells scrolled out of one category can be
            // reused by another, since every row inflates the same item layout at the same size.
            landscapesList.setRecycledViewPool(recycledViewPool)
            landscapesList.addOnScrollListener(CategoriesScrollListener(this@NewLandscapeFragment))
        }

        fun bind(position: Int, item: CategoryViewItem) {
            titleView.text = item.title
            // The first bind creates the row's adapter. A recycled holder keeps its adapter and
            // only swaps in the new category's landscapes, which triggers a full refresh.
            if (landscapesList.getAdapter() == null) {
                landscapesList.setAdapter(LandscapesAdapter(item.landscapes))
            } else {
                (landscapesList.getAdapter() as LandscapesAdapter).setItems(item.landscapes)
            }
        }
    }

    private inner class LandscapesAdapter constructor(items: List<LandscapeItem>) :
        RecyclerView.Adapter<LandscapeViewHolder>() {
        /**
         * This empty default is replaced at once by the constructor argument in init.
         */
        private var items: List<LandscapeItem> = ListUtils.emptyList<LandscapeItem>()

        init {
            this.items = items
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): LandscapeViewHolder {
            val inflater = requireActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val content = inflater.inflate(
                R.layout.new_landscapes_landscape_view_item, viewGroup,
                false
            )
            val params = content.getLayoutParams()
            // Cells are square with thumbnailSize as both sides. Because thumbnailSize is already
            // an Int, the float round trip gives the same value, e.g. 240 becomes 240f and then
            // 240.
            params.width = MathUtils.truncateFloatToInt(thumbnailSize.toFloat())
            params.height = MathUtils.truncateFloatToInt(thumbnailSize.toFloat())
            return LandscapeViewHolder(content)
        }

        override fun onBindViewHolder(holder: LandscapeViewHolder, position: Int) {
            holder.bind(position, items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun setItems(items: List<LandscapeItem>) {
            this.items = items
            notifyDataSetChanged()
        }
    }

    private inner class LandscapeViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbnailView: ImageView

        init {
            thumbnailView = itemView.findViewById<View>(R.id.thumbnail) as ImageView
        }

        fun bind(position: Int, item: LandscapeItem) {
            val thumbnailUrl = item.thumbnailUrl
            // The placeholder is set first, so a recycled holder never keeps the previous item's
            // image while loading, or when the URL is empty.
            thumbnailView.setImageResource(Drawables.thumbnailPlaceholder)
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                // A null or empty URL skips loading, so the placeholder stays.
                landscapeThumbnailLoader.loadThumbnail(position, item, thumbnailView)
            }
            // The click listener is replaced on every bind, so a click always reports the item
            // currently bound to this holder.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onItemClick(this@NewLandscapeFragment, item, view)
                }
            })
        }

        private fun onItemClick(fragment: NewLandscapeFragment, item: LandscapeItem, view: View) {
            // The flag is cleared before selection, and onDestroyView later passes it to the
            // loader's dispose call.
            fragment.thumbnailsEnabled = false
            fragment.viewModel.selectItem(item)
        }
    }

    private inner class CategoryAdapter constructor(items: List<CategoryViewItem>) :
        RecyclerView.Adapter<CategoryViewHolder>() {
        private var items: List<CategoryViewItem>

        init {
            this.items = items
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): CategoryViewHolder {
            val inflater = requireActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val itemView = inflater.inflate(
                R.layout.new_landscapes_category_view_item, viewGroup,
                false
            )
            return CategoryViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            holder.bind(position, items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * This does not notify the adapter, so updateCategories calls notifyDataSetChanged itself
         * after this.
         */
        fun setItems(items: List<CategoryViewItem>) {
            this.items = items
        }
    }

    private val recycledViewPool = RecyclerView.RecycledViewPool()
    private lateinit var categories: RecyclerView
    private lateinit var adapter: CategoryAdapter
    private lateinit var progressBar: View
    /**
     * Edge length of each square thumbnail cell. It is zero until onCreateView computes it, which
     * happens before any adapter creates holders.
     */
    private var thumbnailSize = 0
    private lateinit var landscapeThumbnailLoader: LandscapeThumbnailLoader
    private lateinit var viewModel: NewLandscapeViewModel
    /**
     * Stays true until a landscape is clicked, and is then handed to the loader when the view is
     * destroyed.
     */
    private var thumbnailsEnabled = true
    /**
     * Kept in a field so that the same instance registered in onCreateView can be removed in
     * onDestroyView.
     */
    private val categoriesListener: EventListener<List<CategoryViewItem>?> = CategoriesListener(this)

    /**
     * Called by CategoriesListener whenever the view model publishes a new category list. It
     * switches from progress to list and redraws every row.
     */
    private fun updateCategories(categories: List<CategoryViewItem>) {
        showProgress(false)
        adapter.setItems(categories)
        adapter.notifyDataSetChanged()
    }

    private fun showProgress(flag: Boolean) {
        progressBar.setVisibility(if (flag) View.VISIBLE else View.GONE)
        categories.setVisibility(if (flag) View.GONE else View.VISIBLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = requireActivity()
        val rootView = inflater.inflate(R.layout.new_landscapes_fragment, container, false)
        thumbnailSize = ThumbnailSizes.computeSize(activity)
        landscapeThumbnailLoader = LandscapeThumbnailLoader(activity)
        // The loader is given the same square size that the cells use.
        landscapeThumbnailLoader.setThumbnailSize(Vec2(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        progressBar = rootView.findViewById(R.id.progress_bar)
        categories = rootView.findViewById<View>(R.id.categories) as RecyclerView
        categories.setLayoutManager(LinearLayoutManager(activity, RecyclerView.VERTICAL, false))
        viewModel = ViewModelProvider(this).get(NewLandscapeViewModel::class.java)
        // The listener is registered before loadItems is called, so an event fired during that
        // call is still received.
        viewModel.items.add(categoriesListener)
        // The list starts empty, and updateCategories fills it once items arrive.
        adapter = CategoryAdapter(ListUtils.emptyList<CategoryViewItem>())
        categories.setAdapter(adapter)
        viewModel.loadItems()
        return rootView
    }

    override fun onDestroyView() {
        Logger.i("NewLandscapeFragment", "onDestroyView")
        landscapeThumbnailLoader.dispose(thumbnailsEnabled)
        // After this the view model no longer calls into this fragment's released views.
        viewModel.items.remove(categoriesListener)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        DebugLog.i("NewLandscapeFragment", "onStart")
    }

    private class CategoriesListener constructor(private val fragment: NewLandscapeFragment) :
        EventListener<List<CategoryViewItem>?> {
        fun handleCategories(categories: List<CategoryViewItem>) {
            fragment.updateCategories(categories)
        }

        override fun onEvent(value: List<CategoryViewItem>?) {
            // A null event value makes this cast throw an exception instead of producing an empty
            // list.
            val categories = value as List<CategoryViewItem>
            handleCategories(categories)
        }
    }

    companion object
}
