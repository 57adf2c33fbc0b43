package yo.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import weatherlist.ProviderItem
import yo.app.R

/** A weather list row: its item and the info line (R.id.info) under the title. */
open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var item: ProviderItem? = null
        private set

    fun getInfoView(): TextView = itemView.findViewById(R.id.info)

    open fun bind(position: Int, item: ProviderItem) {
        this.item = item
    }
}
