package suggestion

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ads.SearchAdPlacement
import weatherlist.ProviderItem
import yo.app.R

/**
 * Lists the items of [itemsSource] (weatherlist.LocationItem), one location row each (ViewHolder). A click on a row
 * dispatches its item through [itemCallback] (a long press, the item and row for its menu);
 * pressing a row's drag handle calls [onBind] with the row, which starts its drag. [ads] is the list's ad placement (no ad ever fills it here).
 */
class SearchAdapter(
    private val itemCallback: ItemCallback,
    private val ads: SearchAdPlacement,
    private val itemsSource: ItemsSource
) : RecyclerView.Adapter<ViewHolder>() {
    var onBind: ((ViewHolder) -> Unit)? = null

    override fun getItemCount(): Int = itemsSource.getItems().size

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.location_search_item, parent, false))
        holder.setClickListener { position ->
            if (position != RecyclerView.NO_POSITION) itemCallback.onItemClick.dispatch(itemsSource.getItems()[position])
        }
        holder.itemView.setOnLongClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) itemCallback.onItemMenu.dispatch(itemsSource.getItems()[position] to holder.itemView)
            position != RecyclerView.NO_POSITION
        }
        holder.dragHandle.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) onBind?.invoke(holder)
            false
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position, itemsSource.getItems()[position] as ProviderItem)
    }

    /** Stops starting drags; the list keeps showing its rows. */
    fun release() {
        onBind = null
    }
}
