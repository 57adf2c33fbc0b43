package suggestion

import android.view.View
import yo.app.R
import yo.ui.LocationViewHolder

/**
 * A row of the search list: a location's row (LocationViewHolder: its name, region and current
 * weather) and the handle that drags the row.
 */
class ViewHolder(itemView: View) : LocationViewHolder(itemView) {
    val dragHandle: View = itemView.findViewById(R.id.drag_handle)

    /** Animates the row to its lifted look while it is dragged (animated), or back to rest. */
    fun setAnimated(animated: Boolean) {
        val scale = if (animated) LIFT_SCALE else 1f
        val z = if (animated) LIFT_DP * itemView.resources.displayMetrics.density else 0f
        itemView.animate().scaleX(scale).scaleY(scale).translationZ(z).setDuration(DURATION_MS)
    }

    private companion object {
        const val LIFT_SCALE = 1.03f
        const val LIFT_DP = 8f
        const val DURATION_MS = 150L
    }
}
